/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only the class the app names as the key
 * of its network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
