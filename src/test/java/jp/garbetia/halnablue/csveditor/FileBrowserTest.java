/*
 * Drives the pre-Android-10 file screens from a plain AppCompatActivity that hosts a CSVfragment:
 * a menu item starts CsvFileOpenActivity or CsvFileSaveActivity, the test builds that screen from
 * the recorded request, operates it, and hands its result back to the host with receiveResult.
 * setUp gives every test a mounted external storage with a docs folder (containing sub) as the
 * default folder and a fresh untitled table. The tests check browsing and filtering, opening a
 * backup, an unreadable encoding, the save screen's name checks and overwrite question, backups
 * before Android 10, a write failure and the removable-storage spinner.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 3, 4, 5 and 18 before Android 10: the base CSVfragment (which MainActivity hosts there) starts
 * CsvFileOpenActivity and CsvFileSaveActivity, whose results it loads and writes with plain paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private AppCompatActivity host;
    private CSVfragment table;
    private File root;
    private File docs;

    @Before
    public void setUp() {
        // Storage must read as mounted for the screens to list the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        docs = new File(root, "docs");
        new File(docs, "sub").mkdirs();
        // The open and save screens start in this folder, as the path assertions show.
        TestApp.prefs().setDefaultFolder(docs.getPath());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        table = new CSVfragment();
        // commitNow makes the fragment's view exist before newFile fills the table.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, table).commitNow();
        table.newFile(false);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(docs, name);
        // Written as plain ASCII bytes, so the screens see exactly the characters given here.
        Files.write(file.toPath(), text.getBytes("US-ASCII"));
        return file;
    }

    /** The menu item's request, started as the screen it names. */
    private <T extends BaseFileActivity> T screen(int menuItem, Class<T> type) {
        shadowOf(host).clickMenuItem(menuItem);
        // Consumes the recorded request; building the screen from that very intent gives it the
        // extras the fragment sent.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    private static String listed(BaseFileActivity screen) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < screen.fileList.getCount(); i++) {
            if (names.length() > 0) names.append(' ');
            // The list's items are File objects, so the names come from File.getName and are
            // joined with single spaces.
            names.append(((File) screen.fileList.getItemAtPosition(i)).getName());
        }
        return names.toString();
    }

    private static void click(BaseFileActivity screen, String name) {
        for (int i = 0; i < screen.fileList.getCount(); i++) {
            if (((File) screen.fileList.getItemAtPosition(i)).getName().equals(name)) {
                // Clicks every entry with that name, the same as tapping it.
                screen.fileList.performItemClick(null, i, i);
            }
        }
    }

    private static String path(BaseFileActivity screen) {
        return ((TextView) screen.findViewById(R.id.filelist_text_dir)).getText().toString();
    }

    private void returnResult(BaseFileActivity screen) {
        assertTrue(screen.isFinishing());
        // Returns the screen's result code and intent to the host against the original request,
        // which reaches the fragment as a normal activity result.
        shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the main-looper work that the button press posted.
        TestApp.idle();
    }

    @Test
    public void openScreenBrowsesFiltersAndOpensABackupAsUntitled() throws Exception {
        write("a.csv", "x;y\n");
        write("a.csv.bak", "old;y\n");
        write("p.png", "z");
        CsvFileOpenActivity open = screen(R.id.menu_open, CsvFileOpenActivity.class);
        // The screen starts in the default folder, shown with a trailing slash, and lists folders
        // before files; the .png and the .bak are hidden.
        assertEquals(docs.getPath() + "/", path(open));
        assertEquals("sub a.csv", listed(open));

        open.homeButton.performClick();
        assertEquals(root.getPath() + "/", path(open));
        click(open, "docs");
        // Only after this checkbox is ticked do backup files appear in the list.
        open.includeBackupCheckBox.performClick();
        assertEquals("sub a.csv a.csv.bak", listed(open));
        click(open, "sub");
        assertEquals(docs.getPath() + "/sub/", path(open));
        open.dirUpButton.performClick();
        assertEquals(docs.getPath() + "/", path(open));

        ((Spinner) open.findViewById(R.id.spinner_delimiter)).setSelection(2);
        click(open, "a.csv.bak");
        returnResult(open);
        // Loading finishes on another thread, so the test polls until the second cell has arrived.
        TestApp.waitUntil(() -> "y".equals(table.getCsvView().getCellText(0, 1)));
        assertEquals("old", table.getCsvView().getCellText(0, 0));
        // A backup opens under the title "Untitled" rather than its file name.
        assertEquals("Untitled", host.getTitle().toString());
        // Opening a file leaves the default folder as it was.
        assertEquals(docs.getPath(), TestApp.prefs().getDefaultFolder());
    }

    @Test
    public void aFileInAnEncodingJavaLacksIsNotOpened() throws Exception {
        // The file's text must fail to decode, so nothing is loaded.
        File hz = write("hz.csv", "a,b\n~{<:Ky2;S{#,NpJ)l6HK!#~}\n");
        CsvFileOpenActivity open = screen(R.id.menu_open, CsvFileOpenActivity.class);
        click(open, "hz.csv");
        returnResult(open);
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not open " + hz.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals("Untitled", host.getTitle().toString());
        // The untitled table made in setUp is left untouched.
        assertEquals(12, table.getCsvView().getRowCount());
    }

    @Test
    public void saveScreenMakesFoldersChecksTheNameAndAsksBeforeOverwriting() throws Exception {
        write("a.tsv", "old");
        // Two by two becomes the size of the next new table, which newFile then creates.
        TestApp.prefs().setDefaultRow(2);
        TestApp.prefs().setDefaultColumn(2);
        table.newFile(false);
        table.getCsvView().setCellText(0, 0, "v");
        CsvFileSaveActivity save = screen(R.id.menu_save_as, CsvFileSaveActivity.class);
        // With an empty name, OK leaves the screen open.
        save.okButton.performClick();
        assertFalse(save.isFinishing());
        // A name containing a slash disables OK.
        save.filenameEdit.setText("x/y");
        assertFalse(save.okButton.isEnabled());

        save.makeDirectoryButton.performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("out");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(docs, "out").isDirectory());
        // The new folder is listed among the folders, ahead of the file.
        assertEquals("out sub a.tsv", listed(save));

        save.filenameEdit.setText("a");
        ((Spinner) save.findViewById(R.id.spinner_delimiter)).setSelection(1);
        ((Spinner) save.findViewById(R.id.spinner_linefeed)).setSelection(1);
        TestApp.idle();
        save.okButton.performClick();
        // "a" with the tab delimiter names a.tsv, which already exists, so the overwrite question
        // is asked.
        assertEquals("a.tsv already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Answering no keeps the screen open so another name can be chosen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(save.isFinishing());
        save.okButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        returnResult(save);
        TestApp.waitUntil(() -> "a.tsv".equals(host.getTitle().toString()));
        // The whole 2x2 table is written, with empty cells kept as empty fields.
        assertEquals("v\t\r\n\t\r\n", TestApp.read(new File(docs, "a.tsv")));
    }

    @Test
    public void saveKeepsABackupOnlyBeforeAndroid10() throws Exception {
        File file = write("keep.csv", "old\n");
        File backup = new File(docs, "keep.csv.bak");
        table.openFileAt(false, file.getPath());
        TestApp.waitUntil(() -> "keep.csv".equals(host.getTitle().toString()));
        table.getCsvView().setCellText(0, 0, "new");
        shadowOf(host).clickMenuItem(R.id.menu_save);
        TestApp.waitUntil(() -> "keep.csv".equals(host.getTitle().toString()));
        // A save at the test's own SDK level leaves no backup.
        assertFalse(backup.exists());

        table.getCsvView().setCellText(0, 0, "newer");
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is forced down to Android 9 (P) through reflection and restored in finally
        // so it does not leak into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(host).clickMenuItem(R.id.menu_save);
            TestApp.waitUntil(() -> "keep.csv".equals(host.getTitle().toString()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The backup holds the previously saved text and the file holds the new one.
        assertEquals("new\n", TestApp.read(backup));
        assertEquals("newer\n", TestApp.read(file));
    }

    @Test
    public void aWriteThatFailsWhenTheTextIsFlushedReportsNoFile() {
        // /dev/full takes the open but fails each write: the text, still buffered, fails at close.
        FileIo.FileInfo[] saved = {new FileIo.FileInfo()};
        new FileIo(host).saveText("/dev/full", "a,b\n", "UTF-8", info -> saved[0] = info);
        assertNull(saved[0]);
    }

    @Test
    public void storageSpinnerShowsTheGrantedCardUntilThePermissionIsRevoked() throws Exception {
        // One removable volume, whose tree the user granted earlier.
        File volume = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(volume, true);
        String card = SafUtils.getRemovableStorageRoots(host).get(0);
        Robolectric.setupContentProvider(AppLauncher.DocumentProvider.class, AppLauncher.AUTHORITY);
        // A tree URI whose root document is the card's path, served by AppLauncher's provider.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AppLauncher.AUTHORITY, card);
        ContentResolver resolver = host.getContentResolver();
        // The persisted grant stands for access the user gave in an earlier session.
        resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        CsvFileOpenActivity open = screen(R.id.menu_open, CsvFileOpenActivity.class);
        Spinner storages = open.findViewById(R.id.spinner_storages);
        // Two entries: internal storage and the granted card.
        assertEquals(2, storages.getCount());
        RoboMenu menu = new RoboMenu(open);
        open.onCreateOptionsMenu(menu);
        open.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.revoke_permission).isVisible());
        // Revoke is offered but stays disabled while internal storage is selected.
        assertFalse(menu.findItem(R.id.revoke_permission).isEnabled());

        storages.setSelection(1);
        TestApp.idle();
        assertEquals(open.getString(R.string.file_storage_sdcard), storages.getSelectedItem());
        // Choosing the card makes its tree root the current document.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, card), open.currentDocument.getUri());
        open.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.revoke_permission).isEnabled());

        shadowOf(open).clickMenuItem(R.id.revoke_permission);
        TestApp.idle();
        // Revoking drops the persisted grant and falls back to internal storage at the default
        // folder.
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        assertEquals(open.getString(R.string.file_storage_internal), storages.getSelectedItem());
        assertEquals(docs.getPath() + "/", path(open));
    }
}
