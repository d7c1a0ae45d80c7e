/*
 * Robolectric tests of MainActivity's find box, file history and settings screen, driven through
 * menu clicks. open() starts the app on a file through a VIEW intent, and openByMenu() answers the
 * chooser's request directly with a content URI and a delimiter, so each path leaves a history
 * entry. dialog() and press() idle the main looper so dialog fragments are committed before they
 * are looked up or answered, and settings()/leave() first peek and later consume the request that
 * started SettingActivity, then return RESULT_CANCELED. Searches are checked through the
 * selection's "mode:row,column" string and through the cell background colour.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 10, 11 and 12 from the table's menu: find, history, settings. */
@RunWith(RobolectricTestRunner.class)
public class FindHistorySettingsTest {

    private static CsvView table(MainActivity activity) {
        return activity.getCsvFragment().getCsvView();
    }

    private static MainActivity open(File file) throws Exception {
        // The title turns to the file name only once loading has finished, so the wait marks the
        // end of the load.
        final MainActivity activity = TestApp.start(TestApp.view(file)).get();
        TestApp.waitUntil(() -> file.getName().equals(activity.getTitle().toString()));
        return activity;
    }

    /** The file chooser answers with the file and the delimiter chosen in it. */
    private static void openByMenu(MainActivity activity, File file, char delimiter) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_open);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser's answer carries the file as a content-URI string under "filename" and the
        // chosen delimiter as a char.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("filename", TestApp.uri(file).toString()).putExtra("delimiter", delimiter));
        TestApp.waitUntil(() -> file.getName().equals(activity.getTitle().toString()));
    }

    private static void search(MainActivity activity, String word, int button) {
        ((EditText) activity.findViewById(R.id.editText)).setText(word);
        activity.findViewById(button).performClick();
        TestApp.idle();
    }

    private static String selected(MainActivity activity) {
        CellSelection selection = table(activity).getSelection();
        // Mode 3 is the rectangle mode, used here for the single found cell.
        return selection.getMode() + ":" + selection.getRowStart() + "," + selection.getColStart();
    }

    private static int background(MainActivity activity, int row, int column) {
        TextView text = table(activity).getCellView(row, column).findViewById(R.id.txtView);
        // Gives 0 when the cell's background is not a plain colour, so it never equals the hit
        // colour.
        return text.getBackground() instanceof ColorDrawable ? ((ColorDrawable) text.getBackground()).getColor() : 0;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idles first so the dialog fragment's pending transaction has been committed before the
        // lookup.
        TestApp.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        TestApp.idle();
    }

    private static ListView historyList(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        return dialog(activity, "history").getDialog().findViewById(R.id.listView);
    }

    private static SettingActivity settings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Peeked, not consumed, so leave() can take the same request later and answer it.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        TestApp.idle();
        return settings;
    }

    private static void leave(MainActivity activity, SettingActivity settings) {
        settings.finish();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The settings screen returns a cancel, yet the stored values still take effect in the
        // table, as the settings test shows.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        TestApp.idle();
    }

    @Test
    public void findSearchesRightAndDownAndStartsOverFromTheFirstCellOnYes() throws Exception {
        // "Apple" in (2,1) is also counted as a hit, so matching ignores case.
        MainActivity activity = open(TestApp.file("find.csv", "a,apple,b\napple,c,d\ne,Apple,f\n", "UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.menu_find);
        int hit = activity.getResources().getColor(R.color.theme_white_hitcell);

        // Right scans row by row: the first hit is (0,1), then (1,0); down scans column by column
        // from the current cell: (1,0) leads to (0,1), then (2,1).
        search(activity, "apple", R.id.button_right);
        assertEquals("3:0,1", selected(activity));
        assertEquals("apple", table(activity).getSearchWord());
        // Every matching cell is highlighted, not only the selected one.
        assertEquals(hit, background(activity, 0, 1));
        assertEquals(hit, background(activity, 2, 1));
        assertFalse(hit == background(activity, 0, 0));
        search(activity, "apple", R.id.button_right);
        assertEquals("3:1,0", selected(activity));
        search(activity, "apple", R.id.button_down);
        assertEquals("3:0,1", selected(activity));
        search(activity, "apple", R.id.button_down);
        assertEquals("3:2,1", selected(activity));

        // Down from (2,1) finds nothing more, so the selection stays put and a question dialog
        // appears.
        search(activity, "apple", R.id.button_down);
        assertEquals("3:2,1", selected(activity));
        DialogFragment question = dialog(activity, FindBox.FIND_TAG);
        // The question's answer goes to the CSV fragment as its target.
        assertTrue(question.getTargetFragment() == activity.getCsvFragment());
        press(question, DialogInterface.BUTTON_POSITIVE);
        // Down again, from the first cell.
        assertEquals("3:1,0", selected(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_find);
        // A second click on find closes the box and clears the search word.
        assertNull(activity.findViewById(R.id.button_right));
        assertNull(table(activity).getSearchWord());
    }

    @Test
    public void findIgnoresAnEmptyWordAsksForAMissingOneAndTakesOthersLiterally() throws Exception {
        MainActivity activity = open(TestApp.file("words.csv", "x(1),125\n1.5,y\n", "UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.menu_find);

        // An empty word does nothing: no selection and no dialog.
        search(activity, "", R.id.button_right);
        assertEquals(0, table(activity).getSelection().getMode());
        assertNull(dialog(activity, FindBox.FIND_TAG));

        // A word that is absent leaves the selection empty and asks a question that names it;
        // answering no changes nothing.
        search(activity, "zzz", R.id.button_down);
        assertEquals(0, table(activity).getSelection().getMode());
        DialogFragment question = dialog(activity, FindBox.FIND_TAG);
        TextView message = question.getDialog().findViewById(R.id.textview);
        assertTrue(message.getText().toString(), message.getText().toString().contains("zzz"));
        press(question, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, table(activity).getSelection().getMode());

        // Characters that mean something in a pattern are plain text, found and highlighted as such.
        search(activity, "(1", R.id.button_right);
        assertEquals("3:0,0", selected(activity));
        // "1.5" is found only in (1,0); "125" in (0,1) stays unhighlighted although a pattern dot
        // would match it.
        search(activity, "1.5", R.id.button_right);
        assertEquals("3:1,0", selected(activity));
        int hit = activity.getResources().getColor(R.color.theme_white_hitcell);
        assertEquals(hit, background(activity, 1, 0));
        assertFalse(hit == background(activity, 0, 1));
    }

    @Test
    public void findBoxKeepsItsWordWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = TestApp.start(null);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_find);
        ((EditText) controller.get().findViewById(R.id.editText)).setText("kept");
        // The activity is rebuilt, and the find box and its typed word must come back with it.
        controller.recreate();
        TestApp.idle();
        EditText word = controller.get().findViewById(R.id.editText);
        assertNotNull(word);
        assertEquals("kept", word.getText().toString());
    }

    @Test
    public void historyListsFilesByLastUseAndReopensOneWithItsViewSettings() throws Exception {
        File a = TestApp.file("a.csv", "1;2;3\n4;5;6\n", "UTF-8");
        File b = TestApp.file("b.csv", "x,y\n", "UTF-8");
        final MainActivity activity = TestApp.start(null).get();
        openByMenu(activity, a, ';');
        // Column 1's width, row 0's height, the title-fix mode and the autolink toggle are later
        // seen restored when a.csv is reopened from the history.
        activity.getCsvFragment().onColumnResize(1, 333);
        activity.getCsvFragment().onRowResize(0, 77);
        shadowOf(activity).clickMenuItem(R.id.menu_title_fix);
        shadowOf(activity).clickMenuItem(R.id.menu_autolink);
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        // A short pause so b's last-use time differs from a's and the order is certain.
        Thread.sleep(5);
        // With '\0' given as the delimiter, b.csv still ends up with two columns.
        openByMenu(activity, b, '\0');
        assertEquals(2, table(activity).getColumnCount());

        ListView list = historyList(activity);
        assertEquals(2, list.getChildCount());
        // The most recently used file comes first.
        assertEquals("b.csv", ((TextView) list.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        assertEquals("a.csv", ((TextView) list.getChildAt(1).findViewById(R.id.textViewName)).getText().toString());
        shadowOf(list).performItemClick(1);
        TestApp.waitUntil(() -> "a.csv".equals(activity.getTitle().toString()));
        assertEquals("5", table(activity).getCellText(1, 1));
        assertEquals(333, (int) table(activity).getColumnWidthList().get(1));
        assertEquals(77, (int) table(activity).getRowHeightList().get(0));
        // Mode 2 and autolink off are the values that were stored with a.csv.
        assertEquals(2, table(activity).getMode());
        assertFalse(activity.getCsvFragment().autolink);
    }

    @Test
    public void historyDeletesCheckedEntriesIgnoresACancelAndSettingsClearsIt() throws Exception {
        open(TestApp.file("c.csv", "c\n", "UTF-8"));
        MainActivity activity = open(TestApp.file("d.csv", "d\n", "UTF-8"));
        ListView list = historyList(activity);
        DialogFragment history = dialog(activity, "history");
        assertEquals(2, list.getChildCount());
        View delete = history.getDialog().findViewById(R.id.buttonDelete);
        // The delete button stays hidden until an entry is checked.
        assertEquals(View.GONE, delete.getVisibility());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewName);
            if ("c.csv".equals(name.getText().toString())) ((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).performClick();
        }
        assertEquals(View.VISIBLE, delete.getVisibility());
        TestApp.idle();
        delete.performClick();
        TestApp.idle();
        // A fresh HistoryStore reads the stored entries, which shows the deletion was written out.
        List<HistoryStore.HistoryItem> left = new HistoryStore(activity).getAll();
        assertEquals(1, left.size());
        assertTrue(left.get(0).path.endsWith("d.csv"));
        assertEquals(1, list.getChildCount());

        // Cancelling the dialog leaves the open file unchanged.
        history.getDialog().cancel();
        TestApp.idle();
        assertEquals("d.csv", activity.getTitle().toString());

        SettingActivity settings = settings(activity);
        settings.findViewById(R.id.buttonClearHistory).performClick();
        // Clearing asks for confirmation in a dialog tagged "clearHistory".
        press(dialog(settings, "clearHistory"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new HistoryStore(activity).count());
        leave(activity, settings);
        assertEquals(0, historyList(activity).getChildCount());
    }

    @Test
    public void anEntrySavedWithoutSizesCanBeReadAndSavedAgain() {
        HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
        HistoryStore.HistoryItem item = new HistoryStore.HistoryItem();
        item.path = "/plain.csv";
        // An entry with only a path saves, and its sizes read back as empty strings that can be
        // saved again.
        assertTrue(store.save(item));
        HistoryStore.HistoryItem read = store.findByPath("/plain.csv");
        assertEquals("", read.rowHeight);
        assertEquals("", read.columnWidth);
        read.autolink = 1;
        assertTrue(store.save(read));
        assertEquals(1, store.findByPath("/plain.csv").autolink);
    }

    @Test
    public void aHistoryDialogThatMayNotBeRecreatedShowsUntilTheScreenIs() {
        ActivityController<MainActivity> controller = TestApp.start(null);
        HistoryDialog history = HistoryDialog.newInstance(null);
        // With "no_regenerate" set, the dialog shows now but is not restored when the activity is
        // recreated.
        history.getArguments().putBoolean("no_regenerate", true);
        history.show(controller.get().getSupportFragmentManager(), "history");
        assertTrue(dialog(controller.get(), "history").getDialog().isShowing());

        controller.recreate();
        assertNull(dialog(controller.get(), "history"));
    }

    @Test
    public void settingsStoreEachValueAtOnceAndTheTableAppliesThemOnReturn() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        SettingActivity settings = settings(activity);
        ((Spinner) settings.findViewById(R.id.spinner_textsize)).setSelection(6);
        ((Spinner) settings.findViewById(R.id.spinner_color)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.checkBoxConfirmOnExit)).performClick();
        // Each change is stored right away, before the settings screen is left.
        TestApp.idle();
        assertEquals(20f, TestApp.prefs().getTextSize(), 0f);
        assertEquals(1, TestApp.prefs().getTheme());
        assertFalse(TestApp.prefs().isConfirmOnExit());

        leave(activity, settings);
        assertEquals(activity.getResources().getColor(R.color.theme_black_background),
                ((ColorDrawable) table(activity).getBackground()).getColor());
        TextView cell = table(activity).getCellView(0, 0).findViewById(R.id.txtView);
        assertEquals(activity.getResources().getColor(R.color.theme_black_text), cell.getCurrentTextColor());
        // The size is in sp, so the cell's pixel size is 20 times the scaled density, within half
        // a pixel.
        assertEquals(20f * activity.getResources().getDisplayMetrics().scaledDensity, cell.getTextSize(), 0.5f);

        // Without "confirm on exit", back leaves unsaved changes without asking.
        table(activity).setCellText(0, 0, "changed");
        // With confirmation off, back finishes the activity at once despite the unsaved change.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowStoredValuesVersionLicenceAndPrivacyLink() {
        TestApp.prefs().setTextSize(16f);
        TestApp.prefs().setTheme(1);
        TestApp.prefs().setStartAction(1);
        TestApp.prefs().setEditDoubletap(true);
        MainActivity activity = TestApp.start(null).get();
        SettingActivity settings = settings(activity);
        assertEquals("16", ((Spinner) settings.findViewById(R.id.spinner_textsize)).getSelectedItem().toString());
        assertEquals("Black", ((Spinner) settings.findViewById(R.id.spinner_color)).getSelectedItem().toString());
        // Start action 1 checks the "last" button, and double-tap editing checks its own button.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton_last)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton_doubletap)).isChecked());
        assertEquals(16f, TestApp.prefs().getTextSize(), 0f);
        assertEquals(1, TestApp.prefs().getTheme());
        assertEquals("Version 1.18", ((TextView) settings.findViewById(R.id.textView_versionInfo)).getText().toString());

        settings.findViewById(R.id.privacypolicy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(settings.getString(R.string.url_privacy_policy), browser.getDataString());

        settings.findViewById(R.id.license).performClick();
        TestApp.idle();
        // The licence dialog is the only fragment of the settings screen at this point.
        DialogFragment licence = (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0);
        Spanned text = (Spanned) ((TextView) licence.getDialog().findViewById(R.id.textview)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The licence text holds exactly one link, over the words "Mozilla Public License 1.1".
        assertEquals(1, links.length);
        assertEquals("Mozilla Public License 1.1",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(licence.getDialog().findViewById(R.id.textview));
        TestApp.idle();
        List<androidx.fragment.app.Fragment> shown = settings.getSupportFragmentManager().getFragments();
        // Clicking the link opens a second dialog that holds the full licence text.
        assertEquals(2, shown.size());
        TextView mpl = ((DialogFragment) shown.get(1)).getDialog().findViewById(R.id.textview);
        String mplText = mpl.getText().toString();
        assertTrue(mplText.trim().startsWith("MOZILLA PUBLIC LICENSE\n                                Version 1.1"));
        assertTrue(mplText.trim().endsWith("Original Code Source Code for Your Modifications.]"));
    }
}
