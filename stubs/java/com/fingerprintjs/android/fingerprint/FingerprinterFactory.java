/*
 * Stand-in for FingerprintJS Android (com.github.fingerprintjs:fingerprint-android, served only by
 * JitPack): only the members the app calls. create() gives a Fingerprinter over the device's own
 * properties.
 */
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public final class FingerprinterFactory {

    private FingerprinterFactory() {
    }

    public static Fingerprinter create(Context context) {
        return new Fingerprinter(context.getApplicationContext());
    }
}
