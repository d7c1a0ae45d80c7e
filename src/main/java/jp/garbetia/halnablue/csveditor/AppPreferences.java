/*
 * Wraps two private SharedPreferences files: "app" holds the premium flag and the last recorded
 * version code, while "settings" holds every user-facing option. Each setter opens a fresh editor
 * through getEditor() and commits it at once, so the value is written when the call returns and
 * setters need no particular order. Each getter reads with a fixed default, so an unset key yields
 * that default instead of failing. The key strings are what is stored on disk, so renaming one
 * makes existing values fall back to their defaults.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.content.SharedPreferences;

import jp.garbetia.halnablue.csveditor.v2.FileUtils;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;

public class AppPreferences {

    /**
     * Names of the two preference files: premium and version go to the first, every other key to
     * the second.
     */
    private final String appPrefsName = "app";
    private final String settingsPrefsName = "settings";

    private final String premiumKey = "PREMIUM";
    private final String appVersionKey = "APP_VERSION";

    private final String defaultFolderKey = "DEFAULT_FOLDER";
    private final String defaultRowKey = "DEFAULT_ROW";
    private final String defaultColumnKey = "DEFAULT_COLUMN";
    /**
     * Stored exactly as spelled, so changing the string would make getStartAction return its
     * default for values saved earlier.
     */
    private final String startActionKey = "START_ACTIION";
    private final String lastDocumentPathKey = "LAST_DOCUMENT_PATH";
    private final String lastDocumentEncodeKey = "LAST_DOCUMENT_ENCODE";
    private final String lastDocumentDelimiterKey = "LAST_DOCUMENT_DELIMITER";
    private final String autosaveKey = "AUTOSAVE";
    private final String autobackupKey = "AUTOBACKUP";

    private final String editDoubletapKey = "EDIT_DOUBLETAP";
    private final String editFullscreenKey = "EDIT_FULLSCREEN";
    private final String editButtonOpenKey = "EDIT_BUTTON_OPEN";
    private final String autoCapitalizationKey = "AUTO_CAPITALIZATION";
    private final String themeKey = "THEME";
    private final String textSizeKey = "TEXTSIZE";
    private final String confirmOnExitKey = "CONFIRM_ON_EXIT";

    /**
     * Used only to open preference files and read the version code; no preference values are
     * cached, so separate instances see the same data.
     */
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    public SharedPreferences getSettings() {
        return context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * The char is widened to its int code for storage and narrowed back by
     * getLastDocumentDelimiter, e.g. ',' is stored as 44.
     */
    public void setLastDocumentDelimiter(char delimiter) {
        getEditor().putInt(lastDocumentDelimiterKey, delimiter).commit();
    }

    public void setTextSize(float textSize) {
        getEditor().putFloat(textSizeKey, textSize).commit();
    }

    public void setDefaultRow(int defaultRow) {
        getEditor().putInt(defaultRowKey, defaultRow).commit();
    }

    public void setDefaultFolder(String folder) {
        getEditor().putString(defaultFolderKey, folder).commit();
    }

    /**
     * Writes to the "app" file rather than "settings", so getEditor() cannot be used here.
     */
    public void setPremium(boolean premium){
        context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(premiumKey, premium).commit();
    }

    /**
     * Returns a new editor on each call; nothing is saved until the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor() {
        return getSettings().edit();
    }

    public void setDefaultColumn(int defaultColumn) {
        getEditor().putInt(defaultColumnKey, defaultColumn).commit();
    }

    public void setLastDocumentPath(String lastDocumentPath) {
        getEditor().putString(lastDocumentPathKey, lastDocumentPath).commit();
    }

    public void setAutosave(boolean autosave) {
        getEditor().putBoolean(autosaveKey, autosave).commit();
    }

    public void setStartAction(int startAction) {
        getEditor().putInt(startActionKey, startAction).commit();
    }

    public void setLastDocumentEncode(String lastDocumentEncode) {
        getEditor().putString(lastDocumentEncodeKey, lastDocumentEncode).commit();
    }

    public void setAutobackup(boolean autobackup) {
        getEditor().putBoolean(autobackupKey, autobackup).commit();
    }

    public boolean isPremium() {
        return context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE)
                .getBoolean(premiumKey, false);
    }

    public int getAppVersion() {
        return context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE)
                .getInt(appVersionKey, 0);
    }

    public void setTheme(int theme) {
        getEditor().putInt(themeKey, theme).commit();
    }

    public void setEditDoubletap(boolean editDoubletap) {
        getEditor().putBoolean(editDoubletapKey, editDoubletap).commit();
    }

    /**
     * Writes only when the installed version code differs from the stored one, e.g. stored 0 on a
     * first run and installed 15 gives a write, and a second call with 15 does nothing.
     */
    public void updateAppVersion() {
        int versionCode = HalnaUtils.getVersionCode(context);
        if (versionCode != getAppVersion()) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(appPrefsName, Context.MODE_PRIVATE).edit();
            editor.putInt(appVersionKey, versionCode);
            editor.commit();
        }
    }

    public void setEditFullscreen(boolean editFullscreen) {
        getEditor().putBoolean(editFullscreenKey, editFullscreen).commit();
    }

    public String getDefaultFolder() {
        return getSettings().getString(defaultFolderKey, null);
    }

    public void setEditButtonOpen(boolean editButtonOpen) {
        getEditor().putBoolean(editButtonOpenKey, editButtonOpen).commit();
    }

    public void setAutoCapitalization(boolean autoCapitalization) {
        getEditor().putBoolean(autoCapitalizationKey, autoCapitalization).commit();
    }

    /**
     * Returns {rows, columns}, defaulting to {12, 6}; each entry falls back on its own, so setting
     * only the row to 20 gives {20, 6}.
     */
    public int[] getDefaultSize() {
        SharedPreferences prefs = getSettings();
        return new int[]{prefs.getInt(defaultRowKey, 12), prefs.getInt(defaultColumnKey, 6)};
    }

    public int getStartAction() {
        return getSettings().getInt(startActionKey, 0);
    }

    public void setConfirmOnExit(boolean confirmOnExit) {
        getEditor().putBoolean(confirmOnExitKey, confirmOnExit).commit();
    }

    /**
     * Returns an empty string when unset, unlike getDefaultFolder, which returns null.
     */
    public String getLastDocumentPath() {
        return getSettings().getString(lastDocumentPathKey, "");
    }

    public String getLastDocumentEncode() {
        return getSettings().getString(lastDocumentEncodeKey, "");
    }

    /**
     * With nothing saved, the default 0 yields the char whose code is 0.
     */
    public char getLastDocumentDelimiter() {
        return (char) getSettings().getInt(lastDocumentDelimiterKey, 0);
    }

    public boolean isAutosave() {
        return getSettings().getBoolean(autosaveKey, false);
    }

    public boolean isAutobackup() {
        // Returns false whenever FileUtils.isAndroid10OrLater() is true, whatever setAutobackup
        // stored; otherwise an unset value defaults to true.
        if (FileUtils.isAndroid10OrLater()) {
            return false;
        }
        return getSettings().getBoolean(autobackupKey, true);
    }

    public boolean isEditDoubletap() {
        return getSettings().getBoolean(editDoubletapKey, false);
    }

    public boolean isEditFullscreen() {
        return getSettings().getBoolean(editFullscreenKey, false);
    }

    public boolean isEditButtonOpen() {
        return getSettings().getBoolean(editButtonOpenKey, true);
    }

    public boolean isAutoCapitalization() {
        return getSettings().getBoolean(autoCapitalizationKey, false);
    }

    public int getTheme() {
        return getSettings().getInt(themeKey, 0);
    }

    public float getTextSize() {
        return getSettings().getFloat(textSizeKey, 12.0f);
    }

    public boolean isConfirmOnExit() {
        return getSettings().getBoolean(confirmOnExitKey, true);
    }
}
