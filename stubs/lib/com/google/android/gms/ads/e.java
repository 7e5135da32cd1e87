// Stand-in for the Google Mobile Ads request builder (AdRequest.Builder, obfuscated name e).
// Plain stand-in: no ad ever loads.
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class e {
    private final Set<String> testDevices = new LinkedHashSet<>();

    public e() {
    }

    /** Adds a test device id. */
    public e b(String deviceId) {
        testDevices.add(deviceId);
        return this;
    }

    /** Builds the request. */
    public d a() {
        return new d(testDevices);
    }
}
