/*
 * Covers the release note shown after an update, the history wipe tied to the stored version, the
 * storage-permission outcomes, and how premium state decides the banner, the interstitial on save,
 * the menu items and ad consent. Helpers idle the main looper before looking up dialogs by tag or
 * reading the menu, since fragments and menus update asynchronously. The stored APP_VERSION
 * preference stands for the previously installed version, and BillingClient.setPurchasedForTest
 * sets the purchase state the app sees on resume.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.garbetia.halnablue.csveditor.v2.FileSaveDialogFragment;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;
import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

/** Jobs 15, 16 and 17: release note and storage permission, premium and ads, ad consent. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAdsTest {

    private static MessageDialogFragment dialog(MainActivity activity, String tag) {
        // Idles so pending fragment transactions finish; returns null when no fragment with that
        // tag is showing.
        TestApp.idle();
        return (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String message(MessageDialogFragment dialog) {
        // Reads the dialog's body text from its text view so tests can compare it with the raw
        // resource.
        return ((TextView) dialog.getDialog().findViewById(R.id.textview)).getText().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static void ok(MessageDialogFragment dialog) {
        // Clicks the positive button of the dialog the fragment wraps, then idles so its handler's
        // work runs.
        ok((AlertDialog) dialog.getDialog());
    }

    private static String raw(int id) {
        // Reads a raw resource as text; the tests compare dialogs against it.
        return HalnaUtils.readRawResource(RuntimeEnvironment.getApplication(), id);
    }

    private static void storeVersion(int version) {
        // commit writes synchronously, so the next TestApp.start already sees this as the
        // previously installed version.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putInt("APP_VERSION", version).commit();
    }

    private static boolean menuShows(MainActivity activity, int id) {
        // Idles so an invalidated options menu is rebuilt before its item visibility is read.
        TestApp.idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    private static boolean bannerShows(MainActivity activity) {
        HalnaSimpleAd ad = activity.findViewById(R.id.halnaAd);
        // Counts the banner as shown only when it is visible and holds exactly one child.
        return ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1;
    }

    /** Save as through the save dialog and the create-document picker; true when an interstitial showed. */
    private static boolean saveAsShowsAnAd(MainActivity activity, File target) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_save_as);
        TestApp.idle();
        // Clicks OK in whichever save dialog is attached, keeping its preset choices.
        for (Fragment f : activity.getCsvFragment().getFragmentManager().getFragments()) {
            if (f instanceof FileSaveDialogFragment) ok((AlertDialog) ((FileSaveDialogFragment) f).getDialog());
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The latest alert dialog before the picker answer is the baseline; only a new, showing
        // dialog with the message "Ad" counts as an interstitial.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestApp.uri(target)));
        // A non-empty target file means the save completed, so any interstitial has had its chance
        // to appear.
        TestApp.waitUntil(() -> target.length() > 0);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after != before && after.isShowing() && "Ad".equals(shadowOf(after).getMessage().toString());
    }

    @Test
    public void releaseNoteShowsOnceAfterAnUpdate() {
        MainActivity first = TestApp.start(null).get();
        MessageDialogFragment note = dialog(first, "releasenote");
        assertNotNull(note);
        assertEquals(Html.fromHtml(raw(R.raw.releasenote)).toString(), message(note));
        // Confirming the note records the current version, so a second start shows no note.
        ok(note);
        assertNull(dialog(first, "releasenote"));

        MainActivity again = TestApp.start(null).get();
        assertNull(dialog(again, "releasenote"));
    }

    @Test
    public void historyIsDeletedOnlyByTheUpdateThatCrossesVersion17() {
        HistoryStore.HistoryItem item = new HistoryStore.HistoryItem();
        item.path = "/kept.csv";
        new HistoryStore(RuntimeEnvironment.getApplication()).save(item);
        // With 17 stored the start crosses no boundary and the entry survives; with 16 stored the
        // same start deletes it.
        storeVersion(17);
        TestApp.start(null);
        assertNotNull(new HistoryStore(RuntimeEnvironment.getApplication()).findByPath("/kept.csv"));

        storeVersion(16);
        TestApp.start(null);
        assertNull(new HistoryStore(RuntimeEnvironment.getApplication()).findByPath("/kept.csv"));
    }

    /** Android 6 to 9 ask for storage before the release note; SDK 35 takes the other branch, so the answer is handed in. */
    @Test
    public void storagePermissionGrantShowsTheNoteAndDenialClosesTheApp() {
        ActivityController<MainActivity> controller = TestApp.start(null);
        MainActivity activity = controller.get();
        ok(dialog(activity, "releasenote"));
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Resetting the stored version makes the granted-permission path show the release note
        // again.
        storeVersion(0);
        // Request code 1000 is the one MainActivity answers for storage; the grant and the denial
        // are handed in directly.
        activity.onRequestPermissionsResult(1000, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        ok(dialog(activity, "releasenote"));

        // The system prompt pauses the app; the denial arrives before it resumes.
        controller.pause();
        activity.onRequestPermissionsResult(1000, permission, new int[] {PackageManager.PERMISSION_DENIED});
        // While paused the denial dialog is held back and appears only after resume.
        assertNull(dialog(activity, "permission"));
        controller.resume();
        MessageDialogFragment denied = dialog(activity, "permission");
        assertEquals(activity.getString(R.string.dialog_permission_denied_message), message(denied));
        // The denial dialog cannot be cancelled, so its OK is the only way out, and that OK
        // finishes the activity.
        assertFalse(denied.isCancelable());
        assertFalse(activity.isFinishing());
        ok(denied);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumOfferEndsUnpaidSoTheFreeUserKeepsTheAds() {
        MainActivity activity = TestApp.start(null).get();
        assertTrue(bannerShows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_premium);
        MessageDialogFragment offer = dialog(activity, "premium");
        assertEquals(raw(R.raw.premium_purchase), message(offer));
        // OK ends the offer without a purchase, so the banner and both menu items stay.
        ok(offer);

        assertFalse(activity.isPremium());
        assertTrue(bannerShows(activity));
        assertTrue(menuShows(activity, R.id.menu_premium));
        assertTrue(menuShows(activity, R.id.menu_update_ad_consent));
    }

    @Test
    public void purchaseByTheTestsOwnCallTurnsTheAppPremium() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start(null);
        MainActivity activity = controller.get();
        // A free user gets an interstitial on save-as, which is the baseline the premium check
        // below must lose.
        assertTrue(saveAsShowsAnAd(activity, TestApp.file("free.csv", "", "UTF-8")));

        BillingClient.setPurchasedForTest(activity, true);
        // Pausing and resuming makes the app re-read the purchase state set by the test call.
        controller.pause().resume();
        TestApp.idle();

        assertTrue(activity.isPremium());
        assertFalse(bannerShows(activity));
        assertFalse(menuShows(activity, R.id.menu_premium));
        assertFalse(menuShows(activity, R.id.menu_update_ad_consent));
        assertFalse(saveAsShowsAnAd(activity, TestApp.file("premium.csv", "", "UTF-8")));

        CsvView table = activity.getCsvFragment().getCsvView();
        table.setCellText(0, 0, "one");
        table.setCellText(0, 1, "two");
        // Two undos reverse both edits, leaving cell (0, 0) empty; one redo brings back "one".
        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        assertEquals("", table.getCellText(0, 0));
        shadowOf(activity).clickMenuItem(R.id.menu_redo);
        assertEquals("one", table.getCellText(0, 0));
    }

    @Test
    public void consentMenuShowsAToastOutsideTheEeaAndTheFormInside() {
        MainActivity activity = TestApp.start(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_update_ad_consent);
        // Outside the EEA the consent menu shows only a toast.
        assertEquals(activity.getString(R.string.toast_adconsent_out_of_eea), ShadowToast.getTextOfLatestToast());

        // With the debug geography set to the EEA the same menu shows the consent form; item 2
        // leads to the premium offer without buying.
        ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        shadowOf(activity).clickMenuItem(R.id.menu_update_ad_consent);
        TestApp.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(raw(R.raw.premium_purchase), message(dialog(activity, "premium")));
        assertFalse(activity.isPremium());
    }

    @Test
    public void consentForPersonalisedOrNotIsKeptAndOffersNoPremium() {
        MainActivity activity = TestApp.start(null).get();
        ConsentInformation consent = ConsentInformation.getInstance(activity);
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        shadowOf(activity).clickMenuItem(R.id.menu_update_ad_consent);
        TestApp.idle();
        // Item 1 stores non-personalized consent, opens no premium offer and keeps the banner.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertNull(dialog(activity, "premium"));
        assertTrue(bannerShows(activity));
    }
}
