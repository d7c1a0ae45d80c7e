/*
 * Stand-in for the Google Consent SDK's ConsentInformation, written from this project's calls (ad consent is
 * not rebuilt here). The request location is outside the EEA unless setDebugGeography says EEA; the status
 * starts UNKNOWN and keeps what it is given. There is one instance per application.
 */
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ConsentInformation {
    private static final Map<Context, ConsentInformation> instances = new WeakHashMap<>();

    private final List<String> testDevices = new ArrayList<>();
    private DebugGeography debugGeography;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        ConsentInformation instance = instances.get(context.getApplicationContext());
        if (instance == null) {
            instance = new ConsentInformation();
            instances.put(context.getApplicationContext(), instance);
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        // Applied whatever the test devices; the Consent SDK applies a debug geography only on
        // test devices.
        return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        // Held in memory only; the Consent SDK keeps the status in shared preferences across
        // launches.
        this.consentStatus = consentStatus;
    }
}
