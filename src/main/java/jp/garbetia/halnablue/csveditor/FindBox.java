/*
 * Provides the find bar shown over a CSV table: a text field and two buttons that search the
 * table's data for the typed word, moving along rows (right) or down columns (down). Each search
 * starts from the start row and column of the current selection, or from cell 0,0 when the
 * selection mode is 0, and goes through TableSearch. A hit clears the fragment's selection,
 * highlights the word, selects the cell and scrolls as needed, while a miss shows a message
 * dialog. The last direction is kept so resetSearch can repeat the search, and the typed word
 * survives recreation through saveState and restoreState.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

public class FindBox extends FrameLayout implements View.OnClickListener {

    /**
     * Tag under which the not-found dialog is shown in the fragment manager.
     */
    public static String FIND_TAG = "find";
    private enum Direction {
        right,
        down
    }
    private final String KEY_WORD = "findbox_word";
    private EditText searchEditText;
    private ImageButton rightButton;
    private ImageButton downButton;

    private TableSearch searcher;
    /**
     * Set by every search that has a non-empty word, and reused by resetSearch.
     */
    private Direction direction = Direction.right;
    private CSVfragment fragment;
    private CsvView table;

    public FindBox(Context context, CSVfragment fragment) {
        super(context);
        this.initViews(context);
        this.fragment = fragment;
        this.table = this.fragment.getCsvView();
        // The searcher is built once, over the object getData returned at construction.
        this.searcher = new TableSearch(this.table.getData());
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated layout to this view, so the findViewById calls below search it.
        inflater.inflate(R.layout.find_box, this, true);

        this.searchEditText = findViewById(R.id.editText);
        this.rightButton = findViewById(R.id.button_right);
        this.rightButton.setOnClickListener(this);
        this.downButton = findViewById(R.id.button_down);
        this.downButton.setOnClickListener(this);

        ThemeColors colors = new ThemeColors(context);
        int backColor = colors.getColor(2);
        int frontColor = colors.getColor(1);

        setBackgroundColor(backColor);
        searchEditText.setTextColor(frontColor);
        searchEditText.requestFocus();
    }

    /**
     * Does nothing once the view has no context; otherwise focuses the field and asks the input
     * method service to show the keyboard for it.
     */
    private void showKeyboard() {
        Context context = this.getContext();
        if (context == null) return;

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        this.searchEditText.requestFocus();
        inputMethodManager.showSoftInput(this.searchEditText, 0);
    }

    /**
     * Hides the keyboard using the window token of whichever view has focus in the fragment's
     * activity; it does nothing if there is no activity or no focused view.
     */
    private void hideKeyboard() {
        Activity activity = this.fragment.getActivity();
        if (activity == null) return;

        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) return;

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        this.hideKeyboard();
        // Clicks from any other view fall through the switch without a search.
        switch (view.getId()) {
            case R.id.button_down:
                this.findFromSelection(Direction.down);
                break;
            case R.id.button_right:
                this.findFromSelection(Direction.right);
        }
    }

    /**
     * Resets the searcher and searches again from 0,0 in the last used direction; with an empty
     * word it stops after the reset.
     */
    public void resetSearch() {
        this.searcher.reset();
        this.findNext(0, 0, this.direction);
    }

    public void saveState(Bundle outState) {
        outState.putString(KEY_WORD, this.searchEditText.getText().toString());
    }

    public void restoreState(Bundle savedInstanceState) {
        // Falls back to an empty string when no word was saved.
        String word = savedInstanceState.getString(KEY_WORD, "");
        this.searchEditText.setText(word);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the keyboard 100 ms after attachment rather than at once, through a Handler bound
        // to the current thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the search word on the table when the bar is removed.
        this.table.setSearchWord(null);
    }

    private void findNext(int row, int col, Direction dir) {
        // An empty word returns before the direction or anything else changes.
        String word = this.searchEditText.getText().toString();
        if (word.length() == 0) return;

        Cell cell = null;
        this.direction = dir;
        if (dir == Direction.right) {
            cell = this.searcher.findNextInRows(word, row, col);
        } else if (dir == Direction.down) {
            cell = this.searcher.findNextInColumns(word, row, col);
        } else {
            return;
        }
        if (cell != null) {
            // Visibility is read before the cell is selected, so it describes where the found cell
            // sat before any scrolling.
            int rowState = this.table.rowVisibility(cell.row);
            int columnState = this.table.columnVisibility(cell.column);
            this.fragment.clearSelection();
            this.table.setSearchWord(word);
            this.table.selectCell(cell.row, cell.column);

            // Exactly 0 on both axes returns with no further action; values within one unit of
            // zero on both axes bring the partly hidden cell fully into view; anything else scrolls
            // to the cell.
            if (columnState == 0 && rowState == 0) {
                return;
            } else if (-2 < columnState && columnState < 2 && -2 < rowState && rowState < 2) {
                this.table.scrollToSelection(table.getSelection());
            } else {
                this.table.scrollToCell(cell.row, cell.column);
            }
        } else {
            // A miss shows a dialog whose message is the not-found text formatted with the word;
            // it targets the fragment with request code 0 and is shown under FIND_TAG.
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    this.fragment.getString(R.string.dialog_find_not_found_title),
                    String.format(this.fragment.getString(R.string.dialog_find_not_found_message), word),
                    3
            );
            dialog.setTargetFragment(this.fragment, 0);
            dialog.show(this.fragment.getFragmentManager(), FIND_TAG);
        }
    }

    private void findFromSelection(Direction dir) {
        String word = this.searchEditText.getText().toString();
        if (word.length() == 0) return;
        this.direction = dir;

        int row = 0, col = 0;
        CellSelection selection = this.table.getSelection();
        // With selection mode 0 the search starts at row 0, column 0.
        if (selection.getMode() != 0) {
            row = selection.getRowStart();
            col = selection.getColStart();
        }

        findNext(row, col, dir);
    }
}
