/*
 * Receives the binding callbacks for the connection made in InAppBilling.bindServiceConnection,
 * keeps InAppBilling.mService in step with that connection, and counts each outcome in the
 * bindResDbg counters.
 */
package com.syvara.gu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BillingConnection implements ServiceConnection
{
    final InAppBilling billing;
    
    BillingConnection(InAppBilling ia)
    {
        billing = ia;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billing.mService = com.a.b.a.b.a(service);
        // Products are queried only when the stored service is non-null.
        if (billing.mService != null)
        {
            InAppBilling.bindResDbg2++;
            billing.getProducts();
        }
        else
        {
            InAppBilling.bindResDbg3++;
        }
    }
 
    @Override
    public void onServiceDisconnected(ComponentName name) {
        billing.mService = null;
        InAppBilling.bindResDbg1++;
    }
}
