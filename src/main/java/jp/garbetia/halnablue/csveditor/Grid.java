/*
 * A spreadsheet-style RecyclerView that shows a CSV table as one adapter item per cell, with
 * per-row and per-column sizes, zoom, selection, search highlighting and scrolling helpers. Cell
 * text lives in the ObservableState data, and a flat item position is converted to and from row
 * and column with toIndex, rowOf and columnOf. CellSizes keeps base and zoomed pixel sizes
 * alongside the data's rows and columns. Structural edits change data and cellSizes first, then
 * notify the adapter, scroll back to the remembered first visible cell and refresh the row or
 * column guide. setCSVview, setRowGuide and setColumnGuide must be called before any method that
 * reads the mode or refreshes a guide.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

public class Grid extends RecyclerView
{
    /**
     * Set through setColumnGuide and setRowGuide and null until then; mode changes and row, column
     * or size edits call refreshAdapter, setZoom or updateLayout on them.
     */
    public ColumnGuide columnGuide = null;
    public RowGuide rowGuide = null;

    private GridAdapter adapter;

    /**
     * Null means no search highlighting; onBindViewHolder only builds a pattern when this is
     * non-null.
     */
    private String searchWord;

    /**
     * The public colours are assigned in applyStyle from the theme and can be read by other
     * classes.
     */
    public int gridLineColor;

    public int selectionColor;

    public  int searchHighlightColor;

    /**
     * The selection colour's RGB with alpha 80 out of 255, so whatever is drawn with it stays
     * partly see-through.
     */
    public int highlightAlphaColor;

    private int textColor;

    private int oddRowColor;

    /**
     * Applied to every cell's TextView on bind; setAutolinkMask resets the layout so bound cells
     * pick up the new mask.
     */
    private int autolinkMask;

    /**
     * Source of the mode and the zoom factor; getZoom falls back to 1 while this is null, but
     * getMode and isTitleFixed need it set.
     */
    private CsvView csvEditor;

    /**
     * The row count passed to the layout manager in title-fix mode, and the minimum row count for
     * getHeaderText to read a title from the data.
     */
    private int titleRowCount = 1;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same key for each value.
     */
    private final String superStateKey = "superState";

    private final String dataKey = "data";

    private final String firstPositionKey = "firstPosition";

    private final String firstLeftKey = "firstLeft";

    private final String firstTopKey = "firstTop";

    private final String selectionKey = "selection";

    private final String searchWordKey = "searchWord";

    /**
     * The Bundle stores only the file name under this key; the table itself goes to a file in the
     * app's private storage.
     */
    private final String saveDataKey = "savedata";

    private final String saveFileName = "SaveData.dat";

    /**
     * Base size after dpToSp conversion; zoomedTextSize is base times getZoom and is recomputed in
     * setTextSize, setZoom and onRestoreInstanceState.
     */
    private float baseTextSize;

    private float zoomedTextSize;
    public ObservableState data;
    /**
     * Three dp converted to pixels once at construction; it does not follow zoom.
     */
    public final int borderWidth;
    /**
     * Replaced, not updated, by onRestoreInstanceState, so other objects should not keep a
     * reference to it across a restore.
     */
    public CellSelection selection;

    private CsvView.CsvListener listener;

    private CsvGridLayoutManager layoutManager;

    /**
     * The listeners installed by the scroll helpers run their callback once and then clear this
     * field themselves.
     */
    private ScrollFinishedListener scrollFinishedListener;

    /**
     * Non-null only while notifyWhenScrollStops is polling; reset to null when the timer cancels
     * itself so that the next call starts a new timer.
     */
    private Timer scrollTimer = null;

    /**
     * Set by every notifyWhenScrollStops call and cleared by the timer tick that finds it set; a
     * tick that finds it already clear ends the polling.
     */
    private boolean scrollActive = false;

    private final CellSizes cellSizes;

    /**
     * Cell padding in pixels; zoomedPadding is basePadding times zoom and is applied to every
     * bound cell.
     */
    private int basePadding;

    private int zoomedPadding;

    public Grid(Context context)
    {
        this(context, null);
    }

    public Grid(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Creates the state first, then the adapter, then the layout manager and its decorations, and
     * applies the style last because applyStyle resets the layout manager's state.
     */
    public Grid(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        data = new ObservableState();

        borderWidth = dpToPixels(3);

        cellSizes = new CellSizes();

        basePadding = dpToPixels(4);

        // csvEditor is still null here, so getZoom returns 1 and zoomedPadding starts equal to
        // basePadding; setZoom recomputes it later.
        zoomedPadding = (int) (basePadding * getZoom());

        selection = new CellSelection();

        final GestureDetector gestureDetector = new GestureDetector(context, gestureListener);

        // The listener only feeds the gesture detector and returns false, so the RecyclerView
        // still handles the same events for scrolling and child touches.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                gestureDetector.onTouchEvent(motionEvent);

                return false;
            }
        });

        // The adapter reads data, so data must exist before this point; the layout manager is
        // built from this grid after the adapter is set.
        adapter = new CellAdapter();

        this.setAdapter(adapter);

        layoutManager = new CsvGridLayoutManager(this);

        this.setLayoutManager(layoutManager);

        // Both decorations come from the layout manager. RecyclerView calls decorations in the
        // order they were added, so the selection decoration is drawn after the lines.
        this.addItemDecoration(layoutManager.getLinesDecoration());

        this.addItemDecoration(layoutManager.getSelectionDecoration());

        applyStyle();
    }

    /**
     * Reads text size and colours from preferences and theme, derives the translucent highlight,
     * then redraws and resets the layout so bound cells rebind with the new colours.
     */
    public void applyStyle()
    {
        AppPreferences preferences = new AppPreferences(getContext());

        setTextSize(preferences.getTextSize());

        ThemeColors themeColors = new ThemeColors(getContext());

        textColor = themeColors.getColor(1);

        oddRowColor = themeColors.getColor(3);

        gridLineColor = themeColors.getColor(4);

        selectionColor = themeColors.getColor(5);

        searchHighlightColor = themeColors.getColor(8);

        highlightAlphaColor = Color.argb(
                80, Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor)
        );

        invalidate();

        // applyStyle can run again after construction; the null check covers a call made before
        // the layout manager exists.
        if (layoutManager != null) {
            layoutManager.resetState(true);
        }
    }

    /**
     * This field initializer runs before the constructor body, so the listener already exists when
     * the GestureDetector is built. A single tap that is not part of a double tap asks the
     * CsvListener to clear.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (listener != null) {
                listener.onClear();
            }
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Polls on a daemon Timer every 100 ms. Each call marks a scroll step; a tick that finds the
     * mark set clears it, and a tick that finds it clear posts onScrollFinished and stops the
     * timer. With calls at 0, 50 and 150 ms, the ticks at 100 and 200 ms clear the mark and the
     * tick at 300 ms reports. Without a listener the call does nothing.
     */
    public void notifyWhenScrollStops()
    {
        if (scrollFinishedListener == null) {
            return;
        }

        // Checks every 100 ms and reports once no scroll step happened during an interval
        if (scrollTimer == null) {
            // A Handler created with no arguments is bound to the calling thread's looper, so the
            // listener runs on that thread and not on the timer's thread.
            final Handler handler = new Handler();
            scrollTimer = new Timer(true);
            scrollTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    if (!scrollActive) {
                        if (scrollFinishedListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Checked again because the listener may be replaced with null
                                    // between the post and the run.
                                    if (scrollFinishedListener != null) {
                                        scrollFinishedListener.onScrollFinished();
                                    }
                                }
                            });
                        }
                        // The timer cancels itself from inside its own task; nulling the field
                        // lets a later call schedule a fresh timer.
                        if (scrollTimer != null) {
                            scrollTimer.cancel();
                            scrollTimer = null;
                        }
                    } else {
                        scrollActive = false;
                    }
                }
            }, 100L, 100L);
        }

        scrollActive = true;
    }

    /**
     * Passes 0 as the first row to the layout manager and refreshes both guides so their labels
     * follow the new layout.
     */
    private void enterNormalMode()
    {
        layoutManager.setFirstRow(0);

        rowGuide.refreshAdapter();

        columnGuide.refreshAdapter();
    }

    private void enterTitleFixMode()
    {
        // Same as normal mode but passes titleRowCount, which is 1, instead of 0.
        layoutManager.setFirstRow(titleRowCount);

        rowGuide.refreshAdapter();

        columnGuide.refreshAdapter();
    }

    private void scrollLayoutTo(int position, int left, int top)
    {
        layoutManager.scrollToPositionWithOffset(position, left, top);
    }

    /**
     * Negative when no cell is laid out; callers check for that before using it as a row or
     * column.
     */
    private int getFirstItemPosition()
    {
        return layoutManager.getFirstVisiblePosition();
    }

    /**
     * Returns null when the cell at that position is not currently laid out.
     */
    private CsvCellView getCellView(int position)
    {
        return layoutManager.findCellViewByPosition(position);
    }

    private int dpToPixels(int dp)
    {
        return HalnaUtils.dpToPx(getContext(), dp);
    }

    public void selectAll()
    {
        selection.selectAll();

        invalidate();
    }

    public void clearSelection()
    {
        selection.clearSelection();

        invalidate();
    }

    public boolean isTitleFixed()
    {
        return (csvEditor.getMode() == 2);
    }

    /**
     * Moves the selection from the first listed selected cell to the cell on its right and scrolls
     * by that cell's zoomed width, so the next column lands where the current one was. It returns
     * null without scrolling when nothing is selected, the cell is in the last column or its view
     * is not laid out.
     */
    public Cell scrollToSelectionNextColumn(final Runnable callback)
    {
        List<Cell> cells = selection.listCells(data);

        if (cells.size() == 0) {
            return null;
        }

        int row = cells.get(0).row;
        int column = cells.get(0).column;

        final int nextColumnIndex = column + 1;

        if (data.columnCount() <= nextColumnIndex) {
            return null;
        }

        CsvCellView cellView = getCellViewAt(row, column);

        if (cellView == null) {
            return null;
        }

        int xOffset = getZoomedColumnWidth(column);
        int yOffset = 0;
        int margin = 0;
        int x = layoutManager.getDecoratedLeft(cellView) - getPaddingLeft();
        int y = layoutManager.getDecoratedTop(cellView) - getPaddingTop();

        // If the current cell is partly hidden past the left or top padding, its negative offset
        // is added so the scroll also lines it up. Example: width 200 and x of -30 give an xOffset
        // of 170; y of -10 gives a yOffset of -10.
        if (x < margin) {
            xOffset += x;
        }

        if (y < margin) {
            yOffset += y;
        }

        // The callback is wrapped in a one-shot scroll-finished listener that removes itself after
        // running; it replaces any listener already set.
        if (callback != null) {
            setOnScrollFinishedListener(new ScrollFinishedListener() {
                @Override
                public void onScrollFinished()
                {
                    callback.run();
                    setOnScrollFinishedListener(null);
                }
            });
        }

        smoothScrollBy(xOffset, yOffset);

        // The selection moves at once, before the smooth scroll has finished.
        this.selectCell(row, nextColumnIndex);

        return new Cell(row, nextColumnIndex);
    }

    /**
     * Takes the first visible position and its offsets before anything changes, because they are
     * in pixels at the old zoom. Sizes, text and padding are then recomputed from getZoom, while
     * the offsets are rescaled with the passed factors, so the two only agree when getZoom already
     * returns newZoom.
     */
    public void setZoom(float newZoom, float oldZoom)
    {
        columnGuide.setZoom(newZoom, oldZoom);

        rowGuide.setZoom(newZoom, oldZoom);

        int firstPosition = getFirstItemPosition();

        int left = getFirstItemLeft();
        int top = getFirstItemTop();

        cellSizes.refreshZoomedSizes();

        zoomedTextSize = baseTextSize * getZoom();

        zoomedPadding = (int) (basePadding * getZoom());

        // Example: a left offset of -60 at oldZoom 1 and newZoom 2 becomes -120.
        left = (int) (left / oldZoom * newZoom);
        top = (int) (top / oldZoom * newZoom);

        // Skipped when nothing is laid out. The layout is invalidated before the scroll so the
        // next layout works from the refreshed zoomed sizes.
        if (firstPosition >= 0) {
            layoutManager.invalidateLayout();

            scrollLayoutTo(firstPosition, left, top);
        }
    }

    /**
     * The row is clamped to the last row, the column to the last column.
     */
    public void scrollToCellWithOffset(int row, int column, int left, int top)
    {
        // left and top are passed unchanged to the layout manager as the target cell's offsets.
        if (getRowCount() <= row) {
            row = getRowCount() - 1;
        }

        if (getColumnCount() <= column) {
            column = getColumnCount() - 1;
        }

        int position = data.toIndex(row, column);

        layoutManager.scrollToPositionWithOffset(position, left, top);
    }

    /**
     * When the cell is not laid out, it jumps there with scrollToPosition and the callback is not
     * run. Otherwise it smooth-scrolls by the smallest amount that brings the cell inside the
     * padded area, or runs the callback at once when no scroll is needed.
     */
    public void scrollCellIntoView(int row, int column, final Runnable callback)
    {
        int position = data.toIndex(row, column);

        View cellView = getCellView(position);

        if (cellView == null) {
            scrollToPosition(position);
        } else {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int rightLimit = getWidth() - getPaddingRight();
            int bottomLimit = getHeight() - getPaddingBottom();

            int left = cellView.getLeft();
            int top = cellView.getTop();
            int right = cellView.getRight();
            int bottom = cellView.getBottom();

            int xOffset = 0;
            int yOffset = 0;

            // The left and top checks run after the right and bottom checks, so for a cell bigger
            // than the viewport the left or top edge wins. Example: right limit 1000 and cell 900
            // to 1100 give 100; cell -50 to 1100 gives -50.
            if (rightLimit < right) {
                xOffset = right - rightLimit;
            }

            if (left < paddingLeft) {
                xOffset = left - paddingLeft;
            }

            if (bottomLimit < bottom) {
                yOffset = bottom - bottomLimit;
            }

            if (top < paddingTop) {
                yOffset = top - paddingTop;
            }

            if ((xOffset == 0) && (yOffset == 0)) {
                if (callback != null) {
                    callback.run();
                }
            } else {
                if (callback != null) {
                    this.setOnScrollFinishedListener(new ScrollFinishedListener() {
                        @Override
                        public void onScrollFinished()
                        {
                            callback.run();
                            setOnScrollFinishedListener(null);
                        }
                    });
                }

                smoothScrollBy(xOffset, yOffset);
            }
        }
    }

    /**
     * Only the one changed item is rebound. In mode 2 the column guide is also updated, since
     * getHeaderText reads its labels from row 0 of the data in that mode.
     */
    public void setCellText(int row, int column, String value)
    {
        data.setCell(row, column, value);

        int position = data.toIndex(row, column);

        adapter.notifyItemChanged(position);

        if (getMode() == 2) {
            columnGuide.updateLayout(true);
        }
    }

    /**
     * The pasted table can change many cells, so the whole data set is reported as changed.
     */
    public void setTableAt(int row, int column, CsvTable table)
    {
        data.pasteAt(table, row, column);

        adapter.notifyDataSetChanged();

        if (getMode() == 2) {
            columnGuide.updateLayout(true);
        }
    }

    /**
     * Inserts rowCount rows at row, taking text from the table rows and heights from rowHeights
     * where they exist and using null text or the default height beyond them. The first visible
     * cell and its offsets are remembered before the change and restored after it, falling back to
     * the origin when nothing is laid out.
     */
    public void insertRowsFromTable(
            int row, int rowCount, CsvTable table, int[] columnWidths, int[] rowHeights)
    {
        int firstRow = getFirstItemRow();
        int firstColumn = getFirstItemColumn();
        int firstLeft = getFirstItemLeft();
        int firstTop = getFirstItemTop();

        if ((firstRow < 0) || (firstColumn < 0)) {
            firstRow = 0;
            firstColumn = 0;
            firstLeft = 0;
            firstTop = 0;
        }

        // True when the grid had no rows before this insert. insertRowHeight then adds one default
        // column, which setColumnCount below replaces with one width per table column, taken from
        // columnWidths where it has entries.
        boolean addColumn = (cellSizes.getRowCount() == 0);

        for (int i = 0; i < rowCount; i++) {
            String[] lineData = null;

            if ((table != null) && (i < table.rowCount())) {
                lineData = table.getRow(i);
            }

            data.insertRow(row + i, lineData);

            if ((rowHeights != null) && (i < rowHeights.length)) {
                cellSizes.insertRowHeight(row + i, rowHeights[i]);
            } else {
                cellSizes.insertDefaultRow(row + i);
            }
        }

        if (addColumn && (table != null)) {
            int columnCount = table.columnCount();

            cellSizes.setColumnCount(columnCount);

            if (columnWidths != null) {
                for (int i = 0; (i < columnCount) && (i < columnWidths.length); i++) {
                    cellSizes.setColumnWidth(i, columnWidths[i]);
                }
            }
        }

        adapter.notifyDataSetChanged();

        // An insert above the first visible row shifts that row down so the same content stays at
        // the top. Example: first row 10 and 3 rows inserted at 5 give 13. An insert exactly at
        // the first row does not shift, so the new rows show at the top.
        if (row < firstRow) {
            firstRow += rowCount;
        }

        this.scrollLayoutTo(data.toIndex(firstRow, firstColumn), firstLeft, firstTop);

        rowGuide.refreshAdapter();
    }

    /**
     * Replaces the whole table with the parsed text, marks it unmodified and clears the selection.
     * Sizes are rebuilt with one entry per data row and column, using the given arrays where they
     * have entries, defaults beyond them and clamped values throughout; extra array entries are
     * ignored.
     */
    public void loadCsvText(String csvText, int[] rowHeights, int[] columnWidths, char delimiter)
    {
        data.parseCsv(csvText, delimiter);

        data.clearModified();

        selection.clearSelection();

        cellSizes.clearRowHeights();

        if (rowHeights != null) {
            for (int i = 0; i < data.rowCount(); i++) {
                if (i < rowHeights.length) {
                    cellSizes.appendRowHeight(rowHeights[i]);
                } else {
                    cellSizes.addDefaultRow();
                }
            }
        } else {
            for (int i = 0; i < data.rowCount(); i++) {
                cellSizes.addDefaultRow();
            }
        }

        // Column widths are cleared only after the rows are added, because appending a row height
        // adds a default column whenever there are none.
        cellSizes.clearColumnWidths();

        if (columnWidths != null) {
            for (int i = 0; i < data.columnCount(); i++) {
                if (i < columnWidths.length) {
                    cellSizes.appendColumnWidth(columnWidths[i]);
                } else {
                    cellSizes.addDefaultColumn();
                }
            }
        } else {
            for (int i = 0; i < data.columnCount(); i++) {
                cellSizes.addDefaultColumn();
            }
        }

        // The scroll to the top is set before the data-set change, so the new table is shown from
        // its first cell.
        scrollToPosition(0);

        adapter.notifyDataSetChanged();

        rowGuide.refreshAdapter();

        columnGuide.refreshAdapter();
    }

    /**
     * Empties every cell listed by the given selection, which need not be this grid's own
     * selection, and then rebinds all items.
     */
    public void clearSelectedCells(CellSelection selection)
    {
        List<Cell> cells = selection.listCells(data);

        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);

            data.setCell(cell.row, cell.column, "");
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Converts the touched view's adapter position into row and column and passes them to the
     * CsvListener together with the view.
     */
    public void onCellTouched(CsvCellView cellView)
    {
        int position = getChildAdapterPosition(cellView);

        int row = data.rowOf(position);
        int column = data.columnOf(position);

        if (listener != null) {
            listener.onCellClick(row, column, cellView);
        }
    }

    public void setDataListener(ObservableState.Listener dataListener)
    {
        data.addListener(dataListener);
    }

    /**
     * Scrolls the grid so that the given view shifts by dx and dy on screen, but never past the
     * padded edge. Example: dx of -20 with the view's left edge 50 pixels inside the padding gives
     * a scroll of 20 and returns -20. A view with no parent gets zero and no scroll.
     */
    public int[] scrollWithView(View view, int dx, int dy)
    {
        if (view.getParent() == null) {
            return new int[]{0, 0};
        }

        int paddingTop = getPaddingTop();
        int bottomLimit = getHeight() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int rightLimit = getWidth() - getPaddingRight();

        int top = layoutManager.getDecoratedTop(view);
        int bottom = layoutManager.getDecoratedBottom(view);
        int left = layoutManager.getDecoratedLeft(view);
        int right = layoutManager.getDecoratedRight(view);

        int scrollX;

        if (dx < 0) {
            if (paddingLeft < left) {
                scrollX = Math.min(left - paddingLeft, -dx);
            } else {
                scrollX = 0;
            }
        } else if (right < rightLimit) {
            // For dx of 0 or more, the maximum of the negative gap and -dx picks the smaller
            // movement, so the view's right edge stops at the right limit; a view already at or
            // past the limit does not move.
            scrollX = Math.max(right - rightLimit, -dx);
        } else {
            scrollX = 0;
        }

        int scrollY;

        if (dy < 0) {
            if (paddingTop < top) {
                scrollY = Math.min(top - paddingTop, -dy);
            } else {
                scrollY = 0;
            }
        } else if (bottom < bottomLimit) {
            scrollY = Math.max(bottom - bottomLimit, -dy);
        } else {
            scrollY = 0;
        }

        scrollBy(scrollX, scrollY);

        // How far the view actually moved on screen
        return new int[]{layoutManager.getDecoratedLeft(view) - left, layoutManager.getDecoratedTop(view) - top};
    }

    /**
     * Moves the selection from the first listed selected cell to the cell below and scrolls down
     * by that row's zoomed height. It returns null when nothing is selected, the cell is in the
     * last row or its view is not laid out.
     */
    public Cell scrollToSelectionNextRow(final Runnable callback)
    {
        List<Cell> cells = selection.listCells(data);

        if (cells.size() == 0) {
            return null;
        }

        int row = cells.get(0).row;
        int column = cells.get(0).column;

        final int nextRowIndex = row + 1;

        if (data.rowCount() <= nextRowIndex) {
            return null;
        }

        CsvCellView cellView = getCellViewAt(row, column);

        if (cellView == null) {
            return null;
        }

        int xOffset = 0;
        int yOffset = getZoomedRowHeight(row);
        int x = layoutManager.getDecoratedLeft(cellView) - getPaddingLeft();
        int y = layoutManager.getDecoratedTop(cellView) - getPaddingTop();

        // A cell hidden past the left padding is scrolled fully into view horizontally, and a
        // negative top is added to the row height. Example: height 120 and y of -40 give a yOffset
        // of 80.
        if (x < 0) {
            xOffset = x;
        }

        if (y < 0) {
            yOffset += y;
        }

        if (callback != null) {
            setOnScrollFinishedListener(new ScrollFinishedListener() {
                @Override
                public void onScrollFinished()
                {
                    callback.run();
                    setOnScrollFinishedListener(null);
                }
            });
        }

        smoothScrollBy(xOffset, yOffset);

        this.selectCell(nextRowIndex, column);

        return new Cell(nextRowIndex, column);
    }

    /**
     * Works in absolute content pixels. The current scroll is the sum of zoomed sizes before the
     * first visible cell minus that cell's left or top offset, and the target is the sum before
     * the given cell minus xOffset or yOffset. Example: columns 100 wide, first column 2 with
     * offset -30 gives 230; column 5 with xOffset 0 gives 500, so it scrolls by 270. It does
     * nothing when no cell is laid out.
     */
    public void scrollToCell(int row, int column, int xOffset, int yOffset)
    {
        if (layoutManager.getFirstVisiblePosition() < 0) {
            return;
        }

        int currentFirstColumn = getFirstItemColumn();
        int currentLeft = 0;

        for (int i = 0; i < currentFirstColumn; i++) {
            currentLeft += getZoomedColumnWidth(i);
        }

        currentLeft -= getFirstItemLeft();

        int currentFirstRow = getFirstItemRow();
        int currentTop = 0;

        for (int i = 0; i < currentFirstRow; i++) {
            currentTop += getZoomedRowHeight(i);
        }

        currentTop -= getFirstItemTop();

        int left = 0;

        for (int i = 0; i < column; i++) {
            left += getZoomedColumnWidth(i);
        }

        left -= xOffset;

        int top = 0;

        for (int i = 0; i < row; i++) {
            top += getZoomedRowHeight(i);
        }

        this.smoothScrollBy(left - currentLeft, top - yOffset - currentTop);
    }

    /**
     * Mirror of insertRowsFromTable for columns: table columns and widths are used where they
     * exist, defaults beyond them, and the first visible column moves right when the insert is
     * strictly to its left.
     */
    public void insertColumnsFromTable(
            int column, int columnCount, CsvTable table, int[] columnWidths, int[] rowHeights)
    {
        int firstRow = getFirstItemRow();
        int firstColumn = getFirstItemColumn();
        int firstLeft = getFirstItemLeft();
        int firstTop = getFirstItemTop();

        if ((firstRow < 0) || (firstColumn < 0)) {
            firstRow = 0;
            firstColumn = 0;
            firstLeft = 0;
            firstTop = 0;
        }

        // True when the grid had no rows before this insert. insertColumnWidth then adds one
        // default row, which setRowCount below replaces with one height per table row, taken from
        // rowHeights where it has entries.
        boolean addRow = (cellSizes.getRowCount() == 0);

        for (int i = 0; i < columnCount; i++) {
            String[] columnData = null;

            if ((table != null) && (i < table.columnCount())) {
                columnData = table.getColumn(i);
            }

            data.insertColumn(column + i, columnData);

            if ((columnWidths != null) && (i < columnWidths.length)) {
                cellSizes.insertColumnWidth(column + i, columnWidths[i]);
            } else {
                cellSizes.insertDefaultColumn(column + i);
            }
        }

        if (addRow && (table != null)) {
            int rowCount = table.rowCount();

            cellSizes.setRowCount(rowCount);

            if (rowHeights != null) {
                for (int i = 0; (i < rowCount) && (i < rowHeights.length); i++) {
                    cellSizes.setRowHeight(i, rowHeights[i]);
                }
            }
        }

        adapter.notifyDataSetChanged();

        if (column < firstColumn) {
            firstColumn += columnCount;
        }

        this.scrollLayoutTo(data.toIndex(firstRow, firstColumn), firstLeft, firstTop);

        columnGuide.refreshAdapter();
    }

    /**
     * Starts from the first visible cell and replaces the row, the column or both with the
     * selection's start, as chosen by the selection mode; mode 4 goes to the origin and any other
     * mode returns. Nothing happens on an empty table or when nothing is laid out.
     */
    public void scrollToSelection(CellSelection selection)
    {
        if (data.cellCount() == 0) {
            return;
        }

        int row = getFirstItemRow();
        int column = getFirstItemColumn();

        if ((row >= 0) && (column >= 0)) {
            int yOffset = 0;

            switch (selection.mode) {
                case 1:
                    row = selection.getRowStart();
                    break;
                case 3:
                    row = selection.getRowStart();
                    // falls through to also take the column
                case 2:
                    column = selection.getColStart();
                    break;
                case 4:
                    row = 0;
                    column = 0;
                    break;
                default:
                    return;
            }

            // The target is clamped to the last row and column before the visibility checks.
            if (data.rowCount() <= row) {
                row = data.rowCount() - 1;
            }

            if (data.columnCount() <= column) {
                column = data.columnCount() - 1;
            }

            int columnState = columnVisibility(column);
            int xOffset;

            // A positive state means the column is at or past the right edge, so the offset places
            // the cell's right edge at the right padding. Example: width 1080, no padding and a
            // column 200 wide give 880; other states align the cell to the start.
            if (columnState > 0) {
                xOffset = getWidth() - getPaddingRight() - getZoomedColumnWidth(column);
            } else {
                xOffset = 0;
            }

            int rowState = rowVisibility(row);

            if (rowState > 0) {
                yOffset = getHeight() - getPaddingBottom() - getZoomedRowHeight(row);
            }

            // The scroll only covers the axes that are not fully visible; when both states are 0,
            // no scroll happens.
            if ((columnState != 0) && (rowState != 0)) {
                scrollToCell(row, column, xOffset, yOffset);
            } else if (columnState != 0) {
                scrollToColumn(column, xOffset);
            } else if (rowState != 0) {
                scrollToRow(row, yOffset);
            }
        }
    }

    /**
     * Same position-to-cell mapping as onCellTouched, reported as a double click.
     */
    public void onCellDoubleTouched(CsvCellView cellView)
    {
        int position = getChildAdapterPosition(cellView);

        int row = data.rowOf(position);
        int column = data.columnOf(position);

        if (listener != null) {
            listener.onCellDoubleClick(row, column, cellView);
        }
    }

    /**
     * Same position-to-cell mapping as onCellTouched, reported as a long click.
     */
    public void onCellLongTouched(CsvCellView cellView)
    {
        int position = getChildAdapterPosition(cellView);

        int row = data.rowOf(position);
        int column = data.columnOf(position);

        if (listener != null) {
            listener.onCellLongClick(row, column, cellView);
        }
    }

    public int getColumnCount()
    {
        return adapter.getColumnCount();
    }

    /**
     * Returns the base, unzoomed widths list that CellSizes holds, not a copy, so changes to it
     * bypass clamping and the zoomed list.
     */
    public List<Integer> getColumnWidthList()
    {
        return cellSizes.getColumnWidths();
    }

    public ObservableState getData()
    {
        return data;
    }

    /**
     * Null on an empty table or when no cell is laid out.
     */
    public Cell getFirstCell()
    {
        if (data.cellCount() == 0) {
            return null;
        }

        int row = getFirstItemRow();
        int column = getFirstItemColumn();

        Cell cell = null;

        if ((row >= 0) && (column >= 0)) {
            cell = new Cell(row, column);
        }

        return cell;
    }

    /**
     * -1 when no cell is laid out.
     */
    public int getFirstItemColumn()
    {
        int position = getFirstItemPosition();

        if (position < 0) {
            return -1;
        }

        return data.columnOf(position);
    }

    public int getFirstItemLeft()
    {
        return layoutManager.getLeftOffset();
    }

    /**
     * Divides by zoom and truncates toward zero. Example: -45 at zoom 2 gives -22.
     */
    public int getFirstItemLeftZoom1()
    {
        return (int) (getFirstItemLeft() / getZoom());
    }

    public int getFirstItemRow()
    {
        int position = getFirstItemPosition();

        if (position < 0) {
            return -1;
        }

        return data.rowOf(position);
    }

    public int getFirstItemTop()
    {
        return layoutManager.getTopOffset();
    }

    public int getFirstItemTopZoom1()
    {
        return (int) (getFirstItemTop() / getZoom());
    }

    /**
     * These bounds are pixel values converted from dp when CellSizes was created, and setRowHeight
     * and setColumnWidth clamp to them.
     */
    public int getMaxColumnWidth()
    {
        return cellSizes.maxColumnWidth;
    }

    public int getMaxRowHeight()
    {
        return cellSizes.maxRowHeight;
    }

    public int getMinColumnWidth()
    {
        return cellSizes.minColumnWidth;
    }

    public int getMinRowHeight()
    {
        return cellSizes.minRowHeight;
    }

    public int getMode()
    {
        return csvEditor.getMode();
    }

    public int getRowCount()
    {
        return adapter.getRowCount();
    }

    public List<Integer> getRowHeightList()
    {
        return cellSizes.getRowHeights();
    }

    public String getSearchWord()
    {
        return searchWord;
    }

    public CellSelection getSelection()
    {
        return selection;
    }

    /**
     * Returns 1 until the CsvView is attached.
     */
    public float getZoom()
    {
        if (csvEditor == null) {
            return 1.0f;
        }
        return csvEditor.getZoom();
    }

    public float getZoomedTextSize()
    {
        return zoomedTextSize;
    }

    public void selectRow(int row)
    {
        selection.selectRow(row);

        invalidate();
    }

    public void selectColumn(int column)
    {
        selection.selectColumn(column);

        invalidate();
    }

    /**
     * Empties the table to the given size, marks it unmodified, clears the selection and rebuilds
     * all sizes with defaults. Column widths are cleared after rows are added for the same reason
     * as in loadCsvText.
     */
    public void resetData(int rowCount, int columnCount)
    {
        data.resetSize(rowCount, columnCount);

        data.clearModified();

        selection.clearSelection();

        cellSizes.clearRowHeights();

        for (int i = 0; i < rowCount; i++) {
            cellSizes.addDefaultRow();
        }

        cellSizes.clearColumnWidths();

        for (int i = 0; i < columnCount; i++) {
            cellSizes.addDefaultColumn();
        }

        scrollToPosition(0);

        adapter.notifyDataSetChanged();

        rowGuide.refreshAdapter();

        columnGuide.refreshAdapter();
    }

    /**
     * Codes where the column lies against the top row of laid-out cells: -2 fully left of it, -1
     * the leftmost column and clipped by the left padding (also returned when nothing is laid
     * out), 0 visible, 1 the rightmost and clipped by the right padding, 2 fully right of it.
     */
    public int columnVisibility(int column)
    {
        View leftView = layoutManager.getTopLeftView();
        View rightView = layoutManager.getTopRightView();

        if (leftView == null) {
            return -1;
        }

        int leftColumn = data.columnOf(layoutManager.getPosition(leftView));
        int rightColumn = data.columnOf(layoutManager.getPosition(rightView));

        int leftOffset = layoutManager.getDecoratedLeft(leftView) - getPaddingLeft();
        int rightOffset = layoutManager.getDecoratedRight(rightView) - (getWidth() - getPaddingRight());

        if (column == leftColumn) {
            if (leftOffset < 0) {
                return -1;
            } else {
                return 0;
            }
        } else if (column == rightColumn) {
            if (rightOffset > 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (column < leftColumn) {
            return -2;
        } else if (rightColumn < column) {
            return 2;
        }

        return 0;
    }


    public void selectCell(int row, int column)
    {
        selection.selectCell(row, column);

        invalidate();
    }

    /**
     * Same codes as columnVisibility for rows, taken from the top-left and bottom-left laid-out
     * cells.
     */
    public int rowVisibility(int row)
    {
        View topView = layoutManager.getTopLeftView();
        View bottomView = layoutManager.getBottomLeftView();

        if (topView == null) {
            return -1;
        }

        int topRow = data.rowOf(layoutManager.getPosition(topView));
        int bottomRow = data.rowOf(layoutManager.getPosition(bottomView));

        int topOffset = layoutManager.getDecoratedTop(topView) - getPaddingTop();
        int bottomOffset = layoutManager.getDecoratedBottom(bottomView) - (getHeight() - getPaddingBottom());

        if (row == topRow) {
            if (topOffset < 0) {
                return -1;
            } else {
                return 0;
            }
        } else if (row == bottomRow) {
            if (bottomOffset > 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (row < topRow) {
            return -2;
        } else if (bottomRow < row) {
            return 2;
        }

        return 0;
    }

    /**
     * Null table and arrays mean every new row gets null text and the default height.
     */
    public void insertEmptyRows(int row, int rowCount)
    {
        insertRowsFromTable(row, rowCount, null, null, null);
    }

    /**
     * Mode 1 labels columns from 1. In other modes the label is read from the data, or is empty while
     * the table has fewer than titleRowCount rows.
     */
    public String getHeaderText(int column)
    {
        // Each call needs csvEditor set, since it reads the mode.
        if (getMode() == 1) {
            return String.valueOf(column + 1);
        } else {
            if (getRowCount() < titleRowCount) {
                return "";
            } else {
                return data.getCell(0, column);
            }
        }
    }

    public void insertEmptyColumns(int column, int columnCount)
    {
        insertColumnsFromTable(column, columnCount, null, null, null);
    }

    public int getRowHeight(int row)
    {
        return cellSizes.getRowHeight(row);
    }

    /**
     * Removes up to rowCount rows starting at row, stopping when no row is left at that index.
     * Example: 10 rows and removeRows(8, 5) remove 2. Sizes are removed in step with the data so
     * their indexes stay aligned.
     */
    public void removeRows(int row, int rowCount)
    {
        if (getRowCount() <= row) {
            return;
        }

        int firstRow = getFirstItemRow();
        int firstColumn = getFirstItemColumn();
        int firstLeft = getFirstItemLeft();
        int firstTop = getFirstItemTop();

        if ((firstRow < 0) || (firstColumn < 0)) {
            firstRow = 0;
            firstColumn = 0;
            firstLeft = 0;
            firstTop = 0;
        }

        for (int i = 0; (i < rowCount) && (data.rowCount() > row); i++) {
            data.removeRow(row);

            cellSizes.removeRow(row);
        }

        adapter.notifyDataSetChanged();

        // If the removed range starts at or above the first visible row, the view restarts at the
        // removal point, clamped to the last row, with a top offset of 0. Example: first row 12
        // and removal at 5 give row 5.
        if (row <= firstRow) {
            firstRow = row;

            if (getRowCount() <= row) {
                firstRow = getRowCount() - 1;
            }

            firstTop = 0;
        }

        this.scrollLayoutTo(data.toIndex(firstRow, firstColumn), firstLeft, firstTop);

        rowGuide.refreshAdapter();

        invalidate();
    }

    /**
     * Expects the Bundle made by onSaveInstanceState. The table is read back from the named file,
     * which is deleted afterwards whether or not the read worked; a failed read is only printed
     * and leaves data as it was. Sizes, selection, search word and scroll position follow, then
     * the saved RecyclerView state, and the mode is applied last, which needs csvEditor set.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle = (Bundle) state;

        String saveDataFile = bundle.getString(saveDataKey);

        if (saveDataFile != null) {
            try (FileInputStream fis = getContext().openFileInput(saveDataFile);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                data.copyFrom((CsvTable) ois.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
            getContext().deleteFile(saveDataFile);
        }

        cellSizes.restoreSizes(bundle);

        selection = (CellSelection) bundle.getSerializable(selectionKey);

        // Recomputed because the zoom may differ from when the text size was last set.
        zoomedTextSize = baseTextSize * getZoom();

        setSearchWord(bundle.getString(searchWordKey));

        int firstPosition = bundle.getInt(firstPositionKey);
        int firstLeft = bundle.getInt(firstLeftKey);
        int firstTop = bundle.getInt(firstTopKey);

        if (firstPosition >= 0) {
            this.scrollLayoutTo(firstPosition, firstLeft, firstTop);
        }

        super.onRestoreInstanceState(bundle.getParcelable(superStateKey));

        setMode(csvEditor.getMode());
    }

    /**
     * Sizes, selection, scroll position and search word go into the Bundle, while a shallow copy
     * of the table is written to a private file with Java serialization. MODE_PRIVATE replaces any
     * earlier file of that name.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();

        bundle.putParcelable(superStateKey, super.onSaveInstanceState());

        cellSizes.saveSizes(bundle);

        bundle.putSerializable(selectionKey, selection);

        bundle.putInt(firstPositionKey, getFirstItemPosition());

        bundle.putInt(firstLeftKey, getFirstItemLeft());

        bundle.putInt(firstTopKey, getFirstItemTop());

        bundle.putString(searchWordKey, getSearchWord());

        try (FileOutputStream fos = getContext().openFileOutput(saveFileName, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(data.shallowCopy());
            oos.flush();

            // The file name is put into the Bundle only after the write succeeds, so a failed save
            // leaves restore with no file to read.
            bundle.putString(saveDataKey, saveFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bundle;
    }

    public int getColumnWidth(int column)
    {
        return cellSizes.getColumnWidth(column);
    }

    /**
     * Mirror of removeRows for columns: if the removed range starts at or left of the first
     * visible column, the view restarts at the removal point, clamped to the last column, with a
     * left offset of 0.
     */
    public void removeColumns(int column, int columnCount)
    {
        if (getColumnCount() <= column) {
            return;
        }

        int firstRow = getFirstItemRow();
        int firstColumn = getFirstItemColumn();
        int firstLeft = getFirstItemLeft();
        int firstTop = getFirstItemTop();

        if ((firstRow < 0) || (firstColumn < 0)) {
            firstRow = 0;
            firstColumn = 0;
            firstLeft = 0;
            firstTop = 0;
        }

        for (int i = 0; (i < columnCount) && (data.columnCount() > column); i++) {
            data.removeColumn(column);

            cellSizes.removeColumn(column);
        }

        adapter.notifyDataSetChanged();

        if (column <= firstColumn) {
            firstColumn = column;

            if (getColumnCount() <= column) {
                firstColumn = getColumnCount() - 1;
            }

            firstLeft = 0;
        }

        this.scrollLayoutTo(data.toIndex(firstRow, firstColumn), firstLeft, firstTop);

        columnGuide.refreshAdapter();

        invalidate();
    }

    public int getZoomedRowHeight(int row)
    {
        return cellSizes.getZoomedRowHeight(row);
    }

    /**
     * The old counts come from the data before resizing. Growth adds one default size per new
     * index up to the data's new count; shrinking removes from the end. Example: 5 to 8 rows adds
     * 3 entries; 8 to 5 removes indexes 7, 6 and 5.
     */
    public void setDimensions(int rowCount, int columnCount)
    {
        int tempRowCount = getRowCount();
        int tempColumnCount = getColumnCount();

        data.resizeTo(rowCount, columnCount);

        if (tempRowCount < rowCount) {
            while (++tempRowCount <= data.rowCount()) {
                cellSizes.addDefaultRow();
            }
        } else if (rowCount < tempRowCount) {
            while (rowCount <= --tempRowCount) {
                cellSizes.removeRow(tempRowCount);
            }
        }

        if (tempColumnCount < columnCount) {
            while (++tempColumnCount <= data.columnCount()) {
                cellSizes.addDefaultColumn();
            }
        } else if (columnCount < tempColumnCount) {
            while (columnCount <= --tempColumnCount) {
                cellSizes.removeColumn(tempColumnCount);
            }
        }

        adapter.notifyDataSetChanged();

        scrollToPosition(0);

        columnGuide.refreshAdapter();

        rowGuide.refreshAdapter();
    }

    public int getZoomedColumnWidth(int column)
    {
        return cellSizes.getZoomedColumnWidth(column);
    }

    /**
     * The height is clamped by CellSizes. The layout is reset with false here, while style, search
     * and autolink changes pass true.
     */
    public void setRowHeight(int row, int height)
    {
        cellSizes.setRowHeight(row, height);

        layoutManager.resetState(false);

        rowGuide.refreshAdapter();
    }

    public void setColumnWidth(int column, int width)
    {
        cellSizes.setColumnWidth(column, width);

        layoutManager.resetState(false);

        columnGuide.refreshAdapter();
    }

    public void setAutolinkMask(int autolinkMask)
    {
        this.autolinkMask = autolinkMask;

        layoutManager.resetState(true);
    }

    public void setCSVview(CsvView csvEditor)
    {
        this.csvEditor = csvEditor;
    }

    public void setColumnGuide(ColumnGuide columnGuide)
    {
        this.columnGuide = columnGuide;
    }

    public void setListener(CsvView.CsvListener listener)
    {
        this.listener = listener;
    }

    /**
     * Values other than 1 and 2 are ignored.
     */
    public void setMode(int mode)
    {
        if (mode == 1) {
            enterNormalMode();
        } else if (mode == 2) {
            enterTitleFixMode();
        }
    }

    /**
     * Replaces any earlier listener, including one-shot callbacks set by the scroll helpers; null
     * stops reports, and the polling timer still cancels itself on its next idle tick.
     */
    public void setOnScrollFinishedListener(ScrollFinishedListener listener)
    {
        scrollFinishedListener = listener;
    }

    public void setRowGuide(RowGuide rowGuide)
    {
        this.rowGuide = rowGuide;
    }

    /**
     * Null turns highlighting off. The layout reset makes cells rebind and pick up the new word.
     */
    public void setSearchWord(String searchWord)
    {
        this.searchWord = searchWord;

        layoutManager.resetState(true);
    }

    /**
     * The preference value is converted with dpToSp before being scaled by the current zoom.
     */
    public void setTextSize(float textSize)
    {
        baseTextSize = HalnaUtils.dpToSp(getContext(), textSize);

        zoomedTextSize = baseTextSize * getZoom();
    }

    /**
     * Clamps to the last row and column and jumps there without animation.
     */
    public void scrollToCell(int row, int column)
    {
        if (getRowCount() <= row) {
            row = getRowCount() - 1;
        }

        if (getColumnCount() <= column) {
            column = getColumnCount() - 1;
        }

        scrollToPosition(data.toIndex(row, column));
    }

    /**
     * Horizontal-only version of the absolute-pixel scroll in scrollToCell; offset is how far from
     * the start the column's left edge should land.
     */
    public void scrollToColumn(int column, int offset)
    {
        if (layoutManager.getFirstVisiblePosition() < 0) {
            return;
        }

        int currentFirstColumn = getFirstItemColumn();
        int currentLeft = 0;

        for (int i = 0; i < currentFirstColumn; i++) {
            currentLeft += getZoomedColumnWidth(i);
        }

        currentLeft -= getFirstItemLeft();

        int left = 0;

        for (int i = 0; i < column; i++) {
            left += getZoomedColumnWidth(i);
        }

        this.smoothScrollBy(left - offset - currentLeft, 0);
    }

    /**
     * Vertical-only version of the absolute-pixel scroll in scrollToCell; offset is how far from
     * the top the row's top edge should land.
     */
    public void scrollToRow(int row, int offset)
    {
        if (layoutManager.getFirstVisiblePosition() < 0) {
            return;
        }

        int currentFirstRow = getFirstItemRow();
        int currentTop = 0;

        for (int i = 0; i < currentFirstRow; i++) {
            currentTop += getZoomedRowHeight(i);
        }

        currentTop -= getFirstItemTop();

        int top = 0;

        for (int i = 0; i < row; i++) {
            top += getZoomedRowHeight(i);
        }

        this.smoothScrollBy(0, top - offset - currentTop);
    }

    /**
     * Returns null when that cell is not laid out.
     */
    public CsvCellView getCellViewAt(int row, int column)
    {
        int position = data.toIndex(row, column);

        return getCellView(position);
    }

    /**
     * Asks the selection for the edges of the cell at that index and reports only whether the cell
     * itself is selected.
     */
    public boolean isCellSelected(int row, int column)
    {
        int index = data.toIndex(row, column);

        CellSelection.CellEdges edges = selection.cellEdges(data, index);

        return edges.selected;
    }

    /**
     * Binds one CsvCellView per cell, with all styling values read from the grid's current fields.
     */
    private class CellAdapter extends GridAdapter
    {
        /**
         * $0 in a replacement string inserts the whole regex match, so each hit is wrapped in this
         * font tag.
         */
        private String highlightTemplate = "<font color=\"#FF0000\">$0</font>";

        @Override
        public int getItemCount()
        {
            if (data == null) {
                return 0;
            } else {
                return data.cellCount();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every item uses the same view type; the view gets a reference back to this grid.
            CsvCellView view = new CsvCellView(parent.getContext());

            view.setGrid(Grid.this);

            return new CellHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            CellHolder cellHolder = (CellHolder) viewHolder;

            // Padding, text size, colour and the autolink mask are set on every bind because
            // holders are reused and zoom, style or autolink may have changed since the view was
            // last bound.
            cellHolder.textView.setPadding(zoomedPadding, zoomedPadding, zoomedPadding, zoomedPadding);

            cellHolder.textView.setAutoLinkMask(autolinkMask);

            cellHolder.textView.setTextSize(zoomedTextSize);

            cellHolder.textView.setTextColor(textColor);

            // The search runs on the HTML-escaped text, so a search for & matches the escaped
            // &amp; in the cell.
            String txt = data.getCellByIndex(position);
            boolean matched = false;

            if (searchWord != null) {
                // Both are escaped, so the cell's own <, > and & show as text in the markup.
                Pattern pattern = Pattern.compile(Pattern.quote(TextUtils.htmlEncode(searchWord)), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

                String escaped = TextUtils.htmlEncode(txt);
                // Quoting makes regex characters in the search word literal, and the match ignores
                // case across lines.
                String highlighted = pattern.matcher(escaped).replaceAll(highlightTemplate);

                // Any replacement adds the template's tag text, so a length change shows that at
                // least one match was found. Example: searching b in a<b yields the escaped a&lt;
                // followed by a font tag around b.
                if (highlighted.length() != escaped.length()) {
                    matched = true;

                    // Newlines become <br> because HTML rendering treats plain newlines as spaces.
                    txt = highlighted.replace("\n", "<br>");
                }
            }

            if (matched) {
                cellHolder.textView.setText(Html.fromHtml(txt));

                cellHolder.textView.setBackgroundColor(searchHighlightColor);
            } else {
                // Unmatched cells alternate background by row: even rows transparent, odd rows
                // oddRowColor. The background is set on every bind because holders are reused and
                // may still carry the search colour.
                int row = data.rowOf(position);

                if (row % 2 == 0) {
                    cellHolder.textView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    cellHolder.textView.setBackgroundColor(oddRowColor);
                }

                cellHolder.textView.setText(txt);
            }
        }

        @Override
        int getRowCount()
        {
            if (data == null) {
                return 0;
            } else {
                return data.rowCount();
            }
        }

        @Override
        int getColumnCount()
        {
            if (data == null) {
                return 0;
            } else {
                return data.columnCount();
            }
        }

        /**
         * Holds the cell view's TextView, found by id inside the cell view.
         */
        private class CellHolder extends RecyclerView.ViewHolder
        {
            private TextView textView;

            public CellHolder(View view)
            {
                super(view);

                textView = view.findViewById(R.id.txtView);
            }
        }
    }

    /**
     * Adds row and column counts to the adapter so Grid.getRowCount and getColumnCount can read
     * them from it.
     */
    private abstract class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        abstract int getRowCount();

        abstract int getColumnCount();
    }

    /**
     * Base row heights and column widths in pixels, clamped to the min and max, each with a
     * parallel zoomed list holding base times zoom, truncated. Insert and append methods add a
     * default entry to the other dimension when it is empty, and remove methods clear the other
     * dimension once one becomes empty.
     */
    private class CellSizes
    {
        /**
         * The dp values are converted to pixels when CellSizes is created inside the Grid
         * constructor, where the context is already set.
         */
        final int defaultColumnWidth = dpToPixels(100);

        final int defaultRowHeight = dpToPixels(50);

        public final int minColumnWidth = dpToPixels(40);

        public final int maxColumnWidth = dpToPixels(720);

        public final int minRowHeight = dpToPixels(30);

        public final int maxRowHeight = dpToPixels(540);

        private final String rowHeightKey = "rowHeight";

        private final String columnWidthKey = "columnWidth";

        private ArrayList<Integer> rowHeights;

        private ArrayList<Integer> columnWidths;

        private List<Integer> zoomedRowHeights;

        private List<Integer> zoomedColumnWidths;

        public CellSizes()
        {
            rowHeights = new ArrayList<>();
            columnWidths = new ArrayList<>();

            zoomedRowHeights = new ArrayList<>();
            zoomedColumnWidths = new ArrayList<>();
        }

        /**
         * Rebuilds both zoomed lists from the base lists at the current zoom. Example: 101 pixels
         * at zoom 1.5 gives 151.
         */
        private void updateZoomedSizes()
        {
            float zoom = getZoom();

            zoomedColumnWidths.clear();
            for (int i = 0; i < columnWidths.size(); i++) {
                zoomedColumnWidths.add((int) (columnWidths.get(i) * zoom));
            }

            zoomedRowHeights.clear();
            for (int i = 0; i < rowHeights.size(); i++) {
                zoomedRowHeights.add((int) (rowHeights.get(i) * zoom));
            }
        }

        /**
         * Example: a height below minRowHeight becomes minRowHeight, one above maxRowHeight
         * becomes maxRowHeight, and anything between is kept.
         */
        private int clampRowHeight(int height)
        {
            if (height < minRowHeight) {
                height = minRowHeight;
            } else if (maxRowHeight < height) {
                height = maxRowHeight;
            }

            return height;
        }

        private int clampColumnWidth(int width)
        {
            if (width < minColumnWidth) {
                width = minColumnWidth;
            } else if (maxColumnWidth < width) {
                width = maxColumnWidth;
            }

            return width;
        }

        public void clearRowHeights()
        {
            rowHeights.clear();
            zoomedRowHeights.clear();
        }

        public void insertDefaultRow(int row)
        {
            insertRowHeight(row, defaultRowHeight);
        }

        /**
         * The zoomed entry is computed from the clamped value, so both lists keep the same length
         * and order.
         */
        public void insertRowHeight(int row, int height)
        {
            height = clampRowHeight(height);

            rowHeights.add(row, height);

            zoomedRowHeights.add(row, (int) (rowHeights.get(row) * getZoom()));

            if (columnWidths.size() == 0) {
                addDefaultColumn();
            }
        }

        /**
         * Puts the live base lists in the Bundle as Serializable; the zoomed lists are not saved
         * and are rebuilt on restore.
         */
        public void saveSizes(Bundle bundle)
        {
            bundle.putSerializable(rowHeightKey, rowHeights);

            bundle.putSerializable(columnWidthKey, columnWidths);
        }

        public void clearColumnWidths()
        {
            columnWidths.clear();
            zoomedColumnWidths.clear();
        }

        public void insertDefaultColumn(int column)
        {
            insertColumnWidth(column, defaultColumnWidth);
        }

        public void insertColumnWidth(int column, int width)
        {
            width = clampColumnWidth(width);

            columnWidths.add(column, width);

            zoomedColumnWidths.add(column, (int) (columnWidths.get(column) * getZoom()));

            if (rowHeights.size() == 0) {
                addDefaultRow();
            }
        }

        /**
         * Replaces the base lists with the bundled ones and recomputes the zoomed lists at the
         * current zoom.
         */
        public void restoreSizes(Bundle bundle)
        {
            rowHeights = (ArrayList<Integer>) bundle.getSerializable(rowHeightKey);

            columnWidths = (ArrayList<Integer>) bundle.getSerializable(columnWidthKey);

            updateZoomedSizes();
        }

        public void addDefaultRow()
        {
            appendRowHeight(defaultRowHeight);
        }

        public void appendRowHeight(int height)
        {
            height = clampRowHeight(height);

            rowHeights.add(height);

            zoomedRowHeights.add((int) (height * getZoom()));

            if (columnWidths.size() == 0) {
                addDefaultColumn();
            }
        }

        public void setRowHeight(int row, int height)
        {
            height = clampRowHeight(height);

            rowHeights.set(row, height);

            zoomedRowHeights.set(row, (int) (rowHeights.get(row) * getZoom()));
        }

        public void addDefaultColumn()
        {
            appendColumnWidth(defaultColumnWidth);
        }

        public void appendColumnWidth(int width)
        {
            width = clampColumnWidth(width);

            columnWidths.add(width);

            zoomedColumnWidths.add((int) (width * getZoom()));

            if (rowHeights.size() == 0) {
                addDefaultRow();
            }
        }

        public void setColumnWidth(int column, int width)
        {
            width = clampColumnWidth(width);

            columnWidths.set(column, width);

            zoomedColumnWidths.set(column, (int) (columnWidths.get(column) * getZoom()));
        }

        public int getRowCount()
        {
            return rowHeights.size();
        }

        /**
         * Replaces all heights with defaults and rebuilds both zoomed lists; column widths are
         * left as they are.
         */
        public void setRowCount(int rowCount)
        {
            clearRowHeights();

            for (int i = 0; i < rowCount; i++) {
                rowHeights.add(defaultRowHeight);
            }

            updateZoomedSizes();
        }

        public List<Integer> getRowHeights()
        {
            return rowHeights;
        }

        /**
         * Replaces all widths with defaults and rebuilds both zoomed lists; row heights are left
         * as they are.
         */
        public void setColumnCount(int columnCount)
        {
            clearColumnWidths();

            for (int i = 0; i < columnCount; i++) {
                columnWidths.add(defaultColumnWidth);
            }

            updateZoomedSizes();
        }

        public List<Integer> getColumnWidths()
        {
            return columnWidths;
        }

        /**
         * Removes the height at that index from both lists, and once no rows remain clears the
         * column widths too.
         */
        public void removeRow(int row)
        {
            rowHeights.remove(row);

            zoomedRowHeights.remove(row);

            if (rowHeights.size() == 0) {
                clearColumnWidths();
            }
        }

        public void refreshZoomedSizes()
        {
            updateZoomedSizes();
        }

        /**
         * Removes the width at that index from both lists, and once no columns remain clears the
         * row heights too.
         */
        public void removeColumn(int column)
        {
            columnWidths.remove(column);

            zoomedColumnWidths.remove(column);

            if (columnWidths.size() == 0) {
                clearRowHeights();
            }
        }

        public int getRowHeight(int row)
        {
            return rowHeights.get(row);
        }

        /**
         * Reads the cached zoomed value rather than multiplying on each call, so it is only as
         * current as the last refresh or insert.
         */
        public int getZoomedRowHeight(int row)
        {
            return zoomedRowHeights.get(row);
        }

        public int getColumnWidth(int column)
        {
            return columnWidths.get(column);
        }

        public int getZoomedColumnWidth(int column)
        {
            return zoomedColumnWidths.get(column);
        }
    }

    /**
     * The scroll helpers use one-shot implementations that run a callback and then unset
     * themselves.
     */
    public static interface ScrollFinishedListener
    {
        void onScrollFinished();
    }
}
