/*
 * Reports install data once per install, until install_id exists. It first fetches the advertising
 * ID. When the store type derived from the app's package is Google, it connects to the Play
 * install referrer service, and InstallReferrerListener sends the request with referrer details.
 * Otherwise it sends the request at once without them. The static client and connecting flag are
 * shared with that listener, which clears both when setup finishes or the service disconnects.
 */
package com.dranoto.sdk.util;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;

/** <p> install referrer 정보를 서버에 보내고, 성공하면 install_id 를 만드는 클래스.
 * <p> 1) 광고 아이디 취득 2) Google Play 에 연결하여 install_referrer 요청 후 전송 */
public final class InstallReferrerHelper {
    /**
     * Non-null only while a connection is in progress; InstallReferrerListener reads it to fetch
     * the referrer details.
     */
    static InstallReferrerClient referrerClient;
    /**
     * Volatile, so writes made in the listener's callbacks are seen by the advertising-ID
     * callback.
     */
    static volatile boolean connecting;

    public static void requestInstallReferrer() {
        if (!needsInstallId()) return;

        AppUtils.fetchAdvertisingId(new AppUtils.AdvertisingIdCallback() {
            @Override public void onAdvertisingIdReceived(String adId) {

                // Without an ad ID nothing is sent, and install_id stays unset, so a later call
                // retries.
                if (adId == null) {
                    return;
                }

                Context context = PangApplication.getApplication();
                if (context == null) return;

                String appPkg = context.getPackageName();
                String storePkg = AppUtils.StoreUtils.getInstallerPackage(context);
                InstallIdListener listener = new InstallIdListener();
                RequestInstallReferrer referrerRequest = new RequestInstallReferrer(adId, storePkg);

                if (AppUtils.StoreUtils.getStoreType(appPkg) == AppUtils.StoreUtils.STORE_GOOGLE) {
                    // A call that arrives while a connection is in progress sends nothing; it
                    // relies on the running connection.
                    if (!connecting && referrerClient == null) {
                        connecting = true;
                        referrerClient = InstallReferrerClient.newBuilder(PangApplication.getApplication()).build();
                        referrerClient.startConnection(new InstallReferrerListener(referrerRequest, listener));
                    }
                } else { /* 리퍼러 정보 없이 바로 요청한다. */
                    referrerRequest.execute(listener);
                }
            }
        });
    }

    private static boolean needsInstallId() {
        Preferences preferences = Preferences.PreferencesHolder.getInstance();
        String installId = preferences.prefs.getString("install_id", null);
        // Only whether the key exists matters, not its value.
        return installId == null;
    }
}
