/* Stand-in for the Google Consent SDK's ConsentStatus, written from this project's calls (ad consent is not rebuilt here). */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
