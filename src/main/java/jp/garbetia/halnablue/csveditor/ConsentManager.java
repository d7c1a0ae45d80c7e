/*
 * Runs the Google consent SDK flow for ad personalization. requestConsent returns at once unless
 * the request location is in the EEA or unknown; otherwise it builds a consent form offering
 * personalized, non-personalized and ad-free choices and loads it. The listener shows the form
 * once it has loaded. On close, it either runs the caller's Runnable when the user chose ad-free,
 * or saves the chosen status and reloads the shared banner ad. These callbacks come after
 * requestConsent has returned, so the Runnable runs later, if at all.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private static String[] testDeviceIds = {"YOUR_TEST_DEVICE_ID_1", "YOUR_TEST_DEVICE_ID_2"};

    /**
     * When true, requestConsent registers the test device IDs and forces EEA geography before the
     * location check, so the check treats the device as in the EEA.
     */
    private static boolean debugMode;

    public static boolean isConsentNeeded(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.isRequestLocationInEeaOrUnknown();
    }

    private static void setupDebugConsent(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        for (String id : testDeviceIds) {
            consentInformation.addTestDevice(id);
        }
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    /**
     * Kept as an instance field so the listener can reach the form built in the same call; another
     * requestConsent on the same instance replaces it.
     */
    ConsentForm consentForm;

    public void requestConsent(Context context, Runnable runnable) {

        if (debugMode) {
            setupDebugConsent(context);
        }

        if (!isConsentNeeded(context)) {
            // 同意を取る必要はないのでスキップ
            return;
        }

        // If the resource string is not a valid URL, the exception is printed and null is passed
        // on to the builder.
        URL privacyUrl = null;
        try {
            String p = context.getString(R.string.url_privacy_policy);
            privacyUrl = new URL(p);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The listener reads the consentForm field, so the field is assigned here, before load() is
        // called on it below.
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (context instanceof Activity) {
                            // Skips show() when the Activity is finishing. A context that is not an
                            // Activity always reaches it.
                            if (((Activity) context).isFinishing()) {
                                return;
                            }
                        }
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form load failed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        if (userPrefersAdFree) {
                            // ユーザはアプリ内購入を選択
                            if (runnable != null) {
                                runnable.run();
                            }
                        } else {
                            // The new status is saved before the shared banner reload, so the
                            // reload runs after the user's choice is recorded.
                            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
                            consentInformation.setConsentStatus(consentStatus);

                            // バナー広告をリロード(共有のバナー広告のリロードのみ)
                            HalnaSimpleAd.reloadSharedAd();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form is open.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // The listener callbacks above are triggered by this load, which is why the form is shown
        // from onConsentFormLoaded rather than here.
        consentForm.load();
    }
}
