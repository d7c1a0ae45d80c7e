/*
 * Drives the open, save and save-as flows of MainActivity under Robolectric. Menu clicks start the
 * chooser activity or the save dialog, the system pickers are answered with URIs of files made by
 * TestApp, and each result is routed back with receiveResult. Tests then check the table cells,
 * title, toasts, stored history and the exact bytes on disk. Loading and saving finish
 * asynchronously, so each step waits for a visible effect such as the title before asserting.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.garbetia.halnablue.csveditor.v2.CsvFileOpenActivityV2;
import jp.garbetia.halnablue.csveditor.v2.FileSaveDialogFragment;

/**
 * Jobs 3, 4 and 5 on Android 10+ (the app's path at SDK 35): Open through CsvFileOpenActivityV2 and the
 * document picker, Save, Save as through FileSaveDialogFragment and the create-document picker. The
 * pickers are answered as the system would, with documents served by AppLauncher's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSaveTest {
    /**
     * Three CRLF-terminated lines, each with two semicolon-separated fields; the second fields
     * hold 120 and 80, which the tests look for once the delimiter splits them.
     */
    private static final String GOODS = "\u5546\u54c1;\u4fa1\u683c\r\n\u308a\u3093\u3054;120\r\n\u307f\u304b\u3093;80\r\n";

    /**
     * Shortcut to the table view inside MainActivity's CSV fragment, used for reading and editing
     * cells.
     */
    private static CsvView table(MainActivity main) {
        return main.getCsvFragment().getCsvView();
    }

    /**
     * Scans every adapter item and selects the one equal to item; if none matches the selection is
     * left as it was, and with duplicates the last match wins.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(item)) spinner.setSelection(i);
        }
    }

    /** Menu Open: the chooser starts the document picker, which is answered with file. */
    private static CsvFileOpenActivityV2 chooser(MainActivity main, File file) {
        // MainActivity starts the chooser for a result, so the request is taken from the recorded
        // started activities rather than launched by Robolectric.
        shadowOf(main).clickMenuItem(R.id.menu_open);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CsvFileOpenActivityV2.class.getName(), request.getComponent().getClassName());
        // Building the chooser with the same request intent matters: confirm later reads it back
        // from getIntent to route the result to MainActivity.
        CsvFileOpenActivityV2 chooser = Robolectric.buildActivity(CsvFileOpenActivityV2.class, request).setup().get();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the chooser's open-document picker as the system would, with a URI served for
        // the test file.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestApp.uri(file)));
        return chooser;
    }

    /** OK in the chooser; its result goes back to the table screen. */
    private static void confirm(MainActivity main, CsvFileOpenActivityV2 chooser) {
        chooser.findViewById(R.id.q_button_ok).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's own intent is the request MainActivity started, so receiveResult delivers
        // the chooser's result code and data to MainActivity's pending request.
        Intent request = chooser.getIntent();
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private static FileSaveDialogFragment saveDialog(MainActivity main) {
        // Idles first so a dialog fragment committed by the last menu click is attached; returns
        // null when no save dialog is showing.
        TestApp.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileSaveDialogFragment) return (FileSaveDialogFragment) fragment;
        }
        return null;
    }

    /** OK in the save dialog with the given choices; returns the create-document request. */
    private static Intent saveAs(MainActivity main, String encoding, int linefeed, int delimiter) {
        AlertDialog dialog = (AlertDialog) saveDialog(main).getDialog();
        // A null encoding leaves the spinner on whatever the dialog preset; linefeed and delimiter
        // are spinner positions, not characters.
        if (encoding != null) select((Spinner) dialog.findViewById(R.id.spinner_encoding), encoding);
        ((Spinner) dialog.findViewById(R.id.spinner_linefeed)).setSelection(linefeed);
        ((Spinner) dialog.findViewById(R.id.spinner_delimiter)).setSelection(delimiter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click's work run, so the create-document launch is recorded
        // before it is read.
        TestApp.idle();
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        return create;
    }

    /** The picker creates the (empty) document named by the user and hands back its URI. */
    private static File answerCreate(MainActivity main, Intent create, String name) throws Exception {
        // The created file starts empty in UTF-8, so every byte read back later comes from the
        // app's own write.
        File created = TestApp.file(name, "", "UTF-8");
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(TestApp.uri(created)));
        return created;
    }

    @Test
    public void openDetectsTheEncodingPreviewsAndLoadsWithTheChosenDelimiter() throws Exception {
        File file = TestApp.file("goods.csv", GOODS, "Shift_JIS");
        final MainActivity main = TestApp.start(null).get();
        CsvFileOpenActivityV2 chooser = chooser(main, file);
        final RecyclerView preview = chooser.findViewById(R.id.recyclerView);
        // Before a delimiter is chosen the preview holds 3 items, one per line, so the starting
        // delimiter does not split these lines.
        TestApp.waitUntil(() -> preview.getAdapter() != null && preview.getAdapter().getItemCount() == 3);
        assertEquals("SHIFT_JIS", ((TextView) chooser.findViewById(R.id.text_view_encoding)).getText().toString());

        ((Spinner) chooser.findViewById(R.id.spinner_delimiter)).setSelection(2);
        // Position 2 is the semicolon, as the later toast shows: 3 lines times 2 fields gives 6
        // preview items.
        TestApp.waitUntil(() -> preview.getAdapter().getItemCount() == 6);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < preview.getChildCount(); i++) {
            shown.append(((TextView) preview.getChildAt(i)).getText()).append('|');
        }
        // Children are joined with '|' so "|120|" only matches a whole cell, proving the price was
        // split out.
        assertTrue(shown.toString(), shown.toString().contains("|120|"));
        // Each preview replaces the divider of the one before.
        assertEquals(1, preview.getItemDecorationCount());
        confirm(main, chooser);
        // Loading is asynchronous; the title changing to the file name marks the table as filled.
        TestApp.waitUntil(() -> "goods.csv".equals(main.getTitle().toString()));
        assertEquals("\u308a\u3093\u3054", table(main).getCellText(1, 0));
        assertEquals("80", table(main).getCellText(2, 1));
        assertEquals("Opened goods.csv\nEncoding: SHIFT_JIS, line ending: CRLF, delimiter: Semicolon",
                ShadowToast.getTextOfLatestToast());
        // The document URI string keys both the last-document preference and the history entry,
        // which records the semicolon chosen in the chooser.
        String uri = TestApp.uri(file).toString();
        assertEquals(uri, TestApp.prefs().getLastDocumentPath());
        assertEquals(';', new HistoryStore(main).findByPath(uri).delimiter);
    }

    @Test
    public void aFileInAnEncodingJavaLacksPreviewsEmptyUntilAnotherIsChosen() throws Exception {
        // Text detected as HZ-GB-2312, per the next assertion; the preview shows nothing until an
        // encoding Java can decode is picked.
        File file = TestApp.file("hz.csv", "a,b\n~{<:Ky2;S{#,NpJ)l6HK!#~}\n", "US-ASCII");
        final MainActivity main = TestApp.start(null).get();
        CsvFileOpenActivityV2 chooser = chooser(main, file);
        final TextView encoding = chooser.findViewById(R.id.text_view_encoding);
        final RecyclerView preview = chooser.findViewById(R.id.recyclerView);
        TestApp.waitUntil(() -> encoding.getText().length() > 0);
        assertEquals("HZ-GB-2312", encoding.getText().toString());
        assertEquals(0, preview.getAdapter().getItemCount());

        select((Spinner) chooser.findViewById(R.id.spinner_encoding), "UTF-8");
        // Read as UTF-8 the two lines each contain one comma, so 2 lines times 2 fields gives 4
        // items.
        TestApp.waitUntil(() -> preview.getAdapter().getItemCount() == 4);
        assertEquals("UTF-8", encoding.getText().toString());
    }

    @Test
    public void aChosenEncodingWinsAndHistoryRestoresSizesAndDelimiter() throws Exception {
        File file = TestApp.file("prices.csv", "caf\u00e9;cr\u00e8me\r\n1;2\r\n", "windows-1252");
        ActivityController<MainActivity> controller = TestApp.start(null);
        final MainActivity main = controller.get();
        CsvFileOpenActivityV2 chooser = chooser(main, file);
        // Picking windows-1252 explicitly overrides whatever detection chose, and delimiter
        // position 2 sets the semicolon.
        select((Spinner) chooser.findViewById(R.id.spinner_encoding), "windows-1252");
        ((Spinner) chooser.findViewById(R.id.spinner_delimiter)).setSelection(2);
        confirm(main, chooser);
        TestApp.waitUntil(() -> "prices.csv".equals(main.getTitle().toString()));
        assertEquals("cr\u00e8me", table(main).getCellText(0, 1));

        // Resizing row 1 and column 0 gives the history sizes to restore; the inequality proves
        // the row resize took effect.
        main.getCsvFragment().onRowResize(1, 150);
        main.getCsvFragment().onColumnResize(0, 300);
        List<Integer> heights = table(main).getRowHeightList();
        List<Integer> widths = table(main).getColumnWidthList();
        assertNotEquals(heights.get(0), heights.get(1));
        // A new document clears the table, so the later cell and size checks can only pass by
        // reloading from the file and the history.
        shadowOf(main).clickMenuItem(R.id.menu_new);

        // Opened again with no delimiter given: the history's applies.
        controller.newIntent(TestApp.view(file));
        // Cell (1, 1) holding "2" shows the semicolon from the history was applied even though
        // this open intent gives no delimiter.
        TestApp.waitUntil(() -> "prices.csv".equals(main.getTitle().toString()));
        assertEquals("2", table(main).getCellText(1, 1));
        assertEquals(heights, table(main).getRowHeightList());
        assertEquals(widths, table(main).getColumnWidthList());
    }

    @Test
    public void aBackupOpensUntitledAndSaveAsksForANewPlace() throws Exception {
        // A file named as a backup opens with its content but no document identity: the title
        // stays Untitled, and nothing is written to history or the last-document path.
        File backup = TestApp.file("goods.csv.bak", "x,y\n", "UTF-8");
        final MainActivity main = TestApp.start(null).get();
        confirm(main, chooser(main, backup));
        TestApp.waitUntil(() -> "y".equals(table(main).getCellText(0, 1)));
        assertEquals("Untitled", main.getTitle().toString());
        assertNull(new HistoryStore(main).findByPath(TestApp.uri(backup).toString()));
        assertEquals("", TestApp.prefs().getLastDocumentPath());

        // With no place to save to, Save opens the save dialog instead of overwriting the backup,
        // whose bytes stay as they were.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertNotNull(saveDialog(main));
        assertEquals("x,y\n", TestApp.read(backup));
    }

    @Test
    public void saveOverwritesWithTheFilesEncodingLineEndingAndDelimiter() throws Exception {
        File file = TestApp.file("goods.tsv", GOODS.replace(';', '\t'), "Shift_JIS");
        final MainActivity main = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> "goods.tsv".equals(main.getTitle().toString()));
        // Editing marks the document dirty, which the title shows with a trailing '*'.
        table(main).setCellText(2, 0, "\u67ff");
        assertEquals("goods.tsv*", main.getTitle().toString());

        // The file gets shorter: nothing of the old text may stay behind the new one.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        TestApp.waitUntil(() -> "goods.tsv".equals(main.getTitle().toString()));
        // The edited cell shrinks from three characters to one, so comparing every byte catches
        // any old text left after the new end.
        assertArrayEquals(GOODS.replace(';', '\t').replace("\u307f\u304b\u3093", "\u67ff").getBytes("Shift_JIS"),
                Files.readAllBytes(file.toPath()));
        assertEquals("Saved goods.tsv\nEncoding: SHIFT_JIS, line ending: CRLF, delimiter: Tab",
                ShadowToast.getTextOfLatestToast());

        // Save as starts from the file's settings.
        shadowOf(main).clickMenuItem(R.id.menu_save_as);
        AlertDialog dialog = (AlertDialog) saveDialog(main).getDialog();
        assertEquals("Shift_JIS", ((Spinner) dialog.findViewById(R.id.spinner_encoding)).getSelectedItem());
        // Position 1 of the line-ending and delimiter spinners is CRLF and Tab here, the settings
        // the file was opened with.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner_linefeed)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner_delimiter)).getSelectedItemPosition());
    }

    /** Saves a document deleted since it opened, optionally closing the table while it is written. */
    private static MainActivity saveLostDocument(File file, boolean closeTable) throws Exception {
        final MainActivity main = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> file.getName().equals(main.getTitle().toString()));
        // The document is deleted after loading, so the save that follows must fail on write.
        assertTrue(file.delete());
        table(main).setCellText(0, 0, "c");

        shadowOf(main).clickMenuItem(R.id.menu_save);
        // commitNow removes the table fragment right after Save starts, so the failure must still
        // be reported once the fragment is gone.
        if (closeTable) main.getSupportFragmentManager().beginTransaction().remove(main.getCsvFragment()).commitNow();
        TestApp.waitUntil(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView message = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Could not save " + TestApp.uri(file), message.getText().toString());
        return main;
    }

    @Test
    public void saveReportsADocumentThatIsGoneAndKeepsTheChanges() throws Exception {
        MainActivity main = saveLostDocument(TestApp.file("gone.csv", "a,b\n", "UTF-8"), false);
        // A failed save leaves the edits unsaved, so the table stays dirty.
        assertTrue(table(main).isDirty());
    }

    @Test
    public void aFailedSaveIsReportedAlsoWhenTheTableWasClosedMeanwhile() throws Exception {
        saveLostDocument(TestApp.file("closed.csv", "a,b\n", "UTF-8"), true);
    }

    @Test
    public void saveAsWritesANewDocumentWithTheChosenSettings() throws Exception {
        // A 2 by 2 default grid keeps the expected output small: each row is written as two
        // fields.
        TestApp.prefs().setDefaultRow(2);
        TestApp.prefs().setDefaultColumn(2);
        final MainActivity main = TestApp.start(null).get();
        table(main).setCellText(0, 0, "a/b report 2023");
        table(main).setCellText(1, 1, "\u00e9");

        shadowOf(main).clickMenuItem(R.id.menu_save_as);
        Intent create = saveAs(main, "UTF-16LE", 1, 1);
        // The suggested name comes from the first cell: '/' becomes a space, the trailing " 2023"
        // is dropped, and ".tsv" follows the Tab delimiter chosen at position 1.
        assertEquals("a b report.tsv", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = answerCreate(main, create, "report.tsv");
        TestApp.waitUntil(() -> "report.tsv".equals(main.getTitle().toString()));
        // Empty cells still produce fields, so row 0 ends with a bare tab and row 1 starts with
        // one, each row closed by CRLF.
        assertEquals("a/b report 2023\t\r\n\t\u00e9\r\n", new String(Files.readAllBytes(saved.toPath()), "UTF-16LE"));
        assertEquals("Saved report.tsv\nEncoding: UTF-16LE, line ending: CRLF, delimiter: Tab",
                ShadowToast.getTextOfLatestToast());
        assertEquals(TestApp.uri(saved).toString(), TestApp.prefs().getLastDocumentPath());
    }

    @Test
    public void savingBeforeLeavingFinishesOnceTheFileIsWritten() throws Exception {
        final MainActivity main = TestApp.start(null).get();
        table(main).setCellText(0, 0, "keep");
        // Leaving with unsaved edits shows the dialog tagged "exit"; its positive button saves
        // before leaving.
        main.onBackPressed();
        TestApp.idle();
        DialogFragment question = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("exit");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Default choices at positions 0 write commas and LF, and the activity must not finish
        // while the create-document picker is still open.
        Intent create = saveAs(main, null, 0, 0);
        assertFalse(main.isFinishing());
        File saved = answerCreate(main, create, "keep.csv");
        TestApp.waitUntil(main::isFinishing);
        // The default grid here is six columns wide, so the first row is "keep" followed by five
        // empty comma-separated fields.
        assertTrue(TestApp.read(saved).startsWith("keep,,,,,\n"));
    }
}
