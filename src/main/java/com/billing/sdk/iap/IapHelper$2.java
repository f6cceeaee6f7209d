package com.billing.sdk.iap;

import android.os.Handler;
import android.os.RemoteException;

/**
 * Setup check, meant to run off the main thread. Every outcome is posted to handler, so listener
 * callbacks run on that handler's thread.
 */
public final class IapHelper$2 implements Runnable {
    final int apiVersion = 5;
    final Handler handler;
    final IapHelper.SetupListener listener;
    final IapHelper this$0;

    public IapHelper$2(IapHelper iapHelper, Handler handler, IapHelper.SetupListener setupListener) {
        this.this$0 = iapHelper;
        this.handler = handler;
        this.listener = setupListener;
    }

    /**
     * A missing service, connection or context is reported as a remote failure. An invalid billing
     * package is reported as update required.
     */
    public final void run() {
        try {
            IapHelper iapHelper = this.this$0;
            int i = this.apiVersion;
            if (iapHelper.service == null || iapHelper.serviceConnection == null || iapHelper.context == null) {
                throw new RemoteException();
            } else if (PackageChecker.isValid(iapHelper.context)) {
                int response = iapHelper.service.isBillingSupported(i, iapHelper.context.getPackageName());
                // Security and need-update responses get their own callbacks. Any other non-OK
                // code goes to onError through IapResult.fromCode.
                if (IapResult.RESULT_SECURITY_ERROR.matches(response)) {
                    throw new IapHelper.SecurityErrorException();
                } else if (IapResult.RESULT_NEED_UPDATE.matches(response)) {
                    throw new IapHelper.UpdateRequiredException();
                } else if (IapResult.RESULT_OK.matches(response)) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            IapHelper$2.this.listener.onSetupFinished();
                        }
                    });
                } else {
                    throw new IapHelper.ResultException(response);
                }
            } else {
                throw new IapHelper.UpdateRequiredException();
            }
        } catch (Throwable e) {
            this.this$0.postError(this.handler, this.listener, e);
        }
    }
}
