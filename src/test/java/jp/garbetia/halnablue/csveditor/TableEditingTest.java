/*
 * Robolectric tests that drive MainActivity's table by sending synthetic touch events to the
 * window's decor view and by clicking options menu items, then check cell text, row and column
 * counts, selection, sizes, zoom and the title. Each test first calls start, which opens an empty
 * table of a preset size, or open, which loads a file through TestApp; either one stores the
 * activity and its table view in fields that the helpers read. Gestures are built from touch,
 * which keeps the down time of the last ACTION_DOWN so that later moves and ups belong to the same
 * gesture. Between steps, idle advances the main looper's clock so that timed gesture handling,
 * such as long press and double tap, can fire. Popup menu items are found in the latest
 * PopupWindow and matched by their string resource id.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.garbetia.halnablue.mylibrary.HalnaPopupMenu;

/** Jobs 6 to 9: editing a cell, undo and redo, rows and columns, selection; driven by touches on the views. */
@RunWith(RobolectricTestRunner.class)
public class TableEditingTest {
    /**
     * Only start sets this, so only tests that begin with start can call recreate, as the zoom
     * test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Must be read again after every start, open or recreate, because each new activity builds a
     * new table view.
     */
    private UndoCSVview table;
    /**
     * Shared by touch and pinchOut; it changes only on ACTION_DOWN, so every later event of a
     * gesture reports the same down time.
     */
    private long downTime;

    /**
     * The default size is written to preferences before the activity is built, so the new empty
     * table starts with that many rows and columns.
     */
    private void start(int rows, int columns) {
        TestApp.prefs().setDefaultRow(rows);
        TestApp.prefs().setDefaultColumn(columns);
        controller = TestApp.start(null);
        activity = controller.get();
        table = activity.getCsvFragment().csvView;
    }

    private void open(String name, String text) throws Exception {
        // Leaves controller unset, so tests that begin with open cannot recreate the activity.
        activity = TestApp.start(TestApp.view(TestApp.file(name, text, "UTF-8"))).get();
        // The file loads off the main thread, and the title changes to the file name only once
        // loading has ended.
        TestApp.waitUntil(() -> name.equals(title()));
        table = activity.getCsvFragment().csvView;
        // Gives posted layout work 100 ms of looper time, so cell and header views exist before
        // the test touches them.
        idle(100);
    }

    private String title() {
        return activity.getTitle().toString();
    }

    private static void idle(long ms) {
        // With the paused looper, idleFor moves the clock forward and runs every callback that
        // falls due, so timeouts fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock and the app's timer threads run until the condition holds. */
    private static void settle(Callable<Boolean> condition) throws Exception {
        // Runs at most 500 rounds; each round advances 20 ms of looper time and sleeps 10 ms so
        // that worker threads can post results. That allows about 10 s of looper time before the
        // final check fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private void touch(float x, float y, int action) {
        // uptimeMillis follows the looper clock, so events sent after an idle carry the later
        // time, and the gap decides whether a press counts as a tap or a long press.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // Sending the event to the decor view lets normal hit testing pick the target, just as a
        // real touch would.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /** Window point at (fx, fy) of the view's size. */
    private static float[] at(View view, float fx, float fy) {
        int[] p = new int[2];
        view.getLocationInWindow(p);
        // For example, a view at window point (100, 200) that is 300 by 50 pixels, with fx 0.5 and
        // fy 1, gives (250, 250), the middle of its bottom edge.
        return new float[] {p[0] + view.getWidth() * fx, p[1] + view.getHeight() * fy};
    }

    /**
     * Holds the finger down for ms of looper time, then waits 400 ms after the up so that tap
     * handling posted by the up can run.
     */
    private void press(View view, long ms) {
        float[] p = at(view, 0.5f, 0.5f);
        touch(p[0], p[1], MotionEvent.ACTION_DOWN);
        idle(ms);
        touch(p[0], p[1], MotionEvent.ACTION_UP);
        idle(400);
    }

    private void tap(View view) {
        // Fifty milliseconds is well below the platform long-press timeout, while the 700 ms in
        // longPress is above it.
        press(view, 50);
    }

    private void longPress(View view) {
        press(view, 700);
    }

    /**
     * The first tap has no delay between down and up, and the second tap follows 100 ms later, so
     * both fall inside the double-tap window.
     */
    private void doubleTap(View view) {
        float[] p = at(view, 0.5f, 0.5f);
        touch(p[0], p[1], MotionEvent.ACTION_DOWN);
        touch(p[0], p[1], MotionEvent.ACTION_UP);
        idle(100);
        press(view, 50);
    }

    private void drag(float[] from, float dx, float dy) {
        touch(from[0], from[1], MotionEvent.ACTION_DOWN);
        // One move halfway along comes before the up, with no idle in between, so the gesture
        // reads as a drag and not as a long press.
        touch(from[0] + dx / 2, from[1] + dy / 2, MotionEvent.ACTION_MOVE);
        touch(from[0] + dx, from[1] + dy, MotionEvent.ACTION_UP);
        idle(100);
    }

    /**
     * Sends one finger down 20 px left of centre, then a second pointer 20 px right of centre.
     * Over ten steps each finger moves 12 px further out, so at step 10 they are 280 px apart. The
     * second pointer then lifts, and last the first finger lifts at its final x.
     */
    private void pinchOut(View view) {
        float[] c = at(view, 0.5f, 0.5f);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        touch(c[0] - 20, c[1], MotionEvent.ACTION_DOWN);
        for (int step = 0; step <= 10; step++) {
            coords[0].x = c[0] - 20 - 12 * step;
            coords[1].x = c[0] + 20 + 12 * step;
            coords[0].y = coords[1].y = c[1];
            // The pointer index 1 is packed into the action bits, so step 0 reports the second
            // finger landing; every later step is a move of both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            idle(20);
            // The arguments after the coordinates are metaState 0, buttonState 0, x and y
            // precision 1, device 0, edge flags 0, source 0 and flags 0.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Ends the gesture with the first finger lifting where it was last moved.
        touch(coords[0].x, c[1], MotionEvent.ACTION_UP);
    }

    /**
     * Searches only the header views now attached, matching each one's adapter position, so the
     * asked-for row or column must be on screen or the search fails.
     */
    private View header(int guideId, int position) {
        ViewGroup guide = table.findViewById(guideId);
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (((androidx.recyclerview.widget.RecyclerView) guide).getChildAdapterPosition(guide.getChildAt(i)) == position) {
                return guide.getChildAt(i);
            }
        }
        throw new AssertionError("no header " + position);
    }

    private EditFragment editor() {
        // Returns null while no editor is open, which the tests check with assertNull.
        return (EditFragment) activity.getSupportFragmentManager().findFragmentByTag(EditFragment.FRAGMENT_TAG);
    }

    private ListView popupList() {
        // The menu must be the most recently shown popup and still open; its item list is the
        // first child of its content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    private int popupPosition(int stringId) {
        ListView list = popupList();
        for (int i = 0; i < list.getCount(); i++) {
            // A popup item's id is the string resource id of its label, so tests can pick items by
            // R.string values.
            if (((HalnaPopupMenu.Item) list.getAdapter().getItem(i)).id == stringId) return i;
        }
        throw new AssertionError("no popup item");
    }

    private void choose(int stringId) {
        int position = popupPosition(stringId);
        ListView list = popupList();
        // Clicks with a fresh item view from the adapter, then gives the click's effects 100 ms of
        // looper time.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(100);
    }

    private String text() {
        // getCsvText ends every record with CRLF, and replacing each one with "|" keeps expected
        // tables on one line; for example, one row a,b gives "a,b|".
        return table.getCsvText(',').replace("\r\n", "|");
    }

    private boolean menuEnabled(int id) {
        // Lets a pending options menu refresh run before the item's enabled state is read.
        idle(50);
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(id).isEnabled();
    }

    @Test
    public void tapOnACellOpensTheEditorOverItAndBackWritesTheText() throws Exception {
        // Cell (0, 1) is the first row and second column, and the title counts from one, as "Row
        // 1, column 2" shows.
        start(2, 2);
        CsvCellView cell = table.getCellView(0, 1);
        tap(cell);
        assertNotNull(editor());
        assertEquals("Row 1, column 2", title());
        EditText edit = activity.findViewById(R.id.editText);
        // The auto-capitalisation preference is not set here, so the editor must not ask for
        // sentence capitals.
        assertEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The edit frame shows up after a delay, and its width must then match the tapped cell's.
        settle(() -> activity.findViewById(R.id.editFrame).getVisibility() == View.VISIBLE);
        assertEquals(cell.getWidth(), activity.findViewById(R.id.editFrame).getWidth());
        edit.setText("typed");

        // The fullscreen button switches the stored preference on and then off again.
        tap(activity.findViewById(R.id.btn_fullscreen));
        settle(() -> TestApp.prefs().isEditFullscreen());
        tap(activity.findViewById(R.id.btn_fullscreen));
        settle(() -> !TestApp.prefs().isEditFullscreen());

        // Back closes the editor and writes its text into the cell, and the "*" in the title marks
        // the table as changed.
        activity.onBackPressed();
        idle(100);
        assertNull(editor());
        assertEquals("typed", table.getCellText(0, 1));
        assertEquals("Untitled*", title());
    }

    @Test
    public void withDoubleTapSetASingleTapOnlySelectsAndAutoCapitalisationApplies() throws Exception {
        // Both preferences are set before start, so the activity reads them as it is built.
        TestApp.prefs().setEditDoubletap(true);
        TestApp.prefs().setAutoCapitalization(true);
        start(2, 2);
        // With double-tap editing on, a single tap only selects the cell.
        tap(table.getCellView(1, 1));
        assertNull(editor());
        assertTrue(table.isCellSelected(1, 1));

        doubleTap(table.getCellView(1, 0));
        // After the double tap has opened the editor, the extra second lets any pending long-press
        // timer run, and no cell popup must show.
        idle(1000);
        assertNotNull(editor());
        assertFalse(activity.getCsvFragment().isPopupShowing());
        EditText edit = activity.findViewById(R.id.editText);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0);
    }

    @Test
    public void editorMovesRightAndDownAddingAColumnOrRowOnlyAtTheEdge() throws Exception {
        // Trace: on the 2 by 2 table, "a" goes into (0, 0), and right moves into the existing
        // column 2 with no change in count. Then "b" goes in, and right adds column 3. Down moves
        // into the existing row 2, "c" goes into (1, 2), and down adds row 3. The result is
        // "a,b,|,,c|,,|".
        start(2, 2);
        tap(table.getCellView(0, 0));
        EditText edit = activity.findViewById(R.id.editText);
        edit.setText("a");
        tap(activity.findViewById(R.id.btn_toRight));
        settle(() -> "Row 1, column 2".equals(title()));
        assertEquals(2, table.getColumnCount());
        edit.setText("b");
        tap(activity.findViewById(R.id.btn_toRight));
        settle(() -> "Row 1, column 3".equals(title()));
        assertEquals(3, table.getColumnCount());
        tap(activity.findViewById(R.id.btn_down));
        settle(() -> "Row 2, column 3".equals(title()));
        assertEquals(2, table.getRowCount());
        edit.setText("c");
        tap(activity.findViewById(R.id.btn_down));
        settle(() -> "Row 3, column 3".equals(title()));
        assertEquals(3, table.getRowCount());
        assertEquals("a,b,|,,c|,,|", text());
    }

    @Test
    public void undoAndRedoFromTheMenuToggleOneStepForAFreeUser() {
        // Without premium only one step is kept, so a second undo reverses the first. After a row
        // and a column are added, undo removes the column, and undo again restores it. The row
        // count stays 3 throughout and redo never becomes enabled.
        start(2, 2);
        assertFalse(menuEnabled(R.id.menu_undo));
        tap(table.findViewById(R.id.rowAddButton));
        tap(table.findViewById(R.id.columnAddButton));
        assertEquals(3, table.getRowCount());
        assertTrue(menuEnabled(R.id.menu_undo));
        assertFalse(menuEnabled(R.id.menu_redo));

        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        assertEquals(2, table.getColumnCount());
        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        assertEquals(3, table.getColumnCount());
        assertEquals(3, table.getRowCount());
        assertFalse(menuEnabled(R.id.menu_redo));
    }

    @Test
    public void premiumUndoesTheWholeHistoryAndTheSavedDepthDropsTheStar() throws Exception {
        // The purchase is marked before the activity starts, and premium is awaited because it is
        // reported asynchronously.
        BillingClient.setPurchasedForTest(RuntimeEnvironment.getApplication(), true);
        open("undo.csv", "a,b\n");
        TestApp.waitUntil(() -> TestApp.prefs().isPremium());
        tap(table.findViewById(R.id.rowAddButton));
        // Saving after the row is added records that depth as saved. The column added next brings
        // the star back, and undoing down to that depth clears it.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        TestApp.waitUntil(() -> "undo.csv".equals(title()));
        tap(table.findViewById(R.id.columnAddButton));
        assertEquals("undo.csv*", title());

        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        assertEquals("undo.csv", title());
        // Undoing past the saved depth brings the star back and returns the text to the file's own
        // "a,b|". With nothing left to undo, undo is disabled and redo is enabled.
        shadowOf(activity).clickMenuItem(R.id.menu_undo);
        assertEquals("undo.csv*", title());
        assertEquals("a,b|", text());
        assertFalse(menuEnabled(R.id.menu_undo));
        assertTrue(menuEnabled(R.id.menu_redo));

        shadowOf(activity).clickMenuItem(R.id.menu_redo);
        assertEquals("undo.csv", title());
        shadowOf(activity).clickMenuItem(R.id.menu_redo);
        assertEquals("a,b,|,,|", text());
    }

    @Test
    public void headerAndCellPopupsInsertDeleteCopyPasteAndTheDialogSetsTheSize() throws Exception {
        // Trace: inserting a row above row 0 gives ",,|a,b,c|1,2,3|", and deleting column 1 gives
        // ",|a,c|1,3|". Copying "a" from (1, 0) and pasting it into (0, 1) gives ",a", and
        // clearing row 2 turns "1,3" into ",".
        open("rows.csv", "a,b,c\n1,2,3\n");
        longPress(header(R.id.recyclerView_rowguide, 0));
        choose(R.string.popup_insert_row);
        assertEquals(",,|a,b,c|1,2,3|", text());
        assertEquals("rows.csv*", title());
        longPress(header(R.id.recyclerView_columnguide, 1));
        choose(R.string.popup_delete_column);
        assertEquals(",|a,c|1,3|", text());

        longPress(table.getCellView(1, 0));
        choose(R.string.popup_copy);
        longPress(table.getCellView(0, 1));
        choose(R.string.popup_paste);
        longPress(header(R.id.recyclerView_rowguide, 2));
        choose(R.string.popup_clear);
        assertEquals(",a|a,c|,|", text());

        // A long press on the row add button opens the size dialog tagged "rowcolumn". Setting 5
        // rows and confirming changes only the row count, so the 2 columns stay.
        longPress(table.findViewById(R.id.rowAddButton));
        RowColumnDialog dialog = (RowColumnDialog) activity.getSupportFragmentManager().findFragmentByTag("rowcolumn");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.numberPicker_row)).setValue(5);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(5, table.getRowCount());
        assertEquals(2, table.getColumnCount());
    }

    @Test
    public void draggingHeaderEdgesResizesAndAPinchZooms() {
        start(3, 8);
        int height = table.getRowHeight(0);
        int width = table.getColumnWidth(1);
        // Drags the bottom edge of row header 0 down 60 px and the right edge of column header 1
        // right 30 px. At zoom 1 these add exactly 60 and 30 to the stored sizes.
        drag(at(header(R.id.recyclerView_rowguide, 0), 0.5f, 1f), 0, 60);
        drag(at(header(R.id.recyclerView_columnguide, 1), 1f, 0.5f), 30, 0);
        assertEquals(height + 60, table.getRowHeight(0));
        assertEquals(width + 30, table.getColumnWidth(1));

        // Pinches on the grid itself, not on a header.
        pinchOut(table.findViewById(R.id.recyclerView_csv));
        idle(100);
        float zoom = table.getZoom();
        assertTrue(zoom > 1f);
        // The cells, both headers and the zoomed sizes agree.
        View cell = table.getCellView(0, 1);
        assertEquals((int) ((width + 30) * zoom), cell.getWidth());
        assertEquals(header(R.id.recyclerView_columnguide, 1).getWidth(), cell.getWidth());
        assertEquals((int) ((height + 60) * zoom), cell.getHeight());
        assertEquals(header(R.id.recyclerView_rowguide, 0).getHeight(), cell.getHeight());

        // A header edge still resizes at this zoom, in unzoomed units.
        drag(at(header(R.id.recyclerView_columnguide, 1), 1f, 0.5f), 30, 0);
        // At zoom z, a 30 px drag adds 30 / z units to the width, with a tolerance of 1 for
        // rounding; for example, at z = 1.5 it adds 20.
        assertEquals(width + 30 + (int) (30 / zoom), table.getColumnWidth(1), 1);
        assertEquals(header(R.id.recyclerView_columnguide, 1).getWidth(), table.getCellView(0, 1).getWidth());

        // Another zoom keeps the same cell at the top left, its offset zoomed.
        table.findViewById(R.id.recyclerView_csv).scrollBy(width, 0);
        idle(100);
        int column = table.getFirstItemColumn();
        int left = table.getFirstItemLeft();
        table.setZoom(2 * zoom);
        idle(100);
        assertEquals(column, table.getFirstItemColumn());
        assertEquals(left * 2, table.getFirstItemLeft(), 1);
        assertEquals(header(R.id.recyclerView_columnguide, column).getWidth(), table.getCellView(0, column).getWidth());

        // A recreated screen lays the cells out at the zoom it keeps, their padding too.
        int padding = table.getCellView(0, column).getTextPaddingLeft();
        controller.recreate();
        idle(100);
        activity = controller.get();
        table = activity.getCsvFragment().csvView;
        assertEquals(2 * zoom, table.getZoom(), 0.001f);
        assertEquals(padding, table.getCellView(0, column).getTextPaddingLeft());
    }

    @Test
    public void popupItemsThatCannotApplyAreDisabled() throws Exception {
        // The table has one row, so deleting it is disabled, and nothing has been copied yet, so
        // paste is disabled too. Choosing a disabled item closes the popup and leaves the text as
        // it was.
        open("one.csv", "a,b\n");
        longPress(header(R.id.recyclerView_rowguide, 0));
        assertFalse(popupList().getAdapter().isEnabled(popupPosition(R.string.popup_delete_row)));
        assertFalse(popupList().getAdapter().isEnabled(popupPosition(R.string.popup_paste)));
        choose(R.string.popup_delete_row);
        assertFalse(activity.getCsvFragment().isPopupShowing());
        assertEquals("a,b|", text());

        // Copying a row first is what makes paste enabled later in the column popup, which is
        // opened while everything is selected.
        longPress(header(R.id.recyclerView_rowguide, 0));
        choose(R.string.popup_copy);
        tap(table.findViewById(R.id.allSelectButton));
        longPress(header(R.id.recyclerView_columnguide, 0));
        assertFalse(popupList().getAdapter().isEnabled(popupPosition(R.string.popup_delete_column)));
        assertTrue(popupList().getAdapter().isEnabled(popupPosition(R.string.popup_paste)));
    }

    @Test
    public void headerTapsSelectRowsAndColumnsTheCornerAllAndTheGridClears() {
        start(2, 2);
        tap(header(R.id.recyclerView_rowguide, 1));
        assertTrue(table.getSelection().containsRow(1));
        tap(header(R.id.recyclerView_columnguide, 0));
        assertTrue(table.getSelection().containsColumn(0));
        tap(table.findViewById(R.id.allSelectButton));
        // Mode 4 follows the corner tap, and a plain tap on the empty part of the grid returns the
        // mode to 0.
        assertEquals(4, table.getSelection().getMode());
        float[] empty = at(table.findViewById(R.id.recyclerView_csv), 0.9f, 0.8f);
        touch(empty[0], empty[1], MotionEvent.ACTION_DOWN);
        touch(empty[0], empty[1], MotionEvent.ACTION_UP);
        idle(400);
        assertEquals(0, table.getSelection().getMode());

        // In area selection mode, tapping two cells selects the rectangle between them, so (1, 1)
        // and then (0, 0) also take in (0, 1) and (1, 0). Tapping two row headers spans both rows,
        // and choosing the menu item again leaves the mode and restores the title.
        shadowOf(activity).clickMenuItem(R.id.menu_area_selection);
        assertEquals("Select an area", title());
        tap(table.getCellView(1, 1));
        tap(table.getCellView(0, 0));
        assertTrue(table.isCellSelected(0, 1) && table.isCellSelected(1, 0));
        tap(header(R.id.recyclerView_rowguide, 0));
        tap(header(R.id.recyclerView_rowguide, 1));
        assertEquals(2, table.getSelection().getRowSpan());
        shadowOf(activity).clickMenuItem(R.id.menu_area_selection);
        assertEquals("Untitled", title());
    }
}
