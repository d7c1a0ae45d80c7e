/*
 * Reads and writes CSV text through Storage Access Framework document URIs rather than plain file
 * paths, on top of the shared editing behaviour of CSVfragment. A save-as runs from saveAs(int) to
 * a FileSaveDialogFragment. onSave(String, int, char, int) then keeps the chosen encoding, line
 * ending, delimiter and after-save job in pendingSave and opens the create-document picker.
 * onActivityResult(int, int, Intent) takes the returned URI and starts the write. pendingSave is
 * the state shared across these steps, and it is kept in the instance-state Bundle across
 * recreation. Loading and writing each run on a new thread and return through runOnUiThread before
 * fileInfo, csvView, history, the title or any toast is touched.
 */
package jp.garbetia.halnablue.csveditor.v2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import jp.garbetia.halnablue.csveditor.CSVfragment;
import jp.garbetia.halnablue.csveditor.BooleanCallbacks;
import jp.garbetia.halnablue.csveditor.SafUtils;
import jp.garbetia.halnablue.csveditor.CsvFile;
import jp.garbetia.halnablue.csveditor.Delimiters;
import jp.garbetia.halnablue.csveditor.FileIo;
import jp.garbetia.halnablue.csveditor.HistoryStore;
import jp.garbetia.halnablue.csveditor.R;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;

/**
 * ドキュメントURIでファイルを読み書きする{@link CSVfragment}。
 */
public class CSVfragmentV2 extends CSVfragment implements FileSaveDialogFragment.SaveCallback {
    /** ファイル保存に必要な情報 */
    private SaveArguments pendingSave;
    /** {@code Bundle}の保存引数名 */
    private final String saveArgumentsKey = "save_arguments";

    /**
     * Builds a suggested file name and opens the create-document picker. pendingSave must already
     * be set by onSave(). Request code 2 is matched in onActivityResult(int, int, Intent).
     */
    private void openCreateDocument() {
        if (pendingSave == null) return;

        // When the fragment is detached, no picker opens and pendingSave stays set until the next
        // onSave replaces it.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("*/*");
        String baseName = null;
        // The suggested name comes from the current document's display name when there is a path.
        // Otherwise it comes from the first cell of the first row, cut to its first 10 characters;
        // for example, a first cell "Inventory2024list" gives "Inventory2".
        if (fileInfo.path != null) {
            baseName = FileUtils.getFileName(activity, fileInfo.path);
        } else if (csvView.getRowCount() > 0) {
            baseName = HalnaUtils.normalizeWhitespace(csvView.getCellText(0, 0));
            if (baseName.length() > 0 && 10 < baseName.length()) {
                baseName = baseName.substring(0, 10);
            }
        }
        // The extension follows the chosen delimiter: ',' gives csv, tab gives tsv, and any other,
        // such as ';', keeps txt. With no path, no rows and a comma delimiter, the title is built
        // from "Untitled" plus ".csv".
        String ext = "txt";
        switch (pendingSave.delimiter) {
            case ',':
                ext = "csv";
                break;
            case '\t':
                ext = "tsv";
                break;
        }
        intent.putExtra(Intent.EXTRA_TITLE, FileIo.getBaseName((baseName == null) ? "Untitled" : baseName) + "." + ext);
        startActivityForResult(intent, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds nothing to the superclass view and only delegates.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the create-document picker is handled here; every other request code is passed on
        // unchanged to CSVfragment.
        if (requestCode == 2) {
            // ACTION_CREATE_DOCUMENTの戻り値を処理する。
            if (resultCode == Activity.RESULT_OK) {
                FragmentActivity activity = getActivity();
                // The result is dropped if getActivity() is null, no data came back or pendingSave was lost.
                // When the picker is cancelled, pendingSave is not cleared; the next onSave()
                // replaces it.
                if (activity != null && resultData != null && pendingSave != null) {
                    Uri uri = resultData.getData();
                    // The URI permission is persisted through SafUtils, with the activity as
                    // context, before the write to that URI starts.
                    SafUtils.persistUriPermission(activity, uri);

                    // ファイルに保存する。
                    saveFileWithLinefeed(null,
                            uri.toString(),
                            pendingSave.encoding,
                            pendingSave.lineFeed,
                            pendingSave.delimiter,
                            pendingSave.afterSaveJob);
                    // This is cleared once the write is started, so onSaveInstanceState(Bundle) no longer stores it.
                    pendingSave = null;

                    // Runs right after saveFileWithLinefeed returns, and only on the path where
                    // the picker returned a usable URI.
                    maybeShowInterstitial();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker result can arrive after the fragment is recreated, so the pending save
        // arguments stored in onSaveInstanceState(Bundle) are restored here.
        if (savedInstanceState != null) {
            // 保存待ちの引数を復元する。
            pendingSave = (SaveArguments)savedInstanceState.getSerializable(saveArgumentsKey);
        }
    }

    @Override
    public void onSave(String encoding, int linefeed, char delimiter, int afterSaveJob) {
        // Each call replaces any earlier pending arguments, so only the most recent dialog choice
        // is used when the picker returns.
        pendingSave = new SaveArguments(encoding, linefeed, delimiter, afterSaveJob);
        openCreateDocument();
    }

    @Override
    protected void loadFile(final String path, final String encoding, final char delimiter, final BooleanCallbacks.BooleanCallback callback) {
        // Without an attached activity, nothing is loaded and the callback is never called.
        final Activity activity = getActivity();
        if (activity == null) return;

        // 履歴に追加する。
        addToHistory(fileInfo);

        // ファイルから読み込む。
        new Thread() {
            @Override
            public void run() {
                // FileIo reports through onLoaded, and the result is moved to the UI thread before
                // fileInfo or csvView is changed.
                new FileIo(activity).loadText(path, encoding, new FileIo.ReadCallback() {
                    @Override
                    public void onLoaded(final String text, final FileIo.FileInfo info) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null text is treated as a read failure and goes to the error
                                // branch below.
                                if (text != null) {
                                    // バックアップの読み込みかチェックする。
                                    String ext = FileIo.getExtension(path);
                                    // A path whose extension matches BACKUP_EXTENSION, compared
                                    // ignoring case, is opened as a copy with no path. The source
                                    // is kept only as backupPath, so updateTitle shows the
                                    // untitled string.
                                    if (BACKUP_EXTENSION.equalsIgnoreCase(ext)) {
                                        // For a backup, the tab guess uses the extension the
                                        // display name has before ".bak", not that of the path.
                                        String fileExt = FileIo.getExtension(FileIo.getBaseName(FileUtils.getFileName(activity, path)));
                                        // バックアップである。
                                        fileInfo = new CsvFile();
                                        fileInfo.encoding = info.encoding;
                                        fileInfo.lineFeed = FileIo.detectLineEnding(text);
                                        fileInfo.lastModified = info.lastModified;
                                        fileInfo.backupPath = info.path;
                                        fileInfo.path = null;
                                        // Delimiter precedence for a backup: an explicit delimiter
                                        // above 0 wins, then a tsv name before the backup
                                        // extension gives tab, else the value of a new CsvFile
                                        // stays. For example, "orders.tsv.bak" opened with
                                        // delimiter 0 gives tab.
                                        if (delimiter > 0) {
                                            fileInfo.delimiter = delimiter;
                                        } else if ("tsv".equalsIgnoreCase(fileExt)) {
                                            fileInfo.delimiter = '\t';
                                        }

                                        // 解析する。
                                        csvView.setMode(1);
                                        // Backups load in mode 1 without stored row heights or
                                        // column widths, and after loading they are neither looked
                                        // up in history nor added to it.
                                        csvView.loadCsv(text, null, null, fileInfo.delimiter);
                                    } else {
                                        // CSVファイルである。
                                        // ファイル情報を設定する。
                                        fileInfo = new CsvFile();
                                        fileInfo.encoding = info.encoding;
                                        fileInfo.path = info.path;
                                        fileInfo.lineFeed = FileIo.detectLineEnding(text);
                                        fileInfo.lastModified = info.lastModified;
                                        // Delimiter precedence for a regular file: an explicit
                                        // delimiter above 0, then a nonzero delimiter stored in
                                        // history, then tab for a tsv extension. For example,
                                        // "report.tsv" opened with delimiter 0 and a history entry
                                        // holding ',' ends with ','; with no history entry it ends
                                        // with tab.
                                        if (delimiter > 0) {
                                            fileInfo.delimiter = delimiter;
                                        } else if ("tsv".equalsIgnoreCase(ext)) {
                                            fileInfo.delimiter = '\t';
                                        }

                                        // 履歴を復旧する。
                                        HistoryStore.HistoryItem restoreHistory = loadHistory(path);
                                        // ファイル情報を保存する。
                                        saveLastDocument(fileInfo);

                                        // With a history entry, the stored autolink flag, row
                                        // heights, column widths and title-fix choice are
                                        // restored; titleFix selects mode 2, otherwise mode 1.
                                        if (restoreHistory != null) {
                                            // 区切り文字
                                            if (delimiter > 0) {
                                                fileInfo.delimiter = delimiter;
                                            } else if (restoreHistory.delimiter > 0) {
                                                fileInfo.delimiter = restoreHistory.delimiter;
                                            }
                                            // autolink
                                            autolink = (restoreHistory.autolink > 0);
                                            // applyAutolink() follows each assignment so that the
                                            // new value takes effect; here any stored value above
                                            // 0 turns autolink on.
                                            applyAutolink();
                                            // Stored sizes are parsed from their text form by
                                            // parseIntList and passed with the text to loadCsv.
                                            int[] rows = parseIntList(restoreHistory.rowHeight);
                                            int[] columns = parseIntList(restoreHistory.columnWidth);

                                            // 解析する。
                                            csvView.setMode(
                                                    restoreHistory.titleFix ? 2 : 1
                                            );
                                            csvView.loadCsv(text, rows, columns, fileInfo.delimiter);
                                        } else {
                                            // 区切り文字
                                            autolink = true;
                                            // Without a history entry, autolink defaults to on,
                                            // and the view is loaded in mode 1 with no stored
                                            // sizes.
                                            applyAutolink();
                                            if (delimiter > 0) {
                                                fileInfo.delimiter = delimiter;
                                            } else if ("tsv".equalsIgnoreCase(ext)) {
                                                fileInfo.delimiter = '\t';
                                            }

                                            // 解析する。
                                            csvView.setMode(1);
                                            csvView.loadCsv(text, null, null, fileInfo.delimiter);
                                        }
                                        // A delimiter of 0 is named as a comma in the toast only;
                                        // fileInfo.delimiter itself is not changed.
                                        char toastDelimiter = fileInfo.delimiter;
                                        if (toastDelimiter == 0)
                                            toastDelimiter = ',';
                                        String delimiterName = Delimiters.getDelimiterName(getActivity(), toastDelimiter);
                                        String toast = getString(R.string.toast_open);
                                        String lineending = FileIo.getLineEndingName(fileInfo.lineFeed);
                                        toast = String.format(toast,
                                                FileUtils.getFileName(activity, fileInfo.path),
                                                fileInfo.encoding, lineending, delimiterName);
                                        // getActivity() is read again after the background load and
                                        // null-checked before the toast is shown.
                                        Activity parent = getActivity();
                                        if (parent != null) {
                                            Toast.makeText(parent.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                                        }
                                        // 履歴に保存
                                        addToHistory(fileInfo);
                                    }
                                    // Both the backup branch and the regular branch update the
                                    // title before they report success.
                                    updateTitle();
                                    // The callback is optional. It gets true only after the view is
                                    // filled, and false when the text could not be read.
                                    if (callback != null) callback.onResult(true);
                                } else {
                                    Activity parent = getActivity();
                                    if (parent != null) {
                                        // The error toast names the requested path as given, not a
                                        // display name.
                                        String toast = String.format(getString(R.string.toast_openerror), path);
                                        Toast.makeText(parent.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                                    }
                                    if (callback != null) callback.onResult(false);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    protected void writeFile(String directory, final String path, final String encoding, final int linefeed, final char delimiter, final CSVfragment.SaveCallback callback) {
        // Without an attached activity, writeFile returns early and the callback is not invoked.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 改行コードを変更する。
        final String newText = FileIo.convertLineEndings(csvView.getCsvText(delimiter), linefeed);
        // The text is built with the requested delimiter, converted to the requested line ending
        // and encoded on the calling thread. An encoding name Java does not support ends the save
        // with a null result before any thread starts.
        final byte[] bytes;
        try {
            bytes = newText.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (callback != null) callback.onResult(null);
            return;
        }

        // ファイルへ書き込む。
        new Thread() {
            @Override
            public void run() {
                // path is expected to be a document URI string, such as the one produced by
                // uri.toString() in onActivityResult(int, int, Intent).
                DocumentFile df = DocumentFile.fromSingleUri(activity, Uri.parse(path));
                // SafUtils.writeFile returns the written DocumentFile, or null when the write
                // fails. On success its URI is read back as the new path instead of reusing the
                // path argument.
                final DocumentFile newDf = SafUtils.writeFile(activity, df, bytes);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newDf != null) {
                            // result carries the document URI, the encoding and the modification
                            // time back to the caller through callback.onResult.
                            FileIo.FileInfo result = new FileIo.FileInfo();
                            result.path = newDf.getUri().toString();
                            result.encoding = encoding;
                            result.lastModified = newDf.lastModified();

                            // The modified state is cleared only when newDf is non-null; a failed
                            // write leaves it as it was.
                            clearModified();

                            // 保存したファイルの情報を履歴に追加する。
                            CsvFile histForSave = new CsvFile();
                            // The history entry records the line ending and delimiter passed to
                            // this call, not the ones held in fileInfo.
                            histForSave.path = result.path;
                            histForSave.lastModified = result.lastModified;
                            histForSave.lineFeed = linefeed;
                            histForSave.encoding = result.encoding;
                            histForSave.delimiter = delimiter;
                            addToHistory(histForSave);

                            // 保存完了トーストを表示する。
                            char newDelimiter = histForSave.delimiter;
                            // As in loadFile, a delimiter of 0 is named as a comma in the toast.
                            if (newDelimiter == 0)
                                newDelimiter = ',';
                            String delimiterName = Delimiters.getDelimiterName(activity, newDelimiter);
                            String filename = FileUtils.getFileName(activity, histForSave.path);
                            String lineending = FileIo.getLineEndingName(histForSave.lineFeed);
                            String encoding = histForSave.encoding;
                            String toast = String.format(activity.getString(R.string.toast_save), filename, encoding, lineending, delimiterName);
                            Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();

                            callback.onResult(result);
                        } else {
                            // The activity is used, not getActivity(): the fragment may have been
                            // detached during the write.
                            String text = String.format(activity.getString(R.string.snackbar_saveerror), path);
                            // The error snackbar is attached to the activity's content view and
                            // stays until OK is pressed. If that view is missing, only the
                            // callback runs.
                            View view = activity.findViewById(android.R.id.content);
                            if (view != null) {
                                Snackbar bar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
                                bar.setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        bar.dismiss();
                                    }
                                });
                                bar.show();
                            }
                            callback.onResult(null);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void saveFileInfoWithCallback(CsvFile info, CSVfragment.SaveCallback callback) {
       // Writes back to the document already described by info, using its stored encoding, line
       // ending and delimiter, without opening the picker.
       writeFile(null, info.path, info.encoding, info.lineFeed, info.delimiter, callback);
    }

    @Override
    protected void updateTitle() {
        FragmentActivity activity = getActivity();
        // Does nothing when getActivity() is null or isAdded() is false.
        if ((activity == null) || (!isAdded())) return;

        String title;
        // Area-selection mode takes the place of the file name. Otherwise the display name, or the
        // untitled string when there is no path, gets a trailing "*" while csvView is dirty; for
        // example, "data.csv" becomes "data.csv*".
        if (areaSelection) {
            title = getString(R.string.area_selection);
        } else {
            if (fileInfo == null || fileInfo.path == null) {
                title = getString(R.string.untitle);
            } else {
                title = FileUtils.getFileName(activity, fileInfo.path);
            }
            if (csvView.isDirty()) {
                // 変更有り
                title += "*";
            }
        }
        getActivity().setTitle(title);
    }

    @Override
    protected void openFileDialog(boolean readonly) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // readonly is not used. REQUEST_OPEN is not handled in this class and goes to the
            // superclass.
            Intent i = new Intent(activity, CsvFileOpenActivityV2.class);
            startActivityForResult(i, REQUEST_OPEN);
        }
    }

    @Override
    public void saveAs(int afterSaveJob) {
        if (getActivity() == null) return;

        // The Intent is never started; it only carries default values into
        // FileSaveDialogFragment.newInstance. The encoding extra is left out when
        // fileInfo.encoding is null, while the line feed, delimiter and after-save job are always
        // set.
        Intent i = new Intent();
        if (fileInfo.encoding != null)
            i.putExtra("default_encoding", fileInfo.encoding);
        i.putExtra("default_linefeed", fileInfo.lineFeed);
        i.putExtra("default_delimiter", fileInfo.delimiter);
        i.putExtra("aftersavejob", afterSaveJob);

        FileSaveDialogFragment fdf = FileSaveDialogFragment.newInstance(i);
        // The dialog targets this fragment, which implements FileSaveDialogFragment.SaveCallback;
        // its onSave(String, int, char, int) here records the choice and opens the picker.
        fdf.setTargetFragment(this, 0);
        fdf.show(getFragmentManager(), null);
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 親クラスを呼び出す。
        super.onSaveInstanceState(outState);

        // Stored only while a save waits for the picker; onCreate(Bundle) reads it back under the same
        // key.
        if (pendingSave != null) {
            outState.putSerializable(saveArgumentsKey, pendingSave);
        }
    }

    /**
     * ファイルへの保存に必要な情報を保持する。
     */
    static class SaveArguments implements Serializable {
        /** 文字エンコーディング */
        String encoding;
        /** 改行コード */
        int lineFeed;
        /** 区切り文字 */
        char delimiter;
        /** 保存後の遷移 */
        int afterSaveJob;

        /**
         * Holds onSave's four arguments unchanged; because the class is Serializable, pendingSave
         * can be stored in the instance-state Bundle.
         */
        public SaveArguments(String encoding, int lineFeed, char delimiter, int afterSaveJob) {
            this.encoding = encoding;
            this.lineFeed = lineFeed;
            this.delimiter = delimiter;
            this.afterSaveJob = afterSaveJob;
        }
    }
}
