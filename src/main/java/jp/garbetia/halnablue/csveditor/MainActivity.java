/*
 * Hosts the CSV list fragment and an editor fragment opened on demand, and routes launch intents
 * to open a file, restore the last one or start a new one. Ads depend on a premium flag kept in
 * AppPreferences: BillingHelper status callbacks call showAds or hideAds, which flip that flag,
 * load or destroy the banner and rebuild the options menu. A paused flag holds back the release
 * note and a permission denial until onResume, so those dialogs are never shown while the activity
 * is paused. Layout and back-stack listeners track the soft keyboard and whether the editor is
 * present, so they can move editor buttons, refresh the title and swap the action bar home and up
 * icons.
 */
package jp.garbetia.halnablue.csveditor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;

import jp.garbetia.halnablue.csveditor.billing.BillingHelper;
import jp.garbetia.halnablue.csveditor.v2.FileUtils;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;
import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

public class MainActivity extends StorageAccessActivity
            implements BillingHelper.StatusListener, MessageDialogFragment.ButtonListener {
    /**
     * Set from the layout in onCreate; most methods use it without a null check, so they rely on
     * onCreate having run first.
     */
    private CSVfragment csvFragment;
    /**
     * Root layout whose visible frame is measured to find the soft keyboard height.
     */
    private View rootView;
    /**
     * Matched in onRequestPermissionsResult, and reused by onResume when it replays a denial that
     * arrived while paused.
     */
    private final int permissionRequestCode = 1000;
    /**
     * Tag of the permission-denied dialog; a positive click on it finishes the activity.
     */
    private final String permissionTag = "permission";

    /**
     * Asks for storage access only when it is not granted yet; in that case the release note waits
     * for the grant in onRequestPermissionsResult instead of being shown here.
     */
    private void requestStoragePermission() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
        } else {
            showReleaseNoteIfUpdated();
        }
    }

    /**
     * Returns null when no editor fragment is attached under its tag; isEditorShown and the layout
     * listener rely on that null.
     */
    private EditFragment getEditor() {
        FragmentManager fm = getSupportFragmentManager();

        return (EditFragment)fm.findFragmentByTag(EditFragment.FRAGMENT_TAG);
    }

    ///// Ad & In App Purchase
    private void showAds() {
        // Posted to the UI thread because it touches views, the list fragment and the options
        // menu.
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppPreferences pref = new AppPreferences(MainActivity.this);
                // Clearing the flag makes onCreateOptionsMenu show the premium and consent items
                // again once invalidateOptionsMenu rebuilds the menu.
                pref.setPremium(false);

                adView = findViewById(R.id.halnaAd);
                adView.loadAd();
                csvFragment.loadInterstitial();
                invalidateOptionsMenu();
            }
        });
    }

    private void hideAds() {
        // Mirror of showAds: it sets the flag, drops the banner and interstitial, and hides the
        // premium menu items.
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppPreferences pref = new AppPreferences(MainActivity.this);
                pref.setPremium(true);

                // adView is still null when ads were never loaded, for example when onCreate finds
                // the install already premium.
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
                // Once billing is released, onResume stops querying purchases and
                // launchPremiumPurchase does nothing.
                releaseBilling();
                csvFragment.clearInterstitial();
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Reached when status 1 carries the unPurchase message; the helper is asked to consume the
     * purchase.
     */
    private void onPremiumRevoked() {
        if (billingHelper != null) {
            billingHelper.consumePurchase();
        }
    }

    /**
     * Detaches and clears the helper so that later null checks skip it; called from hideAds and
     * onDestroy.
     */
    private void releaseBilling() {
        if (billingHelper != null) {
            billingHelper.detach();
            billingHelper = null;
        }
    }

    private boolean premiumRestored = false;
    private boolean premiumDialogShown = false;
    private void showPremiumDialog() {
        // Returns silently while paused; unlike the release note nothing is queued, so a request
        // made then is dropped.
        if (paused) {
            return;
        }

        MessageDialogFragment dialog
                = MessageDialogFragment.newInstance(getString(R.string.dialog_premium_title),
                                            HalnaUtils.readRawResource(this, R.raw.premium_purchase),
                                            2);

        // The premium tag makes a positive click in onPositiveClick start the purchase.
        dialog.show(getSupportFragmentManager(), premiumTag);
    }

    private void showAdConsentDialog() {
        // When consent is needed, the consent flow runs first and its callback then offers the
        // premium dialog; otherwise only a toast is shown.
        if (ConsentManager.isConsentNeeded(this)) {
            ConsentManager manager = new ConsentManager();

            manager.requestConsent(this, new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.showPremiumDialog();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.toast_adconsent_out_of_eea,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }


    private void launchPremiumPurchase() {
        // No-op once billing has been released or cleared by status 2.
        if (billingHelper == null) {
            return;
        }

        String sku = getString(R.string.iap_item_premium);
        billingHelper.purchase(sku);
    }

    /**
     * Message text that status 1 compares against to choose between revoking premium and
     * re-querying purchases.
     */
    private final String unPurchaseKey = "unPurchase";
    private final int billingRequestCode = 10001;
    private final String premiumTag = "premium";

    private final String releaseNoteTag = "releasenote";
    /**
     * Release note runnable held while paused; onResume runs it once and clears it.
     */
    private Runnable pendingRelease = null;
    /**
     * Denied grant results held while paused, for onResume to replay.
     */
    private int[] pendingPermissionResults = null;

    /**
     * Any difference between the stored and the installed version code stores the new code and
     * offers the release note once.
     */
    private void showReleaseNoteIfUpdated() {
        AppPreferences pref = new AppPreferences(this);
        int prevVersion = pref.getAppVersion();
        int version = HalnaUtils.getVersionCode(this);

        if (prevVersion != version) {
            pref.updateAppVersion();
            // Example: stored 16, currentVersion 17, installed 18 gives 16 < 17 and 17 <= 18, so
            // history is wiped; stored 17 and installed 18 fails the first test and keeps it.
            if (prevVersion < currentVersion && currentVersion <= version) {
                // Delete the history DB when updating past this version.
                if (FileUtils.isAndroid10OrLater()) {
                    HistoryStore historyDB = new HistoryStore(this);

                    historyDB.deleteAll();
                }
            }

            final Runnable release = new Runnable() {
                @Override
                public void run() {
                    String result = HalnaUtils.readRawResource(MainActivity.this,
                                                               R.raw.releasenote);

                    // An empty release note resource shows no dialog at all.
                    if (0 < result.length()) {
                        MessageDialogFragment dialog = null;
                        dialog = MessageDialogFragment.newInstance(null,
                                                    Html.fromHtml(result),
                                                    1);
                        dialog.setRegenerateEnabled(true);
                        // Not cancelable, so it closes only through its button; the positive click
                        // on this tag does nothing further.
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), releaseNoteTag);
                    }
                }
            };

            // The note is deferred when it is triggered while the activity is paused.
            if (paused) {
                pendingRelease = release;
            } else {
                release.run();
            }
        }
    }

    ///// interfaces (BillingHelper.StatusListener)
    @Override
    public void onStatusChanged(int status, String message) {
        // Status 2 only drops the helper reference, 1 consumes the purchase or re-queries, 3 and 6
        // switch to premium (6 also shows a notice), and 4 and 8 show ads; other values are
        // ignored.
        switch (status) {
            case 2:
                billingHelper = null;
                break;
            case 1:
                if (unPurchaseKey.equals(message)) {
                    onPremiumRevoked();
                } else {
                    billingHelper.queryPurchases();
                }
                break;
            case 3:
                hideAds();
                break;
            case 6:
                hideAds();
                MessageDialogFragment frequentlyDialog
                        = MessageDialogFragment.newInstance(getString(R.string.dialog_premium_title),
                                                            getString(R.string.dialog_premium_message),
                                                            1);
                frequentlyDialog.setCancelable(false);
                // Shown with a null tag, so onPositiveClick matches none of the known tags and
                // ignores the click.
                frequentlyDialog.show(getSupportFragmentManager(), null);
                break;
            case 4:
            case 8:
                showAds();
                break;
        }
    }
    ///// interfaces (BillingHelper.StatusListener)
///// In App Purchase

    ///// public for this project only
    public void showEditor(Bundle extra) {
        // Keeps a second editor from being stacked on the first.
        if (isEditorShown()) {
            return;
        }
        // The editor is added over the container and pushed on the back stack, so popping it fires
        // the back-stack listeners that refresh the title and restore the home icon.
        FragmentManager fm = getSupportFragmentManager();
        EditFragment editor = new EditFragment();

        editor.setArguments(extra);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container, editor, EditFragment.FRAGMENT_TAG);
        ft.addToBackStack(null);
        ft.commit();

        csvFragment.onEditorShown();
    }

    /**
     * Handles only edit and view actions and returns null for any other action. A file URI gives
     * its path, and a content URI gives its data column when that lies under external storage,
     * otherwise the URI string.
     */
    public String getFilePathFromIntent(Intent intent) {
        String ret = null;
        String action = intent.getAction();

        if (Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            if ("file".equals(intent.getScheme())) {
                Uri uri = intent.getData();
                if (null != uri) {
                    ret = uri.getPath();
                }
            } else if ("content".equals(intent.getScheme())) {
                Uri uri = intent.getData();
                ContentResolver resolver = getContentResolver();
                Cursor cursor = null;

                try {
                    // A failed query leaves the cursor null, which falls through to the URI
                    // string.
                    cursor = resolver.query(uri, null, null, null, null);
                } catch (Exception ex) {
                    cursor = null;
                }

                if (null != cursor) {
                    // On an empty cursor or a missing column, getString throws and the catch falls
                    // back to the URI string.
                    cursor.moveToFirst();
                    try {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        // Example: data "/storage/emulated/0/a.csv" under the root
                        // "/storage/emulated/0" returns the path; a null path or one outside that
                        // root returns the URI string.
                        if (null == path || !path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                            return uri.toString();
                        }
                        return path;
                    } catch (Exception ex) {
                        // fall back to the URI
                    } finally {
                        // Runs on both returns above, so the cursor is closed on every path.
                        cursor.close();
                    }
                }
                ret = uri.toString();
            }
        }

        return ret;
    }
    ///// public for this project only

    ///// interfaces (MessageDialogFragment.ButtonListener)
    @Override
    public void onPositiveClick(String fragmentTag, Bundle extra) {
        // The premium dialog starts a purchase, the permission denial ends the activity and the
        // release note needs nothing.
        if (premiumTag.equals(fragmentTag)) {
            launchPremiumPurchase();
        } else if (permissionTag.equals(fragmentTag)) {
            finish();
        } else if (releaseNoteTag.equals(fragmentTag)) {
            // pass
        }
    }

    @Override
    public void onNegativeClick(String fragmentTag, Bundle extra) {
        // pass
    }

    @Override
    public void onCancelClick(String fragmentTag, Bundle extra) {
        // pass
    }

    ///// interfaces (MessageDialogFragment.ButtonListener)

    ///// fields
    public final int currentVersion = 17;
    /**
     * Null when ads were never loaded or have been destroyed; the lifecycle methods check it
     * before pausing or resuming.
     */
    private HalnaSimpleAd adView;
    private BillingHelper billingHelper;
    /**
     * Set in onPause and cleared in onResume; it decides whether dialogs are shown now or
     * deferred.
     */
    private boolean paused = false;
    ///// fields

    public boolean isKeyboardOpen() {
        int keyHeight = getKeyboardHeight();

        // A gap of 100 or less counts as closed, so only a larger covered area is treated as a
        // keyboard.
        return (100 < keyHeight);
    }

    public int getKeyboardHeight() {
        Rect r = new Rect();

        rootView.getWindowVisibleDisplayFrame(r);
        // Root height minus the visible frame height; e.g. a root of 1920 and a frame from 0 to
        // 1100 gives 820, which counts as open.
        return rootView.getRootView().getHeight() - (r.bottom - r.top);
    }

    ///// getter
    public boolean isEditorShown() {
        return (null != getEditor());
    }
    public CSVfragment getCsvFragment() {
        return csvFragment;
    }
    ///// getter

    public boolean isPremium() {
        // Read fresh from preferences on each call, so it reflects the latest showAds or hideAds.
        return (new AppPreferences(this)).isPremium();
    }

    @Override
    public void startActivity(Intent intent) {
        if (null != csvFragment) {
            // Any activity launch is dropped while the list fragment shows a popup.
            if (csvFragment.isPopupShowing()) {
                // Ignore while a popup is showing.
                return;
            }
        }
        super.startActivity(intent);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener
        = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last keyboard state seen, so the editor is only told about open and close
            // transitions, not about every layout pass.
            private boolean keyboardOpen = false;

            @Override
            public void onGlobalLayout() {
                boolean keyOpen = isKeyboardOpen();

                if (keyboardOpen != keyOpen) {
                    if (keyOpen) {
                        // on open the software keyboard.
                        EditFragment editor = getEditor();

                        if (null != editor) {
                            editor.updateButtonPosition();
                        }
                    } else {
                        // on close the software keyboard.
                        EditFragment editor = getEditor();

                        if (null != editor) {
                            editor.refreshButtonPosition();
                        }
                    }
                    keyboardOpen = keyOpen;
                }
            }
        };

    /**
     * When the editor is gone from the back stack, the list fragment refreshes its title.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            if (!isEditorShown()) {
                csvFragment.refreshTitle();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An empty result array, such as from a cancelled request, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showReleaseNoteIfUpdated();
            } else {
                // The system prompt pauses the activity, so a denial arriving then is shown on
                // resume.
                if (paused) {
                    // Replayed by onResume with an empty permissions array, which is safe because
                    // only grantResults is read.
                    pendingPermissionResults = grantResults;
                    return;
                }

                MessageDialogFragment dialog
                        = MessageDialogFragment.newInstance(getString(R.string.app_name),
                                                            getString(R.string.dialog_permission_denied_message),
                                                            1);

                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), permissionTag);
            }
        }
    }

    ///// Android OS framework
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init. for Ad
        String appId = getResources().getString(R.string.admob_app_id);
        // Initialized before any banner or interstitial load that showAds may start later.
        MobileAds.initialize(getApplicationContext(), appId);

        // Custom ActionBar
        setTitle(R.string.app_name);
        getSupportActionBar().setIcon(R.drawable.lancher_icon);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // back navigation
        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        // find appropriate fragments
        csvFragment = (CSVfragment)fm.findFragmentById(R.id.csv_fragment);
        rootView = findViewById(R.id.rootLayout);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Swaps the launcher icon for the up arrow while the editor is on the back stack.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                ActionBar ab = MainActivity.this.getSupportActionBar();

                if (isEditorShown()) {
                    ab.setDisplayShowHomeEnabled(false);
                    ab.setDisplayHomeAsUpEnabled(true);
                } else {
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(false);
                }
            }
        });

        // A file passed by another app takes precedence and is opened even on recreation; a plain
        // launch only picks a start action on a fresh start, not on recreation.
        String fullpath = getFilePathFromIntent(getIntent());
        if (null != fullpath) {
            // start from another app.
            // no restore
            csvFragment.openFileAt(true, fullpath);
        } else if (null == savedInstanceState) {
            // start from launcher
            AppPreferences pref = new AppPreferences(this);
            // Start action 1 restores the last file; any other value opens a new file.
            switch (pref.getStartAction()) {
                case 1:
                    csvFragment.restoreLastFile();
                    break;
                default:
                    csvFragment.newFile(false);
                    break;
            }
        }

        // Runtime storage permission is requested only from API 23 up to before Android 10;
        // elsewhere the release note check runs directly.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && !FileUtils.isAndroid10OrLater()) {
            requestStoragePermission();
        } else {
            showReleaseNoteIfUpdated();
        }

        // Premium installs drop ads at once; otherwise the billing connection reports back through
        // onStatusChanged, which picks ads or premium.
        if (isPremium()) {
            hideAds();
        } else {
            billingHelper = new BillingHelper(this);
            billingHelper.connect(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Premium users see neither the purchase item nor the ad consent item.
        if (isPremium()) {
            menu.findItem(R.id.menu_premium).setVisible(false);
            menu.findItem(R.id.menu_update_ad_consent).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != adView) {
            adView.destroy();
            adView = null;
        }

        releaseBilling();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // on opening a CSV file in other application, ACTION_VIEW
        super.onNewIntent(intent);

        // A new view or edit intent opens its file in the running instance.
        String fullpath = getFilePathFromIntent(intent);
        if (null != fullpath) {
            csvFragment.openFileAt(true, fullpath);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_premium:
                showPremiumDialog();
                break;
            case R.id.menu_update_ad_consent:
                showAdConsentDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        // Purchases are re-queried on each resume while billing is still held, so a purchase made
        // elsewhere is seen.
        if (null != billingHelper) {
            billingHelper.queryPurchases();
        }

        if (null != pendingRelease) {
            pendingRelease.run();
            pendingRelease = null;
        }

        if (null != pendingPermissionResults) {
            // Cleared before the replay so that the stored denial is handled only once.
            int[] results = pendingPermissionResults;
            pendingPermissionResults = null;
            onRequestPermissionsResult(permissionRequestCode, new String[0], results);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The banner follows the start and stop lifecycle through resume and pause.
        if (null != adView) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // pause an ad
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // check the editor fragment.
        EditFragment editor = (EditFragment)getSupportFragmentManager().findFragmentByTag(EditFragment.FRAGMENT_TAG);

        // The editor closes itself rather than having the back stack popped here; otherwise the
        // list fragment decides, and the default back handling is never called.
        if (null != editor) {
            editor.closeEditor();
        } else {
            csvFragment.handleBack();
        }
    }
    ///// Android OS framework
}
