/*
 * Connects an activity to the in-app billing service and passes its results to native code. The
 * constructor stores itself as the static instance used by sPurchase and sConsume, then binds the
 * service. BillingConnection sets mService and calls getProducts, which reports prices for
 * productSKUs through receivedIAPData and owned purchases through piap. purchase launches the buy
 * flow on the activity, and failures appear in an alert from showErrorAlert, which also sends a
 * report with the bindResDbg counters.
 */
package com.syvara.gu;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.security.SecureRandom;

import org.json.JSONObject;

public class InAppBilling {
    /**
     * Null until BillingConnection assigns it, and null again after a disconnect; purchase rebinds
     * while it is null.
     */
    com.a.b.a.a mService;
    Activity activity;
    
    /**
     * Thirty-six candidate characters, digits then lowercase letters, used for generated payloads.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * The most recently constructed instance; sPurchase and sConsume throw a NullPointerException
     * if none was created.
     */
    private static InAppBilling instance = null;
    ServiceConnection mServiceConn;
    
    /**
     * Static and shared by all instances; fill it before the service connects, since getProducts
     * copies it at that moment.
     */
    public static ArrayList<String> productSKUs;
    
    /**
     * The dialog is posted to the UI thread, so this can be called from any thread. It then sends
     * a report with the app name, the URL-encoded message or the text null, and the five counters
     * joined by dashes, such as 2-3-0-3-0; any failure while building or sending it is ignored.
     */
    public void showErrorAlert(String message)
    {
        activity.runOnUiThread(new ErrorAlertTask(this, message));
        
        try {
        
            String dbgs = Integer.toString(bindResDbg1) + "-" + Integer.toString(bindResDbg2) + "-" + Integer.toString(bindResDbg3) + "-" + Integer.toString(bindResDbg4) + "-" + Integer.toString(bindResDbg5);
            String bugReport;
            if (message != null)
                bugReport = "http://reports.example/ge?ak=" + AppInfo.AppName + "&s=" + java.net.URLEncoder.encode(message, "UTF-8") + "&s2=" + dbgs;
            else
                bugReport = "http://reports.example/ge?ak=" + AppInfo.AppName + "&s=null&s2=" + dbgs;
            Network.startDownload(bugReport, -1);
        }
        catch (Exception e)
        {
            
        }
    }
    
    static int sPurchase(String sku, String developerPayLoad)
    {
        return instance.purchase(sku, developerPayLoad);
    }
    
    static int sConsume(String purchaseToken)
    {
        return instance.consumePurchase(purchaseToken);
    }
    
    public static native void piap(String productInfo, String signature);
    public static native int receivedIAPData(String productID, String price);
    
    /**
     * Each character is drawn independently and uniformly from ALLOWED_CHARACTERS with
     * SecureRandom, so length 20 gives 20 characters.
     */
    private static String getRandomString(int length)
    {
        SecureRandom rand = new SecureRandom();
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(rand.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
    
    /**
     * instance is set before binding starts, and an existing productSKUs list is kept rather than
     * replaced.
     */
    public InAppBilling(Activity activity)
    {
        instance = this;
        this.activity = activity;
        if (productSKUs == null) productSKUs = new ArrayList<String>();
        bindServiceConnection();
    }
    
    /**
     * Counters in the report: 1 counts disconnections, 2 connections with a non-null service, 3
     * connections whose service came back null, 4 successful bind requests and 5 failed ones.
     */
    static int bindResDbg1 = 0, bindResDbg2 = 0, bindResDbg3 = 0, bindResDbg4 = 0, bindResDbg5 = 0;
    
    public void bindServiceConnection()
    {
        mServiceConn = new BillingConnection(this);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on current
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        // Each call replaces mServiceConn with a new BillingConnection, so close unbinds only the
        // latest one.
        if (activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            bindResDbg4++;
        }
        else
        {
            bindResDbg5++;
        }
    }
    
    public void close()
    {
        // Unbinding is skipped while mService is null, including after onServiceDisconnected.
        if (mService != null) activity.unbindService(mServiceConn);
    }
    
    public int consumePurchase(String purchaseToken)
    {
        // Stays 9999 when the call throws, including when mService is null; otherwise the returned
        // int is passed through unchanged.
        int response = 9999;
        try {
            response = mService.b(3, activity.getPackageName(), purchaseToken);
        }
        catch (Exception e)
        {
            Log.d("inappbill", "exception in consumePurchase " + e.getLocalizedMessage()); e.printStackTrace();
        }
        return response;
    }
    
    /**
     * Returns 0 once the buy flow has been launched, not when the purchase completes, and -1 after
     * showing an alert for a handled failure.
     */
    public int purchase(String sku, String developerPayLoad)
    {
        Bundle buyIntentBundle = null;
        try
        {
            String payload = activity.getPackageName();
            // With no service yet, this call starts a new bind for later attempts and fails at
            // once.
            if (mService == null)
            {
                bindServiceConnection();
                showErrorAlert("Could not connect to Play Store. Try again later, or if you think this is a problem with the app let the developer know.");
                return -1;
            }
            else
            {
                // Only an empty payload is replaced, with 20 random characters; null passes
                // through unchanged.
                if ("".equals(developerPayLoad))
                    developerPayLoad = getRandomString(20);
                
                buyIntentBundle = mService.a(3,  payload, sku, "inapp", developerPayLoad);
                
                // A non-zero RESPONSE_CODE in the returned Bundle aborts with an alert before any
                // intent is launched.
                int playstorereplycode = buyIntentBundle.getInt("RESPONSE_CODE");
                
                if (playstorereplycode != 0)
                {
                    showErrorAlert("Play Store replied with error code " + Integer.toString(playstorereplycode));
                    return -1;
                }
                
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The result comes back to the activity's onActivityResult with request code 1001.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
            
            return 0;
        }
        catch (RemoteException e)
        {
            showErrorAlert(e.getLocalizedMessage());
        }
        catch (IntentSender.SendIntentException e)
        {
            showErrorAlert(e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Runs each time the service connects. It first asks for details of a copy of productSKUs and
     * passes each entry's productId and price to receivedIAPData. It then reads owned items with a
     * null continuation token and passes each purchase's data and signature to piap.
     */
    public void getProducts()
    {
        ArrayList<String> skuList;
        // The copy keeps the list placed in the Bundle separate from later changes to productSKUs.
        skuList = new ArrayList<String>(productSKUs);
        
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        
        Bundle skuDetails = null;
        
        try
        {
            skuDetails = mService.a(3, activity.getPackageName(), "inapp", querySkus);
            
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                
                Log.d("inappbill", "skucnt:"+Integer.toString(responseList.size()));
                
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    
                    receivedIAPData(sku, price);
                }
            }
            
            Bundle ownedItems = mService.a(3, activity.getPackageName(), "inapp", (String)null);
            
            response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
         
                // The purchase-data and signature lists are parallel, so index i pairs each
                // purchase with its signature.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    
                    piap(purchaseData, signature);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
