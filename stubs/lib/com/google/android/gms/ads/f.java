// Stand-in for the Google Mobile Ads ad size (AdSize, obfuscated name f). Plain stand-in: no ad
// ever loads; this only carries a width and height in dp.
package com.google.android.gms.ads;

public final class f {
    /** The standard banner size, 320x50 dp. */
    public static final f g = new f(320, 50);

    final int width;
    final int height;

    f(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
