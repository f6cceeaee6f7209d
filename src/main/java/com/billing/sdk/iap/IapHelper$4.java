package com.billing.sdk.iap;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.billing.sdk.iap.response.ProductBundle;

/**
 * Fetches details for the given product ids of one type in a single request. The result goes to
 * onProductDetails on the handler's thread.
 */
public final class IapHelper$4 implements Runnable {
    final int apiVersion = 5;
    final Handler handler;
    final IapHelper.ProductDetailsListener listener;
    final ArrayList productIds;
    final IapHelper this$0;
    final String type;

    public IapHelper$4(IapHelper iapHelper, ArrayList arrayList, String str, Handler handler, IapHelper.ProductDetailsListener productDetailsListener) {
        this.this$0 = iapHelper;
        this.productIds = arrayList;
        this.type = str;
        this.handler = handler;
        this.listener = productDetailsListener;
    }

    public final void run() {
        try {
            IapHelper iapHelper = this.this$0;
            int i = this.apiVersion;
            ArrayList arrayList = this.productIds;
            String str = this.type;
            if (iapHelper.service == null || iapHelper.serviceConnection == null || iapHelper.context == null) {
                throw new RemoteException();
            } else if (!PackageChecker.isValid(iapHelper.context)) {
                throw new IapHelper.UpdateRequiredException();
            } else if (TextUtils.isEmpty(str)) {
                throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
            } else {
                Bundle querySkus = new Bundle();
                // The ids travel under the "productDetailList" key and are passed exactly as
                // given, null or empty lists included.
                querySkus.putStringArrayList("productDetailList", arrayList);
                // Interpreting the response, including its error codes, is left to ProductBundle.
                // Anything it throws is routed through postError.
                final List<ProductDetails> products = new ProductBundle(iapHelper.service.getSkuDetails(i, iapHelper.context.getPackageName(), str, querySkus)).products;
                this.handler.post(new Runnable() {
                    public final void run() {
                        IapHelper$4.this.listener.onProductDetails(products);
                    }
                });
            }
        } catch (Throwable e) {
            this.this$0.postError(this.handler, this.listener, e);
        }
    }
}
