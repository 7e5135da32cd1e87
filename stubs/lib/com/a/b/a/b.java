// Stand-in for the binder stub side of the Play billing service AIDL interface
// (IInAppBillingService.Stub, obfuscated name b). Only in-process binders are supported: there is
// no cross-process proxy, so a binder that is not a local implementation maps to null.
package com.a.b.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class b extends Binder implements a {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public b() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * The service interface behind binder: null for null, the local implementation when the binder
     * is (or holds) one, otherwise null since no cross-process proxy exists here.
     */
    public static a a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        if (binder instanceof a) {
            return (a) binder;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof a) {
            return (a) local;
        }
        return null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
