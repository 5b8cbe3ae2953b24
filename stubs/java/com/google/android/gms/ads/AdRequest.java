/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: holds the network extras the app sets; no
 * request ever reaches an ad network.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
    }

    public static class Builder {
        final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
