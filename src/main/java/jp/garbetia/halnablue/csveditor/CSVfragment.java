/*
 * Drives the CSV table screen: the current document's settings live in fileInfo, file text is read
 * and written on background threads, and the results are handed back to the UI thread before any
 * view is touched. Menu items, table gestures, popups and dialogs all end in calls on csvView.
 * Each load and save records a per-path history entry (delimiter, sizes, autolink, title fix) that
 * the next load of the same path reads back. The last opened or saved document goes to
 * preferences, so restoreLastFile can reopen it. The title, its "*" and the menu checks follow the
 * view's dirty flag, autolink and areaSelection, which survive recreation through the saved-state
 * bundle. A save can carry a follow-up job that runs only after the write succeeds.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import jp.garbetia.halnablue.mylibrary.HalnaPopupMenu;
import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

/**
 * The table screen. Works with plain paths through FileIo and the file activities; v2.CSVfragmentV2
 * overrides the file methods for document URIs.
 */
public class CSVfragment extends Fragment implements MessageDialogFragment.ButtonListener,
        RowColumnDialog.RowColumnListener, HistoryDialog.OnHistorySelectedListener,
        CsvView.CsvListener, HalnaPopupMenu.OnMenuItemClickListener {

    /**
     * Used both to recognise a backup when loading and to name the copy made before an existing
     * file is overwritten.
     */
    protected static final String BACKUP_EXTENSION = "bak";

    /**
     * info is null when the save failed. Called on the UI thread.
     */
    public interface SaveCallback {
        void onResult(FileIo.FileInfo info);
    }

    /** afterSaveJob values: nothing, or finish the activity ("save before leaving"). */
    protected static final int AFTER_SAVE_NONE = 0;
    protected static final int AFTER_SAVE_FINISH = 1;

    /**
     * Request codes that onActivityResult uses to tell results apart; REQUEST_OPEN is protected so
     * an override of the file methods can start the same activity.
     */
    protected static final int REQUEST_OPEN = 1;
    private static final int REQUEST_SAVE_AS = 3;
    private static final int REQUEST_SETTINGS = 4;
    /**
     * Dialog tags; onPositiveClick and onNegativeClick compare against them to tell the exit
     * question from the find box's dialog.
     */
    private static final String EXIT_TAG = "exit";
    private static final String HISTORY_TAG = "history";
    private static final String ROW_COLUMN_TAG = "rowcolumn";
    /**
     * Bundle keys written in onSaveInstanceState; STATE_FIND holds only whether the find box was
     * open, and FindBox.saveState writes the rest.
     */
    private static final String STATE_FILE = "csv_file_info";
    private static final String STATE_AUTOLINK = "csv_autolink";
    private static final String STATE_AREA = "csv_area_selection";
    private static final String STATE_FIND = "csv_find_open";
    private static final String STATE_CLIPBOARD = "csv_clipboard";

    /**
     * Starts untitled (path null), which updateTitle shows as the untitled name and save sends to
     * Save as. Load, new and Save as replace the object; a plain save only updates its
     * lastModified.
     */
    protected CsvFile fileInfo = new CsvFile();
    /**
     * Set in onCreateView; every method that uses it assumes the view already exists.
     */
    protected UndoCSVview csvView;
    /**
     * On for new tables and for files with no history entry; stored as 1 or 0 in history.
     */
    protected boolean autolink = true;
    /**
     * While on, taps extend the current selection instead of replacing it, and the title shows the
     * area selection label.
     */
    protected boolean areaSelection = false;

    private FrameLayout findBoxContainer;
    private FindBox findBox;
    private HalnaPopupMenu popup;
    /** Row or column the open popup was raised on; -1 for a cell popup. */
    private int popupLine;
    /**
     * Copied cells, kept across recreation; null until the first copy, which keeps Paste disabled
     * in the popups.
     */
    private EditState clipboard;
    /**
     * One ad object per fragment until clearInterstitial drops it.
     */
    private InterstitialAd interstitial;

    ///// lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only model fields are restored here; the view objects are built again in onCreateView.
        if (savedInstanceState != null) {
            fileInfo = (CsvFile) savedInstanceState.getSerializable(STATE_FILE);
            autolink = savedInstanceState.getBoolean(STATE_AUTOLINK, true);
            areaSelection = savedInstanceState.getBoolean(STATE_AREA);
            clipboard = (EditState) savedInstanceState.getSerializable(STATE_CLIPBOARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_csv, container, false);
        findBoxContainer = view.findViewById(R.id.findBoxContainer);
        csvView = view.findViewById(R.id.csvView);
        csvView.setCSVfragment(this);
        csvView.setListener(this);
        csvView.getData().addListener(new ObservableState.Listener() {
            @Override
            public void onChanged(boolean dirtyFlagChange) {
                // The first edit after a load or save puts the "*" on the title.
                if (dirtyFlagChange) updateTitle();
            }

            @Override
            public void onCleared() {
            }
        });
        // Runs before any data reaches the table, as applyAutolink requires.
        applyAutolink();
        // The find box is rebuilt only after csvView exists, because FindBox is created against
        // this fragment.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_FIND)) {
            openFindBox();
            findBox.restoreState(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // MainActivity sets its own title after the layout is made; after a recreation nothing else
        // puts the table's back, once the table has its data again.
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // CsvFile and EditState go in as Serializable and are cast back in onCreate.
        outState.putSerializable(STATE_FILE, fileInfo);
        outState.putBoolean(STATE_AUTOLINK, autolink);
        outState.putBoolean(STATE_AREA, areaSelection);
        outState.putSerializable(STATE_CLIPBOARD, clipboard);
        outState.putBoolean(STATE_FIND, findBox != null);
        if (findBox != null) findBox.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the result code, because the settings screen never returns RESULT_OK.
        if (requestCode == REQUEST_SETTINGS) {
            // SettingActivity stores each value at once and returns no result.
            csvView.applyTheme();
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_OPEN) {
                // '\0' means no delimiter was chosen, so showLoadedText takes it from history or
                // the extension.
                loadFile(data.getStringExtra("filename"), data.getStringExtra("encoding"),
                        data.getCharExtra("delimiter", '\0'), null);
            } else if (requestCode == REQUEST_SAVE_AS) {
                // Missing extras fall back to linefeed 0, a comma and no follow-up job; the chosen
                // directory makes writeFile create a new file instead of overwriting.
                saveFileWithLinefeed(data.getStringExtra("directory"), data.getStringExtra("filename"),
                        data.getStringExtra("encoding"), data.getIntExtra("linefeed", 0),
                        data.getCharExtra("delimiter", ','), data.getIntExtra("aftersavejob", AFTER_SAVE_NONE));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///// called by MainActivity
    /**
     * Loads the interstitial once the app shows ads; called on every resume of a free user.
     */
    public void loadInterstitial() {
        // Repeated resumes keep the existing ad; a new one is made only after clearInterstitial,
        // or once an activity is attached.
        if (interstitial != null || getActivity() == null) return;
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void clearInterstitial() {
        // maybeShowInterstitial does nothing until loadInterstitial makes a new one.
        interstitial = null;
    }

    public void onEditorShown() {
        // The editor now covers the table: the rest of the gesture and any popup go.
        csvView.blockTouch();
        // A popup left open would otherwise act on a selection the editor may change.
        if (isPopupShowing()) popup.dismiss();
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    public void refreshTitle() {
        updateTitle();
    }

    /**
     * readonly is not used, as in openFileDialog.
     */
    public void openFileAt(boolean readonly, String path) {
        loadFile(path, null, '\0', null);
    }

    public void restoreLastFile() {
        // An empty stored path means nothing was saved, so a new table is shown; a failed load
        // also falls back to a new table through the callback.
        AppPreferences prefs = new AppPreferences(getActivity());
        String path = prefs.getLastDocumentPath();
        if (path.isEmpty()) {
            newFile(false);
            return;
        }
        // An empty stored encoding becomes null, letting FileIo pick the encoding.
        String encoding = prefs.getLastDocumentEncode();
        loadFile(path, encoding.isEmpty() ? null : encoding, prefs.getLastDocumentDelimiter(),
                new BooleanCallbacks.BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) newFile(false);
                    }
                });
    }

    /**
     * An untitled, unmodified table of the default size. readonly is not used.
     */
    public void newFile(boolean readonly) {
        // Records the current document's layout before it is replaced; addToHistory skips untitled
        // documents.
        addToHistory(fileInfo);
        int[] size = new AppPreferences(getActivity()).getDefaultSize();
        fileInfo = new CsvFile();
        autolink = true;
        applyAutolink();
        // Mode 1 is the one used whenever the title fix is off; mode 2 is what the title fix item
        // turns on.
        csvView.setMode(1);
        csvView.resetData(size[0], size[1]);
        // Without this, undo could bring back cells of the previous document.
        csvView.clearHistory();
        updateTitle();
    }

    /**
     * Back closes the popup, the find box and area selection first; then unsaved changes are saved
     * (autosave) or asked about (confirm on exit) before the activity finishes.
     */
    public void handleBack() {
        // Each Back press undoes one layer: popup, then find box, then area selection, and only
        // then leaves.
        if (isPopupShowing()) {
            popup.dismiss();
        } else if (findBox != null) {
            closeFindBox();
        } else if (areaSelection) {
            setAreaSelection(false);
        } else {
            AppPreferences prefs = new AppPreferences(getActivity());
            // Autosave wins over the exit question. With AFTER_SAVE_FINISH the activity finishes
            // only after a successful write, and an untitled table goes through Save as first.
            if (csvView.isDirty() && prefs.isAutosave()) {
                save(AFTER_SAVE_FINISH);
            } else if (csvView.isDirty() && prefs.isConfirmOnExit()) {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        getString(R.string.app_name), getString(R.string.dialog_exit_message), 4);
                // The target fragment makes the dialog's buttons arrive at onPositiveClick and
                // onNegativeClick with EXIT_TAG.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), EXIT_TAG);
            } else {
                getActivity().finish();
            }
        }
    }

    ///// called by UndoCSVview, FindBox and EditFragment
    /**
     * The table equals the saved file again: the modified flag and the "*" go.
     */
    public void clearModified() {
        csvView.getData().clearModified();
        updateTitle();
    }

    public boolean isAdFree() {
        // Read from preferences on every call, not cached in the fragment.
        return new AppPreferences(csvView.getContext()).isPremium();
    }

    public CsvView getCsvView() {
        return csvView;
    }

    /**
     * Same object as getCsvView, under a second name.
     */
    public CsvView getTable() {
        return csvView;
    }

    public void clearSelection() {
        csvView.clearSelection();
    }

    public CsvCellView getCellView(int row, int column) {
        return csvView.getCellView(row, column);
    }

    ///// file work, overridden by CSVfragmentV2
    protected void loadFile(final String path, final String encoding, final char delimiter,
                            final BooleanCallbacks.BooleanCallback callback) {
        // With no activity the load is dropped and the callback never runs, so restoreLastFile
        // shows nothing either.
        final Activity activity = getActivity();
        if (activity == null) return;
        // Saves the current layout before a new document can replace it.
        addToHistory(fileInfo);
        // The read runs off the UI thread; its result goes back through runOnUiThread because
        // showLoadedText touches views.
        new Thread() {
            @Override
            public void run() {
                new FileIo(activity).loadText(path, encoding, new FileIo.ReadCallback() {
                    @Override
                    public void onLoaded(final String text, final FileIo.FileInfo info) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadedText(path, delimiter, text, info, callback);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * A backup opens as untitled, so saving asks for a new place; a regular file gets its history.
     */
    private void showLoadedText(String path, char delimiter, String text, FileIo.FileInfo info,
                                BooleanCallbacks.BooleanCallback callback) {
        // Null text means the read failed; fileInfo and the table stay as they were.
        if (text == null) {
            Toast.makeText(getActivity(), getString(R.string.toast_openerror, path), Toast.LENGTH_SHORT).show();
            if (callback != null) callback.onResult(false);
            return;
        }
        // Example: "data.tsv.bak" gives "bak", so it is a backup, and the base name "data.tsv"
        // gives "tsv", which picks a tab delimiter.
        String ext = FileIo.getExtension(path);
        boolean backup = BACKUP_EXTENSION.equalsIgnoreCase(ext);
        if (backup) ext = FileIo.getExtension(FileIo.getBaseName(path));
        fileInfo = new CsvFile();
        fileInfo.encoding = info.encoding;
        fileInfo.lineFeed = FileIo.detectLineEnding(text);
        fileInfo.lastModified = info.lastModified;
        // Order of choice: a delimiter passed in (greater than '\0'), then a history delimiter
        // (below), then a tab for tsv, else a comma.
        fileInfo.delimiter = delimiter > 0 ? delimiter : "tsv".equalsIgnoreCase(ext) ? '\t' : ',';
        HistoryStore.HistoryItem history = null;
        if (backup) {
            // A backup keeps path null, so the title is untitled, Save goes to Save as, and it is
            // never stored as the last document.
            fileInfo.backupPath = info.path;
        } else {
            fileInfo.path = info.path;
            history = loadHistory(path);
            // A history delimiter replaces the extension guess only when the caller passed none.
            if (history != null && delimiter <= 0 && history.delimiter > 0) {
                fileInfo.delimiter = history.delimiter;
            }
            saveLastDocument(fileInfo);
        }
        // No history means autolink on; a stored value of 0 turns it off.
        autolink = history == null || history.autolink > 0;
        applyAutolink();
        csvView.setMode(history != null && history.titleFix ? 2 : 1);
        // Saved sizes go in as arrays, or null when there is no history or its list is empty.
        csvView.loadCsv(text, history == null ? null : parseIntList(history.rowHeight),
                history == null ? null : parseIntList(history.columnWidth), fileInfo.delimiter);
        if (!backup) {
            Toast.makeText(getActivity(), getString(R.string.toast_open, FileIo.getFileName(path),
                    fileInfo.encoding, FileIo.getLineEndingName(fileInfo.lineFeed),
                    Delimiters.getDelimiterName(getActivity(), fileInfo.delimiter)), Toast.LENGTH_SHORT).show();
            // Records the entry again after the load, which refreshes its access time and stores
            // the sizes the view now has.
            addToHistory(fileInfo);
        }
        updateTitle();
        if (callback != null) callback.onResult(true);
    }

    /**
     * A non-null directory creates the file named path in it; otherwise path is overwritten, after
     * a .bak copy of it when autobackup is on.
     */
    protected void writeFile(final String directory, final String path, final String encoding,
                             final int linefeed, final char delimiter, final SaveCallback callback) {
        // With no activity nothing is written and the callback never runs.
        final Activity activity = getActivity();
        if (activity == null) return;
        // The text is built on the UI thread before the worker starts, so later edits cannot mix
        // into this write; its line endings are converted to the chosen linefeed.
        final String text = FileIo.convertLineEndings(csvView.getCsvText(delimiter), linefeed);
        final FileIo fileIo = new FileIo(activity);
        // FileIo may call this off the UI thread, hence runOnUiThread; a null info means the write
        // failed.
        final FileIo.WriteCallback written = new FileIo.WriteCallback() {
            @Override
            public void onSaved(final FileIo.FileInfo info) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (info == null) {
                            // Passing null lets callers skip their follow-up job, so a failed
                            // autosave never finishes the activity.
                            Toast.makeText(activity, getString(R.string.snackbar_saveerror, path), Toast.LENGTH_LONG).show();
                            callback.onResult(null);
                            return;
                        }
                        clearModified();
                        // History records the settings actually written, which after Save as can
                        // differ from fileInfo.
                        CsvFile saved = new CsvFile();
                        saved.path = info.path;
                        saved.encoding = info.encoding;
                        saved.lineFeed = linefeed;
                        saved.delimiter = delimiter;
                        saved.lastModified = info.lastModified;
                        addToHistory(saved);
                        Toast.makeText(activity, getString(R.string.toast_save, FileIo.getFileName(info.path),
                                encoding, FileIo.getLineEndingName(linefeed),
                                Delimiters.getDelimiterName(activity, delimiter)), Toast.LENGTH_SHORT).show();
                        callback.onResult(info);
                    }
                });
            }
        };
        new Thread() {
            @Override
            public void run() {
                // A new file in a chosen directory gets no backup copy.
                if (directory != null) {
                    fileIo.saveTextToDocument(directory, path, text, encoding, written);
                    return;
                }
                // A copy is made only when overwriting an existing file. Its name is the file name
                // plus ".bak", e.g. "data.csv" becomes "data.csv.bak", which showLoadedText later
                // opens as a backup.
                if (new AppPreferences(activity).isAutobackup() && FileIo.fileExists(activity, path)) {
                    fileIo.copyFile(path, FileIo.getFileName(path) + "." + BACKUP_EXTENSION);
                }
                // Called after the copy, on the same worker thread.
                fileIo.saveText(path, text, encoding, written);
            }
        }.start();
    }

    /**
     * Overwrites the file at info.path with the settings held in info.
     */
    protected void saveFileInfoWithCallback(CsvFile info, SaveCallback callback) {
        // A null directory takes writeFile's overwrite branch.
        writeFile(null, info.path, info.encoding, info.lineFeed, info.delimiter, callback);
    }

    protected void updateTitle() {
        Activity activity = getActivity();
        // Also reached from listeners and asynchronous callbacks, which may arrive after the
        // fragment is detached.
        if (activity == null || !isAdded()) return;
        String title;
        if (areaSelection) {
            title = getString(R.string.area_selection);
        } else {
            // Example: path ending in "data.csv" with unsaved changes gives the title "data.csv*".
            title = fileInfo.path == null ? getString(R.string.untitle) : FileIo.getFileName(fileInfo.path);
            if (csvView.isDirty()) title += "*";
        }
        activity.setTitle(title);
    }

    /**
     * readonly is not used.
     */
    protected void openFileDialog(boolean readonly) {
        startActivityForResult(fileActivityIntent(CsvFileOpenActivity.class), REQUEST_OPEN);
    }

    public void saveAs(int afterSaveJob) {
        Intent i = fileActivityIntent(CsvFileSaveActivity.class);
        // An untitled table gets no default file name.
        if (fileInfo.path != null) i.putExtra("default_filename", FileIo.getFileName(fileInfo.path));
        i.putExtra("default_encoding", fileInfo.encoding);
        i.putExtra("default_linefeed", fileInfo.lineFeed);
        i.putExtra("default_delimiter", fileInfo.delimiter);
        // The job goes out with the intent and comes back in onActivityResult, so it survives the
        // trip through the save activity.
        i.putExtra("aftersavejob", afterSaveJob);
        startActivityForResult(i, REQUEST_SAVE_AS);
    }

    /**
     * The extras both file activities take: the listed extensions and the folder they start in.
     */
    private Intent fileActivityIntent(Class<?> activityClass) {
        Intent i = new Intent(getActivity(), activityClass);
        i.putExtra("filter_extension", new String[] { "csv", "tsv", "txt" });
        String folder = new AppPreferences(getActivity()).getDefaultFolder();
        // With no folder set the extra is left out.
        if (folder != null) i.putExtra("default_directory", folder);
        return i;
    }

    ///// helpers for CSVfragmentV2
    /**
     * Keeps the path's encoding, delimiter, row heights, column widths, autolink and title fix.
     * Untitled documents have no entry.
     */
    protected void addToHistory(CsvFile info) {
        // Detached fragments also skip, since HistoryStore needs the activity.
        if (info == null || info.path == null || getActivity() == null) return;
        HistoryStore.HistoryItem item = new HistoryStore.HistoryItem();
        item.path = info.path;
        // A null encoding is stored as an empty string, which onSelected and restoreLastFile turn
        // back into null.
        item.encode = info.encoding == null ? "" : info.encoding;
        item.delimiter = info.delimiter;
        item.accessTime = System.currentTimeMillis();
        // Sizes come from the view at this moment, so callers record history before the view's
        // data is replaced.
        item.rowHeight = joinIntList(csvView.getRowHeightList());
        item.columnWidth = joinIntList(csvView.getColumnWidthList());
        item.autolink = autolink ? 1 : 0;
        item.titleFix = csvView.getMode() == 2;
        new HistoryStore(getActivity()).save(item);
    }

    protected HistoryStore.HistoryItem loadHistory(String path) {
        return new HistoryStore(getActivity()).findByPath(path);
    }

    /**
     * The last document, reopened by restoreLastFile.
     */
    protected void saveLastDocument(CsvFile info) {
        // Reached only after a non-backup load or a successful save, so info.path is set.
        AppPreferences prefs = new AppPreferences(getActivity());
        prefs.setLastDocumentPath(info.path);
        prefs.setLastDocumentEncode(info.encoding);
        prefs.setLastDocumentDelimiter(info.delimiter);
    }

    /**
     * Example: [40, 120, 80] gives "40,120,80"; an empty list gives "".
     */
    private static String joinIntList(List<Integer> values) {
        StringBuilder sb = new StringBuilder();
        for (Integer value : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * The inverse of the list stored by addToHistory; null for no list.
     */
    protected static int[] parseIntList(String s) {
        // Example: "40,120" gives {40, 120}; an empty string gives null. A part that is not a
        // number makes Integer.parseInt throw NumberFormatException.
        if (s == null || s.isEmpty()) return null;
        String[] parts = s.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /**
     * Must run before the text is set: the mask is read when a cell holder is made.
     */
    protected void applyAutolink() {
        // Linkify.ALL links every kind of link Linkify knows; 0 links nothing.
        csvView.setAutolinkMask(autolink ? Linkify.ALL : 0);
    }

    /**
     * Writes to directory/path (or over path) and, on success, makes it the current file and runs
     * afterSaveJob.
     */
    protected void saveFileWithLinefeed(String directory, String path, final String encoding,
                                        final int linefeed, final char delimiter, final int afterSaveJob) {
        // On success fileInfo is replaced, so the written file becomes the current document.
        writeFile(directory, path, encoding, linefeed, delimiter, new SaveCallback() {
            @Override
            public void onResult(FileIo.FileInfo info) {
                // On failure the current document, the title and the follow-up job are left alone.
                if (info == null) return;
                fileInfo = new CsvFile();
                fileInfo.path = info.path;
                fileInfo.encoding = info.encoding;
                fileInfo.lineFeed = linefeed;
                fileInfo.delimiter = delimiter;
                fileInfo.lastModified = info.lastModified;
                saveLastDocument(fileInfo);
                updateTitle();
                runAfterSaveJob(afterSaveJob);
            }
        });
    }

    protected void maybeShowInterstitial() {
        // Shows nothing until an ad has loaded, and never for ad-free users.
        if (interstitial == null || isAdFree() || !interstitial.isLoaded()) return;
        interstitial.show();
        // The next save shows a new one.
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    private void runAfterSaveJob(int afterSaveJob) {
        // The job runs from an asynchronous callback, so the activity may already be gone.
        if (afterSaveJob == AFTER_SAVE_FINISH && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Save overwrites the current file; an untitled table goes to Save as.
     */
    private void save(final int afterSaveJob) {
        if (fileInfo.path == null) {
            saveAs(afterSaveJob);
            return;
        }
        // Overwrites with the document's current encoding, line ending and delimiter.
        saveFileInfoWithCallback(fileInfo, new SaveCallback() {
            @Override
            public void onResult(FileIo.FileInfo info) {
                if (info == null) return;
                // Only lastModified changes; the path and the other settings stay.
                fileInfo.lastModified = info.lastModified;
                saveLastDocument(fileInfo);
                updateTitle();
                runAfterSaveJob(afterSaveJob);
            }
        });
    }

    ///// options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_csv, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared; onOptionsItemSelected invalidates the menu
        // after each handled item so these stay current.
        menu.findItem(R.id.menu_undo).setEnabled(csvView.canUndo());
        menu.findItem(R.id.menu_redo).setEnabled(csvView.canRedo());
        menu.findItem(R.id.menu_title_fix).setChecked(csvView.getMode() == 2);
        menu.findItem(R.id.menu_autolink).setChecked(autolink);
        menu.findItem(R.id.menu_area_selection).setChecked(areaSelection);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                newFile(false);
                break;
            case R.id.menu_open:
                openFileDialog(false);
                break;
            case R.id.menu_save:
                save(AFTER_SAVE_NONE);
                break;
            case R.id.menu_save_as:
                saveAs(AFTER_SAVE_NONE);
                break;
            case R.id.menu_undo:
                csvView.undo();
                break;
            case R.id.menu_redo:
                csvView.redo();
                break;
            case R.id.menu_find:
                if (findBox == null) openFindBox(); else closeFindBox();
                break;
            case R.id.menu_history:
                HistoryDialog history = HistoryDialog.newInstance(null);
                history.setTargetFragment(this, 0);
                history.show(getFragmentManager(), HISTORY_TAG);
                break;
            case R.id.menu_size:
                showRowColumnDialog();
                break;
            case R.id.menu_title_fix:
                // Switches between modes 2 and 1; the history record keeps the choice for the next
                // load of this path.
                csvView.setMode(csvView.getMode() == 2 ? 1 : 2);
                addToHistory(fileInfo);
                break;
            case R.id.menu_autolink:
                // applyAutolink sets the mask that later cells read; the history record keeps the
                // setting.
                autolink = !autolink;
                applyAutolink();
                addToHistory(fileInfo);
                break;
            case R.id.menu_area_selection:
                setAreaSelection(!areaSelection);
                break;
            case R.id.menu_settings:
                startActivityForResult(new Intent(getActivity(), SettingActivity.class), REQUEST_SETTINGS);
                break;
            default:
                // Unknown items go to super and skip the menu invalidation.
                return super.onOptionsItemSelected(item);
        }
        getActivity().invalidateOptionsMenu();
        return true;
    }

    private void setAreaSelection(boolean on) {
        // Only the title and tap behaviour change; the current selection is kept.
        areaSelection = on;
        updateTitle();
    }

    private void openFindBox() {
        // A non-null findBox is the "open" flag used by Back, the menu and onSaveInstanceState.
        findBox = new FindBox(getActivity(), this);
        findBoxContainer.addView(findBox);
    }

    private void closeFindBox() {
        findBoxContainer.removeView(findBox);
        findBox = null;
    }

    private void showRowColumnDialog() {
        // The dialog starts with the current size; its result arrives in onRowAndColumnSet.
        RowColumnDialog dialog = RowColumnDialog.newInstance(csvView.getRowCount(), csvView.getColumnCount());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ROW_COLUMN_TAG);
    }

    /**
     * The cell editor opens over the cell once it is in view.
     */
    private void openEditor(final int row, final int column) {
        // The cell is selected first so it is highlighted while it scrolls; the editor opens only
        // in the scroll callback.
        csvView.selectCell(row, column);
        csvView.scrollCellIntoView(row, column, new Runnable() {
            @Override
            public void run() {
                Bundle extra = new Bundle();
                extra.putInt(EditFragment.ROW_KEY, row);
                extra.putInt(EditFragment.COLUMN_KEY, column);
                ((MainActivity) getActivity()).showEditor(extra);
            }
        });
    }

    ///// dialogs
    @Override
    public void onPositiveClick(String tag, Bundle data) {
        // The find dialog's positive button restarts the search, if the box is still open.
        if (FindBox.FIND_TAG.equals(tag)) {
            if (findBox != null) findBox.resetSearch();
        } else if (EXIT_TAG.equals(tag)) {
            // Yes to the exit question saves and then finishes; an untitled table goes to Save as
            // carrying the finish job.
            save(AFTER_SAVE_FINISH);
        }
    }

    @Override
    public void onNegativeClick(String tag, Bundle data) {
        // No leaves without saving.
        if (EXIT_TAG.equals(tag)) getActivity().finish();
    }

    @Override
    public void onCancelClick(String tag, Bundle data) {
    }

    @Override
    public void onRowAndColumnSet(int row, int column) {
        csvView.setDimensions(row, column);
    }

    @Override
    public void onSelected(HistoryStore.HistoryItem historyItem, String tag) {
        // A null item is a cancel.
        if (historyItem == null) return;
        // An empty stored encoding becomes null so FileIo picks one; the stored delimiter is
        // passed on as the chosen one.
        loadFile(historyItem.path, historyItem.encode.isEmpty() ? null : historyItem.encode,
                historyItem.delimiter, null);
    }

    ///// table gestures (CsvView.CsvListener)
    @Override
    public void onCellClick(int row, int column, View view) {
        // A single tap on a cell.
        if (areaSelection) {
            // In mode 3 the rectangle keeps its start corner and stretches to the tapped cell:
            // start (2,1) and a tap on (5,3) gives rows 2 to 5 and columns 1 to 3.
            CellSelection selection = csvView.getSelection();
            if (selection.getMode() == 3) {
                selection.selectRectangle(selection.getRowStart(), selection.getColStart(), row, column);
                // The selection was changed directly, not through csvView, so the view is redrawn
                // by hand.
                csvView.invalidate();
            } else {
                csvView.selectCell(row, column);
            }
        } else if (new AppPreferences(getActivity()).isEditDoubletap()) {
            csvView.selectCell(row, column);
        } else {
            openEditor(row, column);
        }
    }

    @Override
    public void onCellDoubleClick(int row, int column, View view) {
        // A double tap on a cell.
        if (!areaSelection && new AppPreferences(getActivity()).isEditDoubletap()) {
            openEditor(row, column);
        } else {
            csvView.selectCell(row, column);
        }
    }

    @Override
    public void onCellLongClick(int row, int column, View view) {
        // A long press on a cell. One left over from a double tap that opened the editor (the
        // block kept its finger lift from the cell) shows nothing.
        if (((MainActivity) getActivity()).isEditorShown()) return;
        CellSelection selection = csvView.getSelection();
        // A long press inside the current rectangle keeps it, so the popup acts on it. Example:
        // start (2,1) with spans 3 and 2 covers rows 2 to 4 and columns 1 to 2; (4,2) keeps it,
        // (5,2) selects one cell.
        if (selection.getMode() != 3 || row < selection.getRowStart() || column < selection.getColStart()
                || selection.getRowStart() + selection.getRowSpan() <= row
                || selection.getColStart() + selection.getColSpan() <= column) {
            csvView.selectCell(row, column);
        }
        // -1 in popupLine marks a cell popup.
        showPopup(R.array.popup_cell, -1, view);
    }

    @Override
    public void onClear() {
        csvView.clearSelection();
    }

    @Override
    public void onAllSelectButtonClick() {
        csvView.selectAll();
    }

    @Override
    public void onAddButtonClick(int mode) {
        // The + buttons: mode 1 is the row button.
        if (mode == 1) {
            // Appends one empty row after the last; any other mode appends a column.
            csvView.insertEmptyRows(csvView.getRowCount(), 1);
        } else {
            csvView.insertEmptyColumns(csvView.getColumnCount(), 1);
        }
    }

    @Override
    public void onAddButtonLongClick(int mode) {
        // A long press on a + button.
        showRowColumnDialog();
    }

    @Override
    public void onRowClick(int row, View header) {
        CellSelection selection = csvView.getSelection();
        // In row mode the range stretches from its start row to the tapped row.
        if (areaSelection && selection.getMode() == 1) {
            selection.selectRowRange(selection.getRowStart(), row);
            csvView.invalidate();
        } else {
            csvView.selectRow(row);
        }
    }

    @Override
    public void onRowLongClick(int row, View header) {
        // Keeps a multi-row selection that already holds the pressed row, so the popup acts on all
        // of it.
        if (!csvView.getSelection().containsRow(row)) csvView.selectRow(row);
        showPopup(R.array.popup_row, row, header);
    }

    @Override
    public void onRowResize(int row, int height) {
        csvView.setRowHeight(row, height);
    }

    @Override
    public void onColumnHeaderClick(int column, View header) {
        // A tap on a column header.
        CellSelection selection = csvView.getSelection();
        // In column mode the range stretches from its start column to the tapped one.
        if (areaSelection && selection.getMode() == 2) {
            selection.selectColumnRange(selection.getColStart(), column);
            csvView.invalidate();
        } else {
            csvView.selectColumn(column);
        }
    }

    @Override
    public void onColumnHeaderLongClick(int column, View header) {
        // A long press on a column header.
        if (!csvView.getSelection().containsColumn(column)) csvView.selectColumn(column);
        showPopup(R.array.popup_column, column, header);
    }

    @Override
    public void onColumnResize(int column, int width) {
        // The end of a column edge drag.
        csvView.setColumnWidth(column, width);
    }

    /**
     * These overloads receive events this screen does not act on.
     */
    @Override
    public void onColumnTouch(int column, View view) {
    }

    @Override
    public void onCellClick(int row, int column) {
    }

    @Override
    public void onColumnLongClick(int column, View view) {
    }

    ///// popups
    private void showPopup(int arrayId, int line, View anchor) {
        CellSelection selection = csvView.getSelection();
        popupLine = line;
        popup = new HalnaPopupMenu(getActivity(), arrayId);
        if (clipboard == null) popup.disableItem(R.string.popup_paste);
        // A table keeps at least one row and one column.
        if (selection.getMode() == 4 || selection.getRowSpan() >= csvView.getRowCount()) {
            popup.disableItem(R.string.popup_delete_row);
        }
        if (selection.getMode() == 4 || selection.getColSpan() >= csvView.getColumnCount()) {
            popup.disableItem(R.string.popup_delete_column);
        }
        popup.setItemListener(this);
        popup.showRightOf(anchor);
    }

    @Override
    public void onItemSelected(int position, HalnaPopupMenu.Item item) {
        CellSelection selection = csvView.getSelection();
        // Row mode takes the row range; every other mode takes the column range.
        boolean rows = selection.getMode() == 1;
        int start = rows ? selection.getRowStart() : selection.getColStart();
        int count = rows ? selection.getRowSpan() : selection.getColSpan();
        // In mode 4 the action uses the line the popup was raised on, one line long.
        if (selection.getMode() == 4) {
            start = popupLine;
            count = 1;
        }
        switch (item.id) {
            case R.string.popup_insert_row:
                csvView.insertEmptyRows(start, count);
                break;
            case R.string.popup_delete_row:
                csvView.removeRows(start, count);
                // The selection is cleared because it may point at lines that no longer exist.
                csvView.clearSelection();
                break;
            case R.string.popup_insert_column:
                csvView.insertEmptyColumns(start, count);
                break;
            case R.string.popup_delete_column:
                csvView.removeColumns(start, count);
                csvView.clearSelection();
                break;
            case R.string.popup_clear:
                csvView.clearSelectedCells(selection);
                break;
            case R.string.popup_copy:
                // Each copy replaces the previous clipboard with a new EditState.
                clipboard = new EditState();
                clipboard.store(selection, csvView.getSelectedData());
                break;
            case R.string.popup_paste:
                // Pastes with the clipboard's top-left cell at the selection's start.
                csvView.setTableAt(selection.getRowStart(), selection.getColStart(), clipboard.getTable());
                break;
        }
    }
}
