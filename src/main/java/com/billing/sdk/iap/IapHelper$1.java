package com.billing.sdk.iap;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.billing.service.aidl.BillingService;

/**
 * Keeps helper.service in step with the binding. It is set on connect and cleared on disconnect,
 * so later requests see null and fail as a remote failure.
 */
public final class IapHelper$1 implements ServiceConnection {
    final IapHelper helper;
    final IapHelper.ConnectionListener listener;

    public IapHelper$1(IapHelper iapHelper, IapHelper.ConnectionListener connectionListener) {
        this.listener = connectionListener;
        this.helper = iapHelper;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.helper.service = BillingService.BillingServiceStub.asInterface(service);
        this.listener.onServiceConnected();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.helper.service = null;
        this.listener.onServiceDisconnected();
    }
}
