/*
 * Reports the device's advertising ID to the server only when it differs from the stored one. The
 * new ID is stored only after the server reports success. A failed report leaves the old value in
 * place, so the next ID that arrives is reported again.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestAdId;

public final class GoogleAdIdCallback implements AppUtils.AdvertisingIdCallback {
    final ApiBase.SessionState sessionState;
    public GoogleAdIdCallback(ApiBase.SessionState sessionState) {
        this.sessionState = sessionState;
    }

    @Override public final void onAdvertisingIdReceived(String adId) {
        // A null ID means none was available; nothing is sent or stored.
        if (adId == null) {
            return;
        }

        Preferences preferences = Preferences.PreferencesHolder.getInstance();
        // An unchanged ID sends no request.
        if (adId.equals(preferences.getGoogleAdId())) {/* exist */
        } else {/* renew */
            (new RequestAdId(RequestAdId.GOOGLE, adId)).execute(new Request.OnRequestListener<RequestAdId>() {
                @Override public void onError(RequestAdId request) { }
                @Override public void onSuccess(RequestAdId request) {
                    if (request.isSuccess()) {
                        Preferences preferences = Preferences.PreferencesHolder.getInstance();
                        // Saved only on success, so the equality check above keeps retrying until
                        // the server accepts the ID.
                        preferences.prefs.edit().putString("google_ad_id", adId).apply();
                        Logger.logDebug("googleAdId", adId);
                    }
                }
            });
        }

    }
}
