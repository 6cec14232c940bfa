/* The store's in-app billing interface (version 3), with the members the app calls. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // A plain cast; generated AIDL code wraps a remote binder in a proxy.
            return (IInAppBillingService) binder;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
