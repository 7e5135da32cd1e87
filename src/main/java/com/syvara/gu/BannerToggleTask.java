/*
 * Runs on the UI thread to add or remove the banner ad view at adViewLayoutIndex in the activity's
 * main layout. The layout's child count stands in for the banner state: one child means no banner
 * and two means one is shown. A request that matches the current state therefore does nothing.
 */
package com.syvara.gu;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.google.android.gms.ads.AdView;

class BannerToggleTask implements Runnable {
    final MainGUActivity activity;
    final boolean showBanner;
    final Context context;

    BannerToggleTask(MainGUActivity activity, boolean showBanner, Context context) {
        this.activity = activity;
        this.showBanner = showBanner;
        this.context = context;
    }

    @Override
    public void run() {
        // A new AdView is built only when the render container is the sole child, so a second show
        // request sees two children and is ignored.
        if ((this.showBanner) && (this.activity.mainLayout.getChildCount() == 1)) {
            // Locks portrait while the banner shows; without it orientation returns to the sensor.
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.activity.adView = new AdView(this.context);
            this.activity.adView.setAdSize(com.google.android.gms.ads.f.g);
            this.activity.adView.setAdUnitId(MainGUActivity.BANNER_AD_UNIT_ID);
            this.activity.mainLayout.addView(this.activity.adView, this.activity.adViewLayoutIndex);
            com.google.android.gms.ads.d adRequest = new com.google.android.gms.ads.e().b(com.google.android.gms.ads.d.a).b("A26D28E347F319BE9B21CDC9352B3D0C").b("5A4CBE8E7485676D1518B43A1F5698E6").b("2653AF1BF13014A1895CA20A7AE98504").b("4BD27219B96633762BD10C9374FA52E8").b("22131C907101DE23AD47A1CE76FA6556").b("160219628B25710227FE71779EE3B100").b("768A281E625DA5ABA52A3ABC2AB45BD2").b("22131C907101DE23AD47A1CE76FA6556").a();
            this.activity.adView.a(adRequest);
        }

        // Removal needs exactly two children and takes the view at adViewLayoutIndex, the slot the
        // banner was inserted into; activity.adView still holds its reference afterwards.
        if ((this.showBanner == false) && (this.activity.mainLayout.getChildCount() == 2)) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            this.activity.mainLayout.removeViewAt(this.activity.adViewLayoutIndex);
        }
    }
}
