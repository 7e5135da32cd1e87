// Stand-in for the Play billing service AIDL interface (IInAppBillingService, obfuscated name a).
// Only the calls the app makes; implementations come from b (the binder stub side).
package com.a.b.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {
    /** getBuyIntent: a bundle holding the purchase PendingIntent for the sku. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** getSkuDetails: details for the skus listed in skusBundle. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** getPurchases: the owned items, paged by continuationToken (null for the first page). */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** consumePurchase: the response code for consuming the purchase token. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
