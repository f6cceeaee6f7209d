// Stand-in for Firebase's FirebaseInstanceId: Firebase Cloud Messaging is not reached here. Each app
// gets one instance that makes a random registration token on its first fetch and keeps it; every
// fetch completes with that token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private String token;

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            instances.put(app, instance);
        }
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        // A token made here is never passed to FirebaseMessagingService.onNewToken, which Firebase
        // calls when it makes a new token.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        final Task<InstanceIdResult> task = new Task<>();
        final InstanceIdResult result = new InstanceIdResult(token);
        // The fetch completes on another thread, as the real one does over the network.
        new Thread(() -> task.setResult(result), "fcm-token").start();
        return task;
    }
}
