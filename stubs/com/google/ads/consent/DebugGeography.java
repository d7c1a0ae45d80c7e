/* Stand-in for the Google Consent SDK's DebugGeography, written from this project's calls (ad consent is not rebuilt here). */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
