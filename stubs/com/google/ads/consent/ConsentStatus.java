// Stand-in for the Google consent library's ConsentStatus (the library cannot run here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
