// Stand-in for the Google Mobile Ads interstitial (InterstitialAd, obfuscated name h). Plain
// stand-in: no ad ever loads, so it is never loaded and showing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class h {
    private final Context context;
    private String adUnitId;

    public h(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        adUnitId = unitId;
    }

    /** Loads an ad for the request; nothing ever loads. */
    public void a(d request) {
    }

    /** Whether an ad is loaded: always false, since no ad loads. */
    public boolean a() {
        return false;
    }

    /** Shows the ad if one is loaded; none ever is, so this does nothing. */
    public void b() {
    }
}
