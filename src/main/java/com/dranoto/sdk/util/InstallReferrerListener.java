/*
 * Handles the result of connecting to the Play install referrer service. On OK it reads the
 * referrer URL, the click and install-begin timestamps and the instant flag. It puts them into a
 * JSON object on the request and sends it. The other codes handled only print a stack trace and
 * send nothing. In every case it closes the client and clears InstallReferrerHelper's static
 * fields, so a later call can connect again.
 */
package com.dranoto.sdk.util;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;

import org.json.JSONException;
import org.json.JSONObject;

final class InstallReferrerListener implements InstallReferrerStateListener {
    final RequestInstallReferrer referrerRequest;
    final Request.OnRequestListener listener;

    InstallReferrerListener(RequestInstallReferrer referrerRequest, Request.OnRequestListener listener) {
        this.referrerRequest = referrerRequest;
        this.listener = listener;
    }

    @Override public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                String referrer = null;
                long referrerClickTime = 0;
                long appInstallTime = 0;
                boolean instantExperienceLaunched = false;

                // Fields are read in order; a RemoteException keeps any already read and leaves
                // the rest at null, 0 or false.
                try {
                    // Each getInstallReferrer() call is a separate query to the service, which is
                    // why each one can throw RemoteException.
                    referrer = InstallReferrerHelper.referrerClient.getInstallReferrer().getInstallReferrer();
                    referrerClickTime = InstallReferrerHelper.referrerClient.getInstallReferrer().getReferrerClickTimestampSeconds();
                    appInstallTime = InstallReferrerHelper.referrerClient.getInstallReferrer().getInstallBeginTimestampSeconds();
                    instantExperienceLaunched = InstallReferrerHelper.referrerClient.getInstallReferrer().getGooglePlayInstantParam();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                JSONObject referrerParam = new JSONObject();
                try {
                    // JSONObject.put with a null value removes the key, so a null referrer leaves
                    // "url" out instead of storing null.
                    referrerParam.put("url", referrer).put("clicktime", referrerClickTime)
                            .put("appInstalltime", appInstallTime)
                            .put("instantExperienceLaunched", instantExperienceLaunched);
                } catch (JSONException e) { e.printStackTrace(); referrerParam = null; }
                // If the JSON build failed, the request is still sent, with a null referrer.
                referrerRequest.referrer = referrerParam;
                referrerRequest.execute(listener);
                break;
            // No request is sent here, so install_id stays unset and a later
            // requestInstallReferrer retries; codes not listed fall through the same way.
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                /* API not available on the current Play Store app. */
                (new Exception("API not available on the current Play Store app.")).printStackTrace();
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                /* Connection couldn't be established. */
                (new Exception("Connection couldn't be established.")).printStackTrace();
                break;
        }

        // Runs for every response code; clearing both fields allows the next
        // requestInstallReferrer to build a new client.
        try { InstallReferrerHelper.referrerClient.endConnection(); } catch (Exception e) { e.printStackTrace(); }
        InstallReferrerHelper.referrerClient = null;
        InstallReferrerHelper.connecting = false;
    }

    /**
     * The client is dropped without endConnection, and connecting is reset so that a new
     * connection can be made.
     */
    @Override public void onInstallReferrerServiceDisconnected() {
        /* 연결이 끊기면 클라이언트를 비운다. */
        InstallReferrerHelper.referrerClient = null;
        InstallReferrerHelper.connecting = false;
    }
}
