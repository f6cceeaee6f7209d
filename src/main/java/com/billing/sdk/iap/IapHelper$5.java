package com.billing.sdk.iap;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Consumes one purchase, identified by its token. onConsumed fires only when the service answers
 * RESULT_OK.
 */
public final class IapHelper$5 implements Runnable {
    final int apiVersion = 5;
    final Handler handler;
    final IapHelper.ConsumeListener listener;
    final Purchase purchase;
    final IapHelper this$0;

    public IapHelper$5(IapHelper iapHelper, Purchase purchase, Handler handler, IapHelper.ConsumeListener consumeListener) {
        this.this$0 = iapHelper;
        this.purchase = purchase;
        this.handler = handler;
        this.listener = consumeListener;
    }

    public final void run() {
        try {
            IapHelper iapHelper = this.this$0;
            int i = this.apiVersion;
            Purchase purchase = this.purchase;
            if (iapHelper.service == null || iapHelper.serviceConnection == null || iapHelper.context == null) {
                throw new RemoteException();
            } else if (!PackageChecker.isValid(iapHelper.context)) {
                throw new IapHelper.UpdateRequiredException();
            } else if (purchase == null || TextUtils.isEmpty(purchase.token)) {
                throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
            } else {
                // Only the "responseCode" int of the returned bundle is read. A missing key reads
                // as 0, following Bundle.getInt.
                int response = iapHelper.service.consumePurchase(i, iapHelper.context.getPackageName(), purchase.token).getInt("responseCode");
                // This uses the same mapping as setup: security error, need update, OK, and
                // anything else to onError.
                if (IapResult.RESULT_SECURITY_ERROR.matches(response)) {
                    throw new IapHelper.SecurityErrorException();
                } else if (IapResult.RESULT_NEED_UPDATE.matches(response)) {
                    throw new IapHelper.UpdateRequiredException();
                } else if (IapResult.RESULT_OK.matches(response)) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            IapHelper$5.this.listener.onConsumed();
                        }
                    });
                } else {
                    throw new IapHelper.ResultException(response);
                }
            }
        } catch (Throwable e) {
            this.this$0.postError(this.handler, this.listener, e);
        }
    }
}
