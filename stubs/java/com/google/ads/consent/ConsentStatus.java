/*
 * Stand-in for the old Google consent SDK (com.google.ads.consent): the consent states.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
