/*
 * Application subclass with multidex support that hands itself to PangApplication once the
 * platform has created it.
 */
package com.dranoto.sdk;

import android.support.annotation.CallSuper;
import android.support.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        PangApplication.setApplication(this);
    }
}
