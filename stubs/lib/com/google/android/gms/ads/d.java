// Stand-in for the Google Mobile Ads request (AdRequest, obfuscated name d). Plain stand-in: no ad
// ever loads; the request only holds the test-device ids it was built with.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class d {
    /** Id standing for "the emulator" in the test-device list (a plain placeholder value). */
    public static final String a = "TEST_EMULATOR";

    /** The test-device ids this request was built with. */
    final Set<String> testDevices;

    d(Set<String> testDevices) {
        this.testDevices = Collections.unmodifiableSet(new LinkedHashSet<>(testDevices));
    }
}
