/*
 * Stand-in for FingerprintJS Android's DeviceIdResult: the device id handed to the listener of
 * Fingerprinter.getDeviceId.
 */
package com.fingerprintjs.android.fingerprint;

public final class DeviceIdResult {

    private final String deviceId;

    DeviceIdResult(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
