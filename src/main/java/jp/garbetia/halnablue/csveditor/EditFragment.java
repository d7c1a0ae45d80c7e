/*
 * Edits one cell of the CSV table in an EditText laid over the cell or stretched to fill the
 * screen, with floating buttons to toggle fullscreen and to step to the next column or row. The
 * cell being edited is held in row and column. The frame is placed by turning the cell's screen
 * bounds into margins inside the root layout. Scale animations move the frame between cell and
 * fullscreen, and the animating flag blocks overlapping transitions and closing. Text goes back to
 * the table only when it changed, before each move and on close. On the first layout the frame is
 * placed, then after a delay it is either shown with the keyboard or expanded.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

public class EditFragment extends ResumeTrackingFragment {
    public static String FRAGMENT_TAG = "Edit Fragment";
    static public String ROW_KEY = "ROW";
    static public String COLUMN_KEY = "COLUMN";

    private AppPreferences prefs;

    /**
     * Shared table view taken from the CSV fragment in onCreateView; all reads and writes of cell
     * text go through it.
     */
    private CsvView table;
    private int row; // 編集中の行数
    private int column; // 編集中の列数

    private GestureDetector gestureDetector;

    private EditText editText;
    private FloatingButtons floatingButtons;
    private FrameLayout editFrame;
    private RelativeLayout layout;
    /**
     * Runs every delayed step (button placement, cell switching, first show); onDestroy clears its
     * queue.
     */
    private Handler handler;

    /**
     * Horizontal text padding used only in fullscreen, set to 16dp in onCreateView; in cell mode
     * the padding is copied from the cell instead.
     */
    private int paddingLeft;
    private int paddingRight;

    /**
     * A null fragment manager is ignored, and nothing happens while isStateSaved() is true.
     */
    private void finishIfIdle(FragmentManager fragmentManager) {
        if (fragmentManager == null)
            return;

        // FragmentManager.popBackStack throws IllegalStateException once state is saved, hence the
        // check.
        if (!isStateSaved())
            fragmentManager.popBackStack();
    }

    /**
     * Grows the frame from the cell to the whole layout, then turns the fill-after transform into
     * real MATCH_PARENT layout params so later layouts keep the size. The keyboard is reopened at
     * the end only if it was open before or the caller forces it.
     */
    private void animateExpand(boolean forceShowKeyboard) {
        if (animating)
            return;

        Animation animation = createFullscreenAnimation();
        boolean opened = getMainActivity().isKeyboardOpen();

        // The text is hidden while the frame scales so it is not drawn stretched.
        editText.setVisibility(View.INVISIBLE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams)editFrame.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.topMargin = 0;
                lp.leftMargin = 0;
                editFrame.setLayoutParams(lp);
                // Drops the finished animation so its fill-after scale is not applied on top of
                // the new full-size params.
                editFrame.setAnimation(null);

                prefs.setEditFullscreen(true);
                updateFullscreenIcon();
                adjustFloatingButtons();

                editText.setPadding(
                        paddingLeft,
                        editText.getPaddingTop(),
                        paddingRight,
                        editText.getPaddingBottom());
                // Cell mode copies the cell's text size, so fullscreen switches back to the size
                // from preferences.
                editText.setTextSize(prefs.getTextSize());

                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();

                if (opened || forceShowKeyboard)
                    showKeyboard(editText);

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        editFrame.startAnimation(animation);
    }

    /**
     * Returns {x, y, width, height} of the cell in the layout's content area: screen position
     * minus the layout's screen position minus its padding, which is what a child's leftMargin and
     * topMargin mean. Example: cell at screen (150, 300), layout at (0, 200) with padding 10 gives
     * (140, 90).
     */
    private int[] getCellBounds(CsvCellView view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        int x = pos[0];
        int y = pos[1];
        int w = view.getWidth();
        int h = view.getHeight();

        int[] pos2 = new int[2];
        layout.getLocationOnScreen(pos2);

        x -= pos2[0];
        y -= pos2[1];

        x -= layout.getPaddingLeft();
        y -= layout.getPaddingTop();

        return new int[] {x,y,w,h};
    }

    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    /**
     * Fits the frame exactly over the current cell and copies the cell's text size and paddings so
     * the text lines up; nothing happens if the activity or the cell view is gone.
     */
    private void updateEditorBounds() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        CsvCellView view = getCurrentCell();
        if (view == null)
            return;

        // The cell reports its size in pixels, while setTextSize(float) takes sp, so it is
        // converted.
        float textSize = HalnaUtils.pxToSp(activity, view.getTextSize());
        editText.setTextSize(textSize);

        int[] padding = view.getPaddings();
        editText.setPadding(padding[0], padding[1], padding[2], padding[3]);

        int[] pos = getCellBounds(view);

        int x = pos[0];
        int y = pos[1];
        int w = pos[2];
        int h = pos[3];

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editFrame.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        editFrame.setLayoutParams(lp);
    }

    /**
     * Scales the frame from its current box to the layout's size, with the pivot chosen so that
     * its edges land on the layout's edges. Example: left 100, width 200, layout width 500 gives
     * scale 2.5 and pivot fraction 100/300, a pivot at x 166.7; the left edge goes to 166.7 - 66.7
     * * 2.5 = 0 and the right to 166.7 + 133.3 * 2.5 = 500.
     */
    private Animation createFullscreenAnimation() {
        float left = editFrame.getLeft();
        float top = editFrame.getTop();
        float w = editFrame.getWidth();
        float h = editFrame.getHeight();

        float wp = layout.getWidth();
        float hp = layout.getHeight();

        Animation animation = new ScaleAnimation(1, wp / w, 1, hp / h,
                Animation.RELATIVE_TO_SELF, left / (wp - w),
                Animation.RELATIVE_TO_SELF, top / (hp - h));
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Reverse of createFullscreenAnimation: assumes the frame fills the layout and shrinks it onto
     * the cell's bounds. Example: layout width 500, cell x 100 and width 200 give scale 0.4 and
     * pivot 166.7, so edge 0 goes to 100 and edge 500 to 300. Returns null when the cell has no
     * view.
     */
    private Animation createCellAnimation() {
        CsvCellView view = getCurrentCell();
        if (view == null)
            return null;

        int[] pos = getCellBounds(view);

        float x = pos[0];
        float y = pos[1];
        float w = pos[2];
        float h = pos[3];

        float wp = layout.getWidth();
        float hp = layout.getHeight();

        Animation animation = new ScaleAnimation(1, w/wp, 1, h/hp,
                Animation.RELATIVE_TO_SELF, x / (wp - w),
                Animation.RELATIVE_TO_SELF, y / (hp - h));
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);

        return animation;
    }

    private CsvCellView getCurrentCell() {
        return getMainActivity().getCsvFragment().getCellView(row, column);
    }

    /**
     * Half a second later, if the layout sits above the top of the window (negative y in window
     * coordinates), the buttons are pushed down by that amount so they stay visible; otherwise
     * their top margin goes back to 0.
     */
    private void adjustFloatingButtons() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int topMargin = 0;
                int pos[] = new int[2];
                layout.getLocationInWindow(pos);
                if (pos[1] < 0)
                    topMargin = -pos[1];

                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams)floatingButtons.getLayoutParams();
                lp.topMargin = topMargin;
                floatingButtons.setLayoutParams(lp);
            }
        }, 500);
    }

    private void updateFullscreenIcon() {
        if (prefs.isEditFullscreen()) {
            // Button 1 is the fullscreen toggle (see floatingListener), so its icon shows the
            // action that the next press will take.
            floatingButtons.getButton(1).setImageResource(R.drawable.ic_fullscreen_exit_white_36dp);
        } else {
            floatingButtons.getButton(1).setImageResource(R.drawable.ic_fullscreen_white_36dp);
        }
    }

    /**
     * A null cell text means the table could not give the cell, so nothing is written and a toast
     * tells the user instead.
     */
    private void saveEditedText() {
        // エディットを保存
        String text = getText();

        // 変更されている時だけセルへ更新
        String currentText = table.getCellText(row, column);
        if (currentText != null) {
            if (!currentText.equals(text)) {
                table.setCellText(row, column, text);
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity.getApplicationContext(),
                        R.string.edit_updatefail,
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Saves the text, then shifts editing one column right. On the last column an empty column is
     * appended first, and the scroll waits 100 ms after that insertion. The view is hidden during
     * the switch and shown again once the table has scrolled to the new cell.
     */
    private void moveRight() {
        saveEditedText();

        // 右へ移動
        final boolean fullscreen = prefs.isEditFullscreen();

        int delay = 0;

        // 右端ならば一列追加
        if (column == table.getColumnCount() - 1) {
            table.insertEmptyColumns(table.getColumnCount(), 1);
            delay = 100;
        }

        // セル切り替え準備
        if (fullscreen)
            editText.setVisibility(View.INVISIBLE);
        else
            editFrame.setVisibility(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the inner callback read the Cell returned by the scroll
                // call, since a captured local must be final.
                final Cell[] cell = new Cell[1];

                cell[0] = table.scrollToSelectionNextColumn(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be removed while the scroll runs; without this check
                        // the later getActivity() in updateTitle would be used while detached.
                        if (!isAdded())
                            return;

                        row = cell[0].row;
                        column = cell[0].column;

                        String text = table.getCellText(row, column);
                        editText.setText(text);
                        editText.setSelection(text.length());

                        if (fullscreen)
                            editText.setVisibility(View.VISIBLE);
                        else {
                            // Only cell mode needs the frame moved onto the new cell; in
                            // fullscreen just the text is swapped.
                            updateEditorBounds();
                            editFrame.setVisibility(View.VISIBLE);
                        }

                        editText.requestFocus();

                        updateTitle();
                    }
                });
            }
        }, delay);
    }

    /**
     * Same steps as moveRight, along rows: appends one empty row when on the last row, then
     * scrolls to the next row.
     */
    private void moveDown() {
        saveEditedText();

        // 下へ移動
        final boolean fullscreen = prefs.isEditFullscreen();

        int delay = 0;

        // 下端ならば一行追加
        if (row == table.getRowCount() - 1) {
            table.insertEmptyRows(table.getRowCount(), 1);
            delay = 100;
        }

        // セル切り替え準備
        if (fullscreen)
            editText.setVisibility(View.INVISIBLE);
        else
            editFrame.setVisibility(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Cell[] cell = new Cell[1];

                cell[0] = table.scrollToSelectionNextRow(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;

                        row = cell[0].row;
                        column = cell[0].column;

                        String text = table.getCellText(row, column);
                        editText.setText(text);
                        editText.setSelection(text.length());

                        if (fullscreen)
                            editText.setVisibility(View.VISIBLE);
                        else {
                            updateEditorBounds();
                            editFrame.setVisibility(View.VISIBLE);
                        }

                        editText.requestFocus();

                        updateTitle();
                    }
                });
            }
        }, delay);
    }

    /**
     * Title shows the cell as 1-based row and column, e.g. row 3, column 0 gives 4 and 1. In table
     * mode 2 the row is shown unshifted and the column's header text is appended in brackets.
     */
    private void updateTitle() {
        String pattern = getString(R.string.edit_actionbar_title);

        String title = null;
        if (table.getMode() == 2) {
            title = String.format(pattern, row, column + 1) + " [" + table.getHeaderText(column) + "]";
        } else {
            title = String.format(pattern, row + 1, column + 1);
        }

        getActivity().setTitle(title);
    }

    /**
     * Each missing piece (activity, finishing state, service, focused view, window token) ends the
     * call quietly; the keyboard is hidden through the focused view's window token.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        if (activity.isFinishing())
            return;

        InputMethodManager im = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (im == null)
            return;

        View view = activity.getCurrentFocus();
        if (view == null)
            return;

        IBinder token = view.getWindowToken();
        if (token == null)
            return;

        im.hideSoftInputFromWindow(token, 0);
    }

    private void showKeyboard(View view) {
        // Focus first, because showSoftInput acts on a view that has focus.
        view.requestFocus();

        Context context = getActivity();
        if (context == null)
            return;

        InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(view, 0);
    }

    /**
     * Shrinks the fullscreen frame back onto the cell, then resets real bounds with
     * updateEditorBounds and stores fullscreen off. Does nothing while another animation runs or
     * when the cell has no view.
     */
    private void animateCollapse(boolean forceShowKeyboard) {
        if (animating)
            return;

        Animation animation = createCellAnimation();
        if (animation == null)
            return;

        boolean opened = getMainActivity().isKeyboardOpen();

        editText.setVisibility(View.INVISIBLE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editFrame.setAnimation(null);
                updateEditorBounds();
                prefs.setEditFullscreen(false);
                updateFullscreenIcon();
                adjustFloatingButtons();

                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();

                if (opened || forceShowKeyboard)
                    showKeyboard(editText);

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        editFrame.startAnimation(animation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ハンドラーのキャンセル
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        table = getMainActivity().getCsvFragment().getTable();

        prefs = new AppPreferences(getActivity());

        handler = new Handler();

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.edit_fragment, container, false);

        editText = rootView.findViewById(R.id.editText);

        // OR keeps the input type flags from the layout and only adds sentence capitalization.
        if (prefs.isAutoCapitalization()) {
            int type = editText.getInputType();
            type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            editText.setInputType(type);
        }

        floatingButtons = rootView.findViewById(R.id.floating_buttons);
        floatingButtons.setListener(floatingListener);

        if (prefs.isEditButtonOpen()) {
            floatingButtons.showButtons();
        }

        editFrame = rootView.findViewById(R.id.editFrame);

        layout = rootView.findViewById(R.id.layout);

        gestureDetector = new GestureDetector(getActivity(), gestureListener);

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // Consumes every touch on the layout so the detector sees complete gestures for
                // scrolling and tap-to-close.
                return true;
            }
        });

        ThemeColors colors = new ThemeColors(getActivity());
        editText.setTextColor(colors.getColor(1));
        editFrame.setBackgroundColor(colors.getColor(2));
        layout.setBackgroundColor(colors.getColor(7));

        // Bounds can only be measured after layout, so first placement waits for this one-shot
        // listener.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // 全画面表示時のeditTextの横パディング
        paddingLeft = HalnaUtils.dpToPx(getActivity(), 16);
        paddingRight = HalnaUtils.dpToPx(getActivity(), 16);

        return rootView;
    }

    public void refreshButtonPosition() {
        adjustFloatingButtons();
    }

    private final int animationDuration = 300; // ms

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the table and main menu groups while the editor is open.
        menu.setGroupVisible(R.id.menugroup_csv, false);
        menu.setGroupVisible(R.id.menugroup_main, false);
    }

    private boolean animating = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Code to modify the contents of the Layout can be written here
        // because view is instantiated

        Bundle args = getArguments();

        String text = null;

        // A fresh start reads the cell from the arguments. A restore uses the keys written in
        // onSaveInstanceState(Bundle), and those string literals must stay equal to rowKey,
        // columnKey, textKey and selectionKey. If the cell text is null, the editor closes instead of
        // opening empty.
        if (savedInstanceState == null) {
            row = args.getInt(ROW_KEY);
            column = args.getInt(COLUMN_KEY);

            text = table.getCellText(row, column);
            if (text != null) {
                editText.setText(text);
                editText.setSelection(text.length());
            } else {
                // 終了する
                finishIfIdle(getFragmentManager());
            }
        } else {
            row = savedInstanceState.getInt("row");
            column = savedInstanceState.getInt("column");
            editText.setText(savedInstanceState.getString("text"));
            editText.setSelection(savedInstanceState.getInt("selection"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closes the editor but still passes the item to super, so the method's result comes
            // from there.
            closeEditor();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves, then closes. In fullscreen the frame first shrinks back onto the cell and the back
     * stack is popped when the animation ends, or at once if the cell has no view. Ignored while
     * an animation is running.
     */
    public void closeEditor() {
        if (animating)
            return;

        saveEditedText();

        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
            return;

        if (prefs.isEditFullscreen()) {
            editText.setVisibility(View.INVISIBLE);

            Animation animation = createCellAnimation();
            if (animation == null) {
                editFrame.setVisibility(View.INVISIBLE);
                editFrame.setAnimation(null);

                hideKeyboard();
                finishIfIdle(fragmentManager);
                animating = false;
            } else {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        editFrame.setAnimation(null);

                        hideKeyboard();

                        animating = false;

                        // The animation may end after state was saved; then the pop is skipped and
                        // the editor stays.
                        if (!isStateSaved()) {
                            editFrame.setVisibility(View.INVISIBLE);
                            fragmentManager.popBackStack();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                editFrame.startAnimation(animation);
            }
        } else {
            hideKeyboard();

            finishIfIdle(fragmentManager);
        }
    }

    public void updateButtonPosition() {
        adjustFloatingButtons();
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * A drag scrolls the table and moves the frame by the same offset so it stays over its cell; a
     * confirmed single tap closes the editor.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener= new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        int[] offset = new int[2];

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            CsvCellView current = getCurrentCell();
            if (current != null) {
                // GestureDetector distances are previous minus current position, so negating them
                // gives the finger's motion; the returned pair is added to the frame's margins.
                offset = table.scrollWithView(current, -(int)distanceX, -(int)distanceY);
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams)editFrame.getLayoutParams();
                lp.leftMargin += offset[0];
                lp.topMargin += offset[1];
                editFrame.setLayoutParams(lp);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            closeEditor();
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Runs once on the first layout: places the frame over the cell, then 200 ms later either
     * expands it with the keyboard forced or shows the keyboard in cell mode, and makes the frame
     * visible in both cases. It removes itself, so later layouts do not move the frame.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateEditorBounds();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prefs.isEditFullscreen()) {
                        animateExpand(true);
                    } else {
                        showKeyboard(editText);
                    }

                    editFrame.setVisibility(View.VISIBLE);
                }
            }, 200);

            layout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };

    private FloatingButtons.ButtonListener floatingListener = new FloatingButtons.ButtonListener() {
        @Override
        public void onButtonSelected(int type) {
            // Button 1 toggles fullscreen, 2 moves to the next column, 3 to the next row; other
            // types are ignored.
            switch (type) {
                case 1:
                    boolean fullscreen = prefs.isEditFullscreen();
                    if (fullscreen)
                        animateCollapse(false);
                    else
                        animateExpand(false);
                    break;
                case 2:
                    moveRight();
                    break;
                case 3:
                    moveDown();
                    break;
            }
        }
    };

    private final String rowKey = "row";

    private final String columnKey = "column";

    private final String textKey = "text";

    private final String selectionKey = "selection";

    public EditFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(rowKey, row);
        outState.putInt(columnKey, column);
        outState.putString(textKey, editText.getText().toString());
        // Only the selection start is kept, so a selected range comes back as a cursor.
        outState.putInt(selectionKey, editText.getSelectionStart());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remembers whether the buttons were showing, read again in onCreateView on the next open.
        prefs.setEditButtonOpen(floatingButtons.isShown());
    }
}
