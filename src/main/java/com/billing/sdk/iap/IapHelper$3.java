package com.billing.sdk.iap;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.billing.sdk.iap.response.PurchaseBundle;

/**
 * Collects every owned purchase of one type across all result pages and delivers them in a single
 * onPurchases call.
 */
public final class IapHelper$3 implements Runnable {
    final int apiVersion = 5;
    final Handler handler;
    final IapHelper.PurchasesListener listener;
    final IapHelper this$0;
    final String type;

    public IapHelper$3(IapHelper iapHelper, String str, Handler handler, IapHelper.PurchasesListener purchasesListener) {
        this.this$0 = iapHelper;
        this.type = str;
        this.handler = handler;
        this.listener = purchasesListener;
    }

    public final void run() {
        try {
            IapHelper iapHelper = this.this$0;
            int i = this.apiVersion;
            String str = this.type;
            String continuation;
            Bundle response;
            PurchaseBundle informer;
            if (iapHelper.service == null || iapHelper.serviceConnection == null || iapHelper.context == null) {
                throw new RemoteException();
            } else if (!PackageChecker.isValid(iapHelper.context)) {
                throw new IapHelper.UpdateRequiredException();
            } else if (TextUtils.isEmpty(str)) {
                throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
            } else {
                // Pages are appended in the order the service returns them. If any request or page
                // throws, nothing is delivered and the error goes through postError instead.
                List<Purchase> purchases = new ArrayList();
                continuation = null;
                // Keep requesting pages until no continuation key is returned.
                do {
                    response = iapHelper.service.getPurchases(i, iapHelper.context.getPackageName(), str, continuation);
                    informer = new PurchaseBundle(response, iapHelper.publicKey);
                    for (int i2 = 0; i2 < informer.dataList.size(); i2++) {
                        purchases.add(informer.getPurchase(i2));
                    }
                    // A null or empty continuationKey ends the loop. Otherwise the key is passed
                    // back to fetch the next page.
                    continuation = informer.bundle.getString("continuationKey");
                } while (!TextUtils.isEmpty(continuation));
                this.handler.post(new Runnable() {
                    public final void run() {
                        IapHelper$3.this.listener.onPurchases(purchases);
                    }
                });
            }
        } catch (Throwable e) {
            this.this$0.postError(this.handler, this.listener, e);
        }
    }
}
