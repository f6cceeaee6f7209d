/*
 * Declares the calls the SDK makes on the Play billing service over Binder: a support check, a buy
 * intent, a query for owned purchases and consumption. Each call takes the API version and the
 * caller's package name first. Results come back as an int code or as a Bundle carrying
 * RESPONSE_CODE. Stub ties an implementation to a descriptor so that asInterface can hand that
 * implementation to a client.
 */
package com.dranoto.sdk.billing.playstore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store in-app billing service (version 3), bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND". Response codes travel as ints or under
 * "RESPONSE_CODE" in the returned bundles.
 */
public interface IInAppBillingService extends IInterface {

    /** Returns 0 when billing of the item type ("inapp" or "subs") is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Returns RESPONSE_CODE and, on success, the PendingIntent of the buy screen under "BUY_INTENT". */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Returns RESPONSE_CODE and the owned items of the type: INAPP_PURCHASE_ITEM_LIST,
     * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and, when more follow,
     * INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Returns 0 when the purchase with this token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Binder glue. The service returns a Stub from onBind; asInterface hands the caller the Stub
     * itself when the service runs in the caller's process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * The interface token. attachInterface in the constructor and queryLocalInterface in
         * asInterface must use the same string, or the lookup never finds the Stub.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Otherwise the result is the object attached under DESCRIPTOR
         * in this process, or null when nothing is attached there or the attached object does not
         * implement this interface.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so the object that onBind returns and the object a
            // client gets from asInterface are the same instance.
            return this;
        }
    }
}
