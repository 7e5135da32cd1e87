/*
 * Runnable that replaces the activity's interstitial object with a new h built on
 * AppInfo.mainActivity. Before that, while adLoading is false and an old instance exists, it calls
 * b() on the old instance if a() returns true. The new instance then receives the activity's
 * INTERSTITIAL_AD_UNIT_ID and a request object made by the chained builder calls.
 */
package com.syvara.gu;

import com.google.android.gms.ads.h;

class InterstitialAdLoader implements Runnable {
    boolean adLoading;
    final MainGUActivity activity;

    InterstitialAdLoader(MainGUActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
	public void run() {

        // The previous instance, if any, is consulted only while adLoading is false; this class
        // never sets adLoading.
        if(adLoading == false && activity.interstitial != null) {
            if( activity.interstitial.a() ) {
                activity.interstitial.b();
            }
        }

        // The field is overwritten unconditionally, so after this line the activity no longer
        // refers to any earlier instance.
        activity.interstitial = new h(AppInfo.mainActivity);
        activity.interstitial.a(activity.INTERSTITIAL_AD_UNIT_ID);

        com.google.android.gms.ads.d adRequest = new com.google.android.gms.ads.e().b(com.google.android.gms.ads.d.a)
                .b("A26D28E347F319BE9B21CDC9352B3D0C")
                .b("5A4CBE8E7485676D1518B43A1F5698E6")
                .b("2653AF1BF13014A1895CA20A7AE98504")
                .b("4BD27219B96633762BD10C9374FA52E8")
                .b("22131C907101DE23AD47A1CE76FA6556")
                .b("160219628B25710227FE71779EE3B100")
                .b("768A281E625DA5ABA52A3ABC2AB45BD2")
                .a();
        activity.interstitial.a(adRequest);
    }

}
