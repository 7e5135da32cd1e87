/*
 * Binds to the Play Store billing service, keeps its interface in billingService while connected,
 * and uses it to start purchase flows and, on each connection, to query product details and owned
 * items, handing each purchase's data and signature to the native piap. The constructor starts the
 * first bind; onServiceConnected fills billingService and onServiceDisconnected clears it, so
 * launchPurchase checks for null and rebinds. Failures are shown in a dialog and reported together
 * with static counters of bind and connection events.
 */
package com.syvara.faceswap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syvara.gu.AppInfo;
import com.syvara.gu.Network;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class IAB {
    private static IAB instance = null;
    /**
     * Null until onServiceConnected gets a usable binder, and null again after a disconnect.
     */
    com.a.b.a.a billingService;
    Activity activity;
    /**
     * Static so the product ids outlive any one IAB; the constructor creates the list only once.
     */
    public static ArrayList<String> skuList = null;
    ServiceConnection connection;
    /**
     * Counts of connection events for the whole process, shared by every instance and sent with
     * each error report in showError.
     */
    static int disconnectCount = 0, connectCount = 0, nullBinderCount = 0, bindSuccessCount = 0, bindFailCount = 0;

    /**
     * Draws n characters from a 36-character alphabet of digits and lowercase letters, each picked
     * uniformly with java.util.Random; n of 20 gives a 20-character string.
     */
    private static String randomString(int n)
    {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        String dict = "0123456789qwertyuiopasdfghjklzxcvbnm";
        for (int i = 0; i < n; i++)
            sb.append(dict.charAt(rnd.nextInt(dict.length())));

        return sb.toString();
    }

    public int launchPurchase(String sku, String data)
    {
        try
        {
            String pname = activity.getPackageName();
            // The rebind finishes asynchronously, so this call fails and returns -1, and a later
            // call can succeed once onServiceConnected has set billingService.
            if (billingService == null)
            {
                bindBillingService();
                showError("Could not connect to Play Store. Try again later, or if you think this is a problem with the app let the developer know.");
                return -1;
            }

            // Only an empty payload is replaced; a null data is passed on unchanged.
            if ("".equals(data))
                data = randomString(20);
            Bundle buyIntentBundle = billingService.a(3, pname, sku, "inapp", data);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                showError("Play Store replied with error code " + Integer.toString(response));
                return -1;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 1001 marks this flow in the activity's onActivityResult; the three
            // zeros are the flags mask, flag values and extra flags.
            this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());

            return 0;

        } catch (RemoteException e) {
            showError(e.getLocalizedMessage());
        } catch (IntentSender.SendIntentException e) {
            showError(e.getLocalizedMessage());
        }
        return -1;
    }


    public IAB(final Activity act) {
        // Each new IAB replaces the static instance, so it refers to the most recently created
        // one.
        instance = this;
        this.activity = act;
        if (skuList == null) {
            skuList = new ArrayList<String>();
        }
        bindBillingService();

    }

    public void bindBillingService()
    {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                billingService = com.a.b.a.b.a(service);
                if (billingService != null) {
                    connectCount += 1;
                    // Query the list of possible product purchases
                    queryPurchases();
                }
                else {
                    nullBinderCount += 1;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
                disconnectCount += 1;
            }
        };

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");

        // bindService only reports whether the bind request was accepted; the connection callbacks
        // arrive later on the main thread.
        if(this.activity.bindService(billingIntent, this.connection, Context.BIND_AUTO_CREATE))
            bindSuccessCount += 1;
        else
            bindFailCount += 1;


    }
    public void showError(final String message)
    {
        // The dialog is built on the UI thread because showError may run on other threads; the
        // report below starts without waiting for it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        try {
            // Joins the five counters in declaration order with dashes; after one accepted bind
            // and one connection it reads 0-1-0-1-0.
            String info = Integer.toString(disconnectCount) + "-" + Integer.toString(connectCount) + "-" + Integer.toString(nullBinderCount) + "-" + Integer.toString(bindSuccessCount) + "-" + Integer.toString(bindFailCount);
            // The message is URL-encoded as UTF-8, a null message is sent as the literal text
            // null, and any exception while building or starting the report is ignored.
            if (message != null)
                Network.startDownload("http://reports.example/ge?ak=" + AppInfo.AppName + "&s=" + URLEncoder.encode(message, "UTF-8") + "&s2=" + info, -1);
            else
                Network.startDownload("http://reports.example/ge?ak=" + AppInfo.AppName + "&s=null&s2=" + info, -1);
        }catch (Exception e) {
        }
    }
    /**
     * onServiceConnected calls this only after billingService is non-null; any exception, such as
     * one from a list missing in a reply bundle, is caught and printed so the connection callback
     * never fails.
     */
    public void queryPurchases()
    {
        try {
            // Query available prices and details
            ArrayList<String> skuList2 = new ArrayList(skuList);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList2);

            Bundle skuDetails = billingService.a(3, this.activity.getPackageName(), "inapp", querySkus);
            int rc = skuDetails.getInt("RESPONSE_CODE");
            if (rc == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d("inappbill", "skucnt:" + Integer.toString(responseList.size()));

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                }

            }

            // Query purchased items
            Bundle qPurchased = billingService.a(3, this.activity.getPackageName(), "inapp", (String) null);
            if (qPurchased.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedSkus = qPurchased.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = qPurchased.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList = qPurchased.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = qPurchased.getString("INAPP_CONTINUATION_TOKEN");

                // The three reply lists are parallel: index i of each describes the same purchase,
                // so signatureList and ownedSkus must be at least as long as purchaseDataList.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    piap(purchaseData, signature);
                }
            }

        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    public static native void piap(String p, String s);


}
