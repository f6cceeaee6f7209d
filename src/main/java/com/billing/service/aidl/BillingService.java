/*
 * Declares the binder interface the client calls on the bound billing service, plus an abstract
 * stub for implementing it in-process. Every method takes the API version and the caller's package
 * name first. The two getBuyIntent overloads differ only by an extras Bundle. The stub registers
 * itself under DESCRIPTOR so that asInterface can find it through queryLocalInterface.
 */
package com.billing.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls the client makes on the bound billing service. Each Bundle answer carries the
 * service's "responseCode".
 */
public interface BillingService extends IInterface {

    /**
     * Returns the response code directly as an int rather than in a Bundle.
     */
    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String productType, Bundle productsBundle) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload, Bundle extras) throws RemoteException;

    /**
     * Base of a service's binder. asInterface hands back the service object registered under the
     * descriptor; a binder from another process has none and yields null, which the requests
     * report as a remote failure.
     */
    abstract class BillingServiceStub extends Binder implements BillingService {
        /**
         * Key for both attachInterface and queryLocalInterface; because both use this one
         * constant, the lookup finds the objects this stub registered.
         */
        static final String DESCRIPTOR = "com.billing.service.aidl.BillingService";

        public BillingServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof BillingService ? (BillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder returns the object itself.
            return this;
        }
    }
}
