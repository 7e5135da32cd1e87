// Stand-in for the Google Mobile Ads banner view (AdView). Plain stand-in: no ad ever loads, the
// view stays empty and nothing shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private f adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(f size) {
        adSize = size;
    }

    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    /** Loads an ad for the request: never serves one, so nothing shows. */
    public void a(d request) {
    }
}
