// Stand-in for the Facebook SDK's FacebookSdk: the SDK is not rebuilt here. It keeps the context
// it is given and says whether it was initialised; nothing here reads the application id.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {}

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * The id is ignored, unlike the SDK, which stores it for its later requests.
     */
    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
