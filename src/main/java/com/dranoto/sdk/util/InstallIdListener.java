/*
 * Stores a fresh random install_id once the install-referrer request succeeds;
 * InstallReferrerHelper checks that key to skip later reports.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;

import java.util.UUID;

final class InstallIdListener implements Request.OnRequestListener<RequestInstallReferrer> {

    @Override public void onSuccess(RequestInstallReferrer request) {
        // On an unsuccessful reply or an error nothing is stored, so the next
        // requestInstallReferrer tries again.
        if (request.isSuccess()) {
            Preferences preferences = Preferences.PreferencesHolder.getInstance();
            String installId = UUID.randomUUID().toString();
            preferences.prefs.edit().putString("install_id", installId).apply();
        }
    }
    @Override public void onError(RequestInstallReferrer request) { }
}
