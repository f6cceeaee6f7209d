/*
 * Keeps one FCM instance-id token for the process and hands it to callers, with at most one fetch
 * started while the first is pending. requestToken answers at once when ready is set; otherwise it
 * queues the receiver and, if no task exists yet, starts getInstanceId with completeListener
 * attached. The listener holds the same object lock, sets ready, stores the token on success, then
 * gives it to each queued receiver and clears the queue. Once ready is set it never resets, so a
 * failed fetch leaves later callers receiving null with no retry.
 */
package com.dranoto.sdk.fcm;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class FcmTokenRequestHelper {

    /**
     * Stays null until a successful task returns a non-null result.
     */
    volatile String token;

    volatile boolean ready;

    volatile Task<InstanceIdResult> tokenTask = null;

    List<PangSdk.OnFcmTokenReceiver> receivers = Collections.synchronizedList(new LinkedList<PangSdk.OnFcmTokenReceiver>());

    /**
     * Synchronized on the helper, the same lock the listener takes, so a receiver cannot be queued
     * after the queue has been drained and then be missed.
     */
    public synchronized void requestToken(final PangSdk.OnFcmTokenReceiver tokenReceiver) {
        if (ready) {
            tokenReceiver.onReceived(token);
        } else {
            receivers.add(tokenReceiver);
            if (tokenTask != null) {
                // 이미 token task가 돌고 있기 때문에 listener 등록만 해둠
                return;
            }
            try {
                tokenTask = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId();
                tokenTask.addOnCompleteListener(completeListener);
            } catch (Exception e) {
                e.printStackTrace();
                // This caller gets null right away when Firebase cannot start the fetch, and is
                // not left queued for a later fetch.
                receivers.remove(tokenReceiver);
                tokenReceiver.onReceived(null);
            }
        }
    }

    private final OnCompleteListener<InstanceIdResult> completeListener = new OnCompleteListener<InstanceIdResult>() {
        @Override
        public void onComplete(@NonNull Task<InstanceIdResult> task) {
            // Receivers run while this lock is held; one that calls requestToken re-enters on the
            // same thread and, with ready already true, is answered directly without touching the
            // list.
            synchronized (FcmTokenRequestHelper.this) {
                ready = true;
                tokenTask = task;
                if (tokenTask.isSuccessful()) {
                    final InstanceIdResult result = tokenTask.getResult();
                    if (result != null) {
                        token = result.getToken();
                    }
                } else {
                    Logger.logErrorAlways("FcmTokenRequestHelper", "fcm getInstanceId() fail");
                    if (task.getException() != null) {
                        task.getException().printStackTrace();
                    }
                }

                for (final PangSdk.OnFcmTokenReceiver receiver : receivers) {
                    receiver.onReceived(token);
                }
                receivers.clear();
            }
        }
    };
}
