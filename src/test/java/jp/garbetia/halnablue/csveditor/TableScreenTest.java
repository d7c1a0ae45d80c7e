/*
 * Robolectric tests of the table screen from start to finish: starting empty or with the last
 * document, opening files handed over by VIEW or EDIT intents, title-fix and autolink settings
 * kept per file, state kept across recreation, and what back does. Files are written and served
 * through TestApp. Loading runs off the main thread, so each test waits for the title or the
 * column count to change before it checks cells.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

/** Jobs 1, 2, 13 and 14: start, open from another app, title fix and autolink, back. */
@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {

    private static CsvView table(MainActivity activity) {
        // Looks the view up through the fragment on each call, so it always returns the current
        // activity's table.
        return activity.getCsvFragment().getCsvView();
    }

    @Test
    public void startShowsAnEmptyUntitledTableOfTheDefaultSize() {
        // Preferences are written before start because the activity reads the default size as it
        // is built.
        TestApp.prefs().setDefaultRow(5);
        TestApp.prefs().setDefaultColumn(3);
        MainActivity activity = TestApp.start(null).get();
        assertEquals("Untitled", activity.getTitle().toString());
        assertEquals(5, table(activity).getRowCount());
        assertEquals(3, table(activity).getColumnCount());
        assertFalse(table(activity).isDirty());
    }

    @Test
    public void startActionLastFileReopensTheLastDocument() throws Exception {
        // The file uses semicolons and LF endings, yet the reopened text comes back with commas
        // and CRLF, so the separator was detected on load.
        File file = TestApp.file("last.csv", "a;b\n1;2\n", "UTF-8");
        final MainActivity first = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> "last.csv".equals(first.getTitle().toString()));

        // Start action 1 makes a start with no intent reopen the last document.
        TestApp.prefs().setStartAction(1);
        final MainActivity again = TestApp.start(null).get();
        TestApp.waitUntil(() -> "last.csv".equals(again.getTitle().toString()));
        assertEquals("a;b\r\n1;2\r\n", table(again).getCsvText(','));
    }

    @Test
    public void viewOrEditIntentOpensAContentOrFileUriAlsoWhenTheAppRuns() throws Exception {
        // The quoted field "1,5" stays one cell. The toast then names the file, its CRLF line
        // ending and its comma separator.
        File first = TestApp.file("first.csv", "x,y\r\n\"1,5\",2\r\n", "UTF-8");
        ActivityController<MainActivity> controller = TestApp.start(TestApp.view(first));
        final MainActivity activity = controller.get();
        TestApp.waitUntil(() -> "first.csv".equals(activity.getTitle().toString()));
        assertEquals("1,5", table(activity).getCellText(1, 0));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("first.csv") && toast.contains("CRLF") && toast.contains("Comma"));

        File second = TestApp.file("second.tsv", "p\tq\n", "UTF-8");
        // An EDIT intent with a file Uri, delivered to the activity already running, replaces its
        // document with the tab-separated one.
        controller.newIntent(new Intent(Intent.ACTION_EDIT, Uri.fromFile(second)));
        TestApp.waitUntil(() -> "second.tsv".equals(activity.getTitle().toString()));
        assertEquals("q", table(activity).getCellText(0, 1));
    }

    @Test
    public void aTsvBackupFromAnotherAppOpensUntitledSplitOnTabs() throws Exception {
        // A file ending in .tsv.bak is split on tabs, yet its title stays "Untitled".
        File backup = TestApp.file("sheet.tsv.bak", "p\tq\n", "UTF-8");
        final MainActivity activity = TestApp.start(TestApp.view(backup)).get();
        TestApp.waitUntil(() -> table(activity).getColumnCount() == 2);
        assertEquals("q", table(activity).getCellText(0, 1));
        assertEquals("Untitled", activity.getTitle().toString());
    }

    /** The number beside the grid's first visible row, which must be that row's. */
    private static String firstRowNumber(MainActivity activity) {
        RecyclerView guide = activity.findViewById(R.id.recyclerView_rowguide);
        View first = guide.getChildAt(0);
        // Fails unless the number column's first child is the grid's first visible row.
        assertEquals(table(activity).getFirstItemRow(), guide.getChildAdapterPosition(first));
        return ((TextView) first.findViewById(R.id.textView)).getText().toString();
    }

    /** How many of the address cells in rows 1 to 5 show a link. */
    private static int links(MainActivity activity) {
        int links = 0;
        for (int row = 1; row <= 5; row++) {
            // Column 1 holds the URLs, and getUrls counts the link spans in each cell's text.
            links += ((TextView) table(activity).getCellView(row, 1).findViewById(R.id.txtView)).getUrls().length;
        }
        return links;
    }

    @Test
    public void titleFixAndAutolinkShowAtOnceAndAreKeptPerFile() throws Exception {
        StringBuilder text = new StringBuilder("name,url\n");
        // Writes 39 rows, x1 to x39, each with its own URL, below the header row.
        for (int i = 1; i < 40; i++) text.append('x').append(i).append(",https://example.com/").append(i).append('\n');
        File file = TestApp.file("links.csv", text.toString(), "UTF-8");
        final MainActivity activity = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> "links.csv".equals(activity.getTitle().toString()));
        // A newly opened file starts in mode 1; the title-fix item switches it to 2, and the first
        // visible row number stays "1".
        assertEquals(1, table(activity).getMode());
        assertEquals("1", firstRowNumber(activity));
        assertEquals(5, links(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_title_fix);
        TestApp.idle();
        assertEquals(2, table(activity).getMode());
        assertEquals("1", firstRowNumber(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_autolink);
        TestApp.idle();
        assertEquals(0, links(activity));

        // Opening the same file again restores mode 2 and autolink off, so both settings are
        // stored for that file.
        final MainActivity reopened = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> "links.csv".equals(reopened.getTitle().toString()));
        assertEquals(2, table(reopened).getMode());
        assertEquals("1", firstRowNumber(reopened));
        assertFalse(reopened.getCsvFragment().autolink);
        assertEquals(0, links(reopened));

        shadowOf(reopened).clickMenuItem(R.id.menu_title_fix);
        shadowOf(reopened).clickMenuItem(R.id.menu_autolink);
        TestApp.idle();
        // Row 1 stays at the top, now numbered from 1 as row 0 is.
        assertEquals(1, table(reopened).getMode());
        assertEquals("2", firstRowNumber(reopened));
        assertEquals(5, links(reopened));
    }

    @Test
    public void theTableAndItsFileStateSurviveRecreation() throws Exception {
        File file = TestApp.file("kept.csv", "a,b\n", "UTF-8");
        ActivityController<MainActivity> controller = TestApp.start(TestApp.view(file));
        final MainActivity first = controller.get();
        TestApp.waitUntil(() -> "kept.csv".equals(first.getTitle().toString()));
        shadowOf(first).clickMenuItem(R.id.menu_autolink);
        table(first).setCellText(0, 1, "edited");

        // The intent's action is cleared before recreating, so the assertions below check only the
        // state carried across recreation.
        controller.getIntent().setAction(null);
        MainActivity again = controller.recreate().get();
        TestApp.idle();
        assertEquals("kept.csv*", again.getTitle().toString());
        assertEquals("edited", table(again).getCellText(0, 1));
        assertFalse(again.getCsvFragment().autolink);
    }

    @Test
    public void backClosesFindBoxAndAreaSelectionThenAsksAboutUnsavedChanges() {
        MainActivity activity = TestApp.start(null).get();
        // With both the find box and area selection open, the first back removes the find box, and
        // the second leaves area selection.
        shadowOf(activity).clickMenuItem(R.id.menu_find);
        shadowOf(activity).clickMenuItem(R.id.menu_area_selection);
        assertEquals(activity.getString(R.string.area_selection), activity.getTitle().toString());

        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.button_right));
        activity.onBackPressed();
        assertEquals("Untitled", activity.getTitle().toString());

        table(activity).setCellText(0, 0, "changed");
        assertEquals("Untitled*", activity.getTitle().toString());
        // With unsaved changes, back opens the dialog tagged "exit" instead of finishing, and only
        // its negative answer finishes the activity.
        activity.onBackPressed();
        TestApp.idle();
        MessageDialogFragment question = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exit");
        assertNotNull(question);
        assertFalse(activity.isFinishing());
        activity.getCsvFragment().onNegativeClick("exit", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithAutosaveSavesTheFileAndFinishes() throws Exception {
        TestApp.prefs().setAutosave(true);
        // The saved text is shorter than the original, so the byte comparison also shows that the
        // old tail is gone and that the LF ending is kept.
        File file = TestApp.file("auto.csv", "a,longer text\n", "UTF-8");
        final MainActivity activity = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> "auto.csv".equals(activity.getTitle().toString()));
        table(activity).setCellText(0, 1, "saved");

        activity.onBackPressed();
        TestApp.waitUntil(activity::isFinishing);
        assertArrayEquals("a,saved\n".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backWithoutChangesFinishesAtOnce() {
        MainActivity activity = TestApp.start(null).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
