// Stand-in for the Play install referrer library's InstallReferrerStateListener: told when the
// connection to the (stand-in) Play Store referrer service is set up or lost.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
