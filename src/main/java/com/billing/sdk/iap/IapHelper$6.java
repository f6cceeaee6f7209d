package com.billing.sdk.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Starts a purchase by asking the service for a buy intent and launching it from the activity. The
 * outcome arrives later through handlePurchaseResult.
 */
public final class IapHelper$6 implements Runnable {
    final int apiVersion = 5;
    final Activity activity;
    final Handler handler;
    final IapHelper.PurchaseListener listener;
    final String oldSku;
    final IapHelper this$0;
    final String sku;
    /**
     * The activity receives this request code in onActivityResult for the purchase.
     */
    final int requestCode = 1001;
    final String type;
    final String developerPayload;
    final String gameUserId;
    /**
     * This is fixed at false, so promotionApplicable is sent as false whenever extras are sent.
     */
    final boolean promotionApplicable = false;

    public IapHelper$6(IapHelper iapHelper, Activity activity, String str, String str2, String str3, String str4, String str5, IapHelper.PurchaseListener purchaseListener, Handler handler) {
        this.this$0 = iapHelper;
        this.activity = activity;
        this.sku = str;
        this.oldSku = str2;
        this.type = str3;
        this.developerPayload = str4;
        this.gameUserId = str5;
        this.listener = purchaseListener;
        this.handler = handler;
    }

    public final void run() {
        try {
            IapHelper iapHelper = this.this$0;
            int i = this.apiVersion;
            Activity activity = this.activity;
            int i2 = this.requestCode;
            String str = this.sku;
            String str2 = this.oldSku;
            String str3 = this.type;
            String str4 = this.developerPayload;
            String str5 = this.gameUserId;
            boolean z = this.promotionApplicable;
            final IapHelper.PurchaseListener purchaseListener = this.listener;
            if (iapHelper.service == null || iapHelper.serviceConnection == null || iapHelper.context == null) {
                throw new RemoteException();
            } else if (!PackageChecker.isValid(iapHelper.context)) {
                throw new IapHelper.UpdateRequiredException();
            } else {
                // The limit is 100 bytes in the platform default charset, not 100 characters. For
                // example, 50 characters of 2 bytes each make 100 and pass, while 51 such
                // characters fail.
                int length = str4.getBytes().length;
                if (activity == null || TextUtils.isEmpty(str) || TextUtils.isEmpty(str3) || length > 100) {
                    throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
                }
                Bundle buyIntent;
                // Without a gameUserId, the overload without extras is used.
                if (TextUtils.isEmpty(str5)) {
                    buyIntent = iapHelper.service.getBuyIntent(i, iapHelper.context.getPackageName(), str, str2, str3, str4);
                } else {
                    Bundle subscribeExtras = new Bundle();
                    subscribeExtras.putString("gameUserId", str5);
                    subscribeExtras.putBoolean("promotionApplicable", z);
                    buyIntent = iapHelper.service.getBuyIntent(i, iapHelper.context.getPackageName(), str, str2, str3, str4, subscribeExtras);
                }
                if (buyIntent == null) {
                    throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
                }
                int response = buyIntent.getInt("responseCode");
                if (IapResult.RESULT_OK.matches(response)) {
                    Intent purchaseIntent = (Intent) buyIntent.getParcelable("purchaseIntent");
                    if (purchaseIntent == null) {
                        throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
                    } else {
                        // The listener is stored before launching so handlePurchaseResult can
                        // reach it. It replaces the listener of any earlier purchase.
                        iapHelper.purchaseListener = purchaseListener;
                        activity.startActivityForResult(purchaseIntent, i2);
                        return;
                    }
                }
                // A non-OK code goes through IapResult.fromCode to onError. Unlike setup and
                // consume, security and need-update codes are not given separate callbacks here.
                throw new IapHelper.ResultException(IapResult.fromCode(response));
            }
        } catch (Throwable e) {
            this.this$0.postError(this.handler, this.listener, e);
        }
    }
}
