/*
 * Covers the activity's in-app billing, ad placement and rating prompt. Host.prepare() returns a
 * BillingService whose purchases and replies drive the billing tests, while NativeLib records what
 * reaches native. start() only creates the activity and then runs the main looper, so any setup
 * posted there has finished. The rating test controls the launch count and a stored first-launch
 * time through the rate_prompt preferences.
 */
package com.syvara.gu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.h;
import com.syvara.faceswap.CameraTexActivity;

import host.BillingService;
import host.Host;
import host.NativeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreAdsRatingTest {
    private static MainGUActivity start() {
        // Only create() runs, without start or resume; the main-thread work it queues runs in
        // idle().
        MainGUActivity activity = Robolectric.buildActivity(CameraTexActivity.class).create().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String buyIntentExtra(MainGUActivity activity, String name) {
        // Purchases start an intent sender with request code 1001; the extra is read from the
        // intent it wraps.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getStringExtra(name);
    }

    @Test
    public void billingSendsPricesAndOwnedPurchasesToNativeAndConsumes() {
        BillingService service = Host.prepare();
        InAppBilling.productSKUs = new ArrayList<>(List.of("gold", "silver"));
        start();
        List<Object[]> prices = NativeLib.calls("receivedIAPData");
        assertEquals(2, prices.size());
        // Prices arrive in the order of productSKUs, so silver at $1.99 comes second.
        assertArrayEquals(new Object[] {"silver", "$1.99"}, prices.get(1));
        assertTrue(NativeLib.calls("piap").isEmpty());
        // The owned purchase is reported only by an activity created after it was added.
        service.addOwnedPurchase("gold", "{\"purchaseToken\":\"t1\"}", "sig");
        ActivityController<CameraTexActivity> controller = Robolectric.buildActivity(CameraTexActivity.class).create();
        idle();
        MainGUActivity activity = controller.get();
        assertArrayEquals(new Object[] {"{\"purchaseToken\":\"t1\"}", "sig"}, NativeLib.calls("piap").get(0));
        // The first consume of t1 returns 0, and a second consume of the same token returns 8.
        assertEquals(0, InAppBilling.sConsume("t1"));
        assertEquals(8, InAppBilling.sConsume("t1"));
        assertEquals(0, InAppBilling.sPurchase("gold", ""));
        // An empty payload is replaced by 20 lowercase letters or digits.
        assertTrue(buyIntentExtra(activity, "payload").matches("[0-9a-z]{20}"));
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"t2\"}").putExtra("INAPP_DATA_SIGNATURE", "sig2");
        // A cancelled result passes nothing to native; an OK result passes the data and signature.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, bought);
        assertEquals(1, NativeLib.calls("piap").size());
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, bought);
        assertArrayEquals(new Object[] {"{\"purchaseToken\":\"t2\"}", "sig2"}, NativeLib.calls("piap").get(1));
        assertEquals(0, InAppBilling.sPurchase("silver", ""));
        assertEquals("silver", buyIntentExtra(activity, "sku"));
        controller.destroy();
        // Destroying the activity unbinds its billing connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.iab.mServiceConn));
    }

    @Test
    public void purchasePassesANullPayloadAndReportsStoreErrors() throws Exception {
        Host.prepare();
        MainGUActivity activity = start();
        assertEquals(0, InAppBilling.sPurchase("gold", null));
        assertNull(buyIntentExtra(activity, "payload"));
        // Replaces the service with one whose buy call replies with code 7.
        activity.iab.mService = new BillingService() {
            @Override
            public Bundle a(int version, String pkg, String sku, String type, String payload) {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }
        };
        // A store error returns -1 and shows its code in a dialog.
        assertEquals(-1, InAppBilling.sPurchase("gold", "p"));
        idle();
        assertEquals("Play Store replied with error code 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no service the call also fails, and the service is bound again.
        activity.iab.mService = null;
        assertEquals(-1, InAppBilling.sPurchase("gold", "p"));
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not connect to Play Store."));
        assertNotNull(activity.iab.mService);
        // Both failures are also reported to native with -1 as the second argument.
        List<Object[]> reports = NativeLib.await("passDownloadedResult", 2, 10000);
        assertEquals(2, reports.size());
        for (Object[] report : reports)
            assertEquals(-1, report[1]);
    }

    @Test
    public void bannerSitsAboveTheRenderAreaInPortraitAndInterstitialsLoadOnce() {
        Host.prepare();
        MainGUActivity activity = start();
        // A second setad(true) adds no second banner: the banner is at index 0, the render layout
        // follows it, and orientation is portrait.
        activity.setad(true);
        activity.setad(true);
        idle();
        assertTrue(activity.mainLayout.getChildAt(0) instanceof AdView);
        assertEquals(2, activity.mainLayout.getChildCount());
        assertEquals(1, activity.getRequestedOrientation());
        // Removing the banner leaves only the render layout and sets orientation 4, the
        // sensor-driven mode.
        activity.setad(false);
        idle();
        assertEquals(1, activity.mainLayout.getChildCount());
        assertSame(activity.guRelativeLayout, activity.mainLayout.getChildAt(0));
        assertEquals(4, activity.getRequestedOrientation());
        // An orientation other than portrait is left as it is by setad(false).
        activity.setRequestedOrientation(0);
        activity.setad(false);
        idle();
        assertEquals(0, activity.getRequestedOrientation());
        // Showing when there is no interstitial loads one.
        activity.showInterstitial();
        idle();
        assertNotNull(activity.interstitial);
        activity.interstitial = null;
        activity.loadInterstitial();
        idle();
        h interstitial = activity.interstitial;
        // A load while one exists keeps that instance; a show replaces it.
        activity.loadInterstitial();
        idle();
        assertSame(interstitial, activity.interstitial);
        activity.showInterstitial();
        idle();
        assertNotSame(interstitial, activity.interstitial);
    }

    /**
     * Starts the activity the given number of times and returns the newest dialog if one appeared,
     * otherwise null.
     */
    private static AlertDialog launch(int times) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < times; i++)
            start();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    private static void firstLaunchDaysAgo(SharedPreferences prefs, int days) {
        // The extra minute puts the first launch just past the given number of days, at 86400000
        // ms per day.
        prefs.edit().putLong("first_launch", System.currentTimeMillis() - days * 86400000L - 60000).commit();
    }

    @Test
    public void rateDialogAsksAfterFiveDaysAndTenLaunchesUntilAnsweredAndNeverAfterACrash() {
        Host.prepare();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rate_prompt", 0);
        // Launch 1 records the first launch. With 5 days set, launches 2 to 9 still don't ask, and
        // launch 10 doesn't either with only 4 days.
        assertNull(launch(1));
        firstLaunchDaysAgo(prefs, 5);
        assertNull(launch(8));
        firstLaunchDaysAgo(prefs, 4);
        assertNull(launch(1));
        firstLaunchDaysAgo(prefs, 5);
        // Launch 11, after 5 days, asks. The neutral button defers, so launch 12 asks again, and
        // the negative button stops the prompts.
        launch(1).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        launch(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(launch(1));
        // Removing the declined flag brings the prompt back, and accepting ends it for good.
        prefs.edit().remove("declined").commit();
        launch(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(launch(1));
        // Clearing all state starts the count over; a crash passed to the default handler then
        // keeps launches 2 to 10 from asking, even after 5 days.
        prefs.edit().clear().commit();
        assertNull(launch(1));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        firstLaunchDaysAgo(prefs, 5);
        assertNull(launch(9));
    }
}
