/*
 * Wraps the CSV grid, its row and column guides, two add buttons and an all-select button, all
 * inflated from one layout, and passes its table, selection and scrolling methods on to the grid.
 * Pinch zoom is handled here: the scale detector builds up a pending zoom, dispatchDraw previews
 * it by scaling the canvas, and the grid learns the new zoom only when the gesture ends. Zoom and
 * mode are kept in a Bundle across instance-state saves. After blockTouch, the rest of a gesture
 * is dropped until the next finger down.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

public class CsvView extends FrameLayout {

    // Listener shared with the grid, the guides and the buttons
    public interface CsvListener {
        void onAllSelectButtonClick();

        void onColumnTouch(int columnPosition, View view);

        void onColumnHeaderLongClick(int columnPosition, View view);

        void onCellDoubleClick(int rowPosition, int columnPosition, View view);

        void onCellClick(int position, int columnPosition);

        void onCellClick(int rowPosition, int columnPosition, View view);

        void onAddButtonLongClick(int mode);

        void onColumnLongClick(int columnPosition, View view);

        void onAddButtonClick(int mode);

        void onRowClick(int rowPosition, View view);

        void onRowResize(int rowPosition, int height);

        void onColumnHeaderClick(int columnPosition, View view);

        void onRowLongClick(int rowPosition, View view);

        void onColumnResize(int columnPosition, int width);

        void onCellLongClick(int rowPosition, int columnPosition, View view);

        void onClear();
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState;
     * headerKey holds the mode.
     */
    private final String superStateKey = "superState";
    private final String zoomKey = "zoom";
    private final String headerKey = "header";

    // Views
    private Grid grid;
    private RowGuide rowGuide;
    private ColumnGuide columnGuide;
    private AddButton rowAddButton;
    private AddButton columnAddButton;
    private AllSelectButton allSelectButton;

    private ScaleGestureDetector scaleDetector;
    /**
     * Multiplier that damps each raw scale factor; initScaleStep rescales it by screen density.
     */
    private float scaleSensitivity = 0.01F;
    /**
     * Committed zoom, the value the grid was last given; setZoom and the scale listener keep it
     * within [minZoom, maxZoom].
     */
    private float zoom = 1.0F;
    private final float minZoom = 0.6F;
    private final float maxZoom = 3.0F;
    /**
     * Zoom during a pinch; it starts from zoom at each gesture and is committed only in
     * onScaleEnd.
     */
    private float pendingZoom = 1.0F;
    /**
     * True between onScaleBegin and onScaleEnd; dispatchDraw scales the canvas only while it is
     * set.
     */
    private boolean scaling = false;
    /**
     * Set by blockTouch and cleared on the next ACTION_DOWN; while it is set, every touch event is
     * consumed unhandled.
     */
    private boolean touchBlocked = false;

    // Mode last passed to the grid (1 or 2, 0 until set)
    private int mode = 0;
    private CsvListener listener;

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Damps the raw factor toward 1: with sensitivity 0.01, a detector factor of 1.5 gives
            // 1 + 0.5 × 0.01 = 1.005, so each scale event moves the zoom only a little.
            float scaleFactor = 1.0F + (detector.getScaleFactor() - 1.0F) * scaleSensitivity;

            pendingZoom = pendingZoom * scaleFactor;

            // Clamps each step, so 2.99 × 1.005 = 3.005 stops at 3.0 and the preview never leaves
            // the allowed range.
            if (pendingZoom < minZoom)
                pendingZoom = minZoom;
            if (maxZoom < pendingZoom)
                pendingZoom = maxZoom;

            // Only redraws; the canvas scale in dispatchDraw shows the pending zoom while the grid
            // still works at the committed one.
            invalidate();
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            // Starts from the committed zoom, so a new pinch never picks up a leftover pending
            // value.
            pendingZoom = zoom;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            // Commits the pending value and hands the grid both the new and the previous zoom,
            // then clears scaling so dispatchDraw stops its canvas scale.
            float oldZoom = zoom;
            zoom = pendingZoom;

            grid.setZoom(zoom, oldZoom);
            scaling = false;
        }
    };

    private void initScaleStep() {
        // This rescales the field's current value, so it must run only once; at density 2.66 it
        // gives 0.01 / 1.33 × 2.66 = 0.02.
        double densityDpi = getContext().getResources().getDisplayMetrics().density;

        // The step is 0.01 at a density of 1.33
        scaleSensitivity = (float) (scaleSensitivity / 1.33 * densityDpi);
    }

    public CsvView(Context context) {
        this(context, null);
    }

    public CsvView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CsvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor preview nothing is inflated, so grid and the other child fields
        // stay null.
        if (isInEditMode())
            return;

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates with attach set to true, so the layout's views become children of this
        // FrameLayout.
        View contentView = LayoutInflater.from(context).inflate(R.layout.csv_view, this, true);

        // The grid is found first because both guides are bound to it, and setMode and applyTheme
        // below also call it.
        grid = contentView.findViewById(R.id.recyclerView_csv);
        grid.setCSVview(this);

        rowGuide = contentView.findViewById(R.id.recyclerView_rowguide);
        rowGuide.setGrid(grid);

        columnGuide = contentView.findViewById(R.id.recyclerView_columnguide);
        columnGuide.setGrid(grid);

        rowAddButton = contentView.findViewById(R.id.rowAddButton);
        columnAddButton = contentView.findViewById(R.id.columnAddButton);

        allSelectButton = contentView.findViewById(R.id.allSelectButton);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        // mode is still 0 here, so setMode(2) reaches the grid instead of returning early.
        setMode(2);
        applyTheme();
        initScaleStep();
    }

    private void enterNormalMode() {
        // Skips when already in mode 1, so the grid is not called again with the same mode.
        if (mode == 1) {
            return;
        }

        grid.setMode(1);

        mode = 1;
    }

    private void enterTitleFixMode() {
        if (mode == 2) {
            return;
        }

        grid.setMode(2);

        mode = 2;
    }

    public String getCsvText(char delimiter) {
        return getData().joinRows(delimiter);
    }

    public CellSelection getSelection() {
        return grid.getSelection();
    }

    public void setSearchWord(String searchWord) {
        grid.setSearchWord(searchWord);
    }

    public String getSearchWord() {
        return grid.getSearchWord();
    }

    public void scrollToCell(int rowPosition, int columnPosition) {
        // Zoom is reset and mode 1 (no fixed title row) set before the grid moves to the cell.
        setZoom(1.0F);
        setMode(1);
        grid.scrollToCell(rowPosition, columnPosition);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        grid.scrollBy(dx, dy);
    }

    public void setDimensions(int rowCount, int columnCount) {
        grid.setDimensions(rowCount, columnCount);
    }

    public void scrollToCellWithOffset(int rowPosition, int columnPosition, int dx, int dy) {
        grid.scrollToCellWithOffset(rowPosition, columnPosition, dx, dy);
    }

    public Cell getFirstCell() {
        return grid.getFirstCell();
    }

    public int getFirstItemRow() {
        return grid.getFirstItemRow();
    }

    public int getFirstItemColumn() {
        return grid.getFirstItemColumn();
    }

    public int getFirstItemTop() {
        return grid.getFirstItemTop();
    }

    public int getFirstItemLeft() {
        return grid.getFirstItemLeft();
    }

    /**
     * Extracts the current selection's range from the grid data; getDataAt does the same for any
     * given selection.
     */
    public CsvTable getSelectedData() {
        return grid.getData().extractRange(grid.getSelection());
    }

    public CsvTable getDataAt(CellSelection selection) {
        return grid.getData().extractRange(selection);
    }

    public void setDataListener(ObservableState.Listener listener) {
        grid.setDataListener(listener);
    }

    public void insertEmptyColumns(int columnPosition, int columnCount) {
        grid.insertEmptyColumns(columnPosition, columnCount);
    }

    public void scrollToSelection(CellSelection selection) {
        grid.scrollToSelection(selection);
    }

    public void selectColumn(int columnPosition) {
        grid.selectColumn(columnPosition);
    }

    public void selectRow(int rowPosition) {
        grid.selectRow(rowPosition);
    }

    public int getRowCount() {
        return grid.getRowCount();
    }

    public int getColumnCount() {
        return grid.getColumnCount();
    }

    public void removeColumns(int columnPosition, int columnCount) {
        grid.removeColumns(columnPosition, columnCount);
    }

    public int columnVisibility(int columnPosition) {
        return grid.columnVisibility(columnPosition);
    }

    public void selectRange(int rowPosition, int columnPosition) {
        grid.selectCell(rowPosition, columnPosition);
    }

    public void scrollCellIntoView(int rowPosition, int columnPosition, Runnable runnable) {
        grid.scrollCellIntoView(rowPosition, columnPosition, runnable);
    }

    public void removeRows(int rowPosition, int rowCount) {
        grid.removeRows(rowPosition, rowCount);
    }

    public void setCellText(int rowPosition, int columnPosition, String text) {
        grid.setCellText(rowPosition, columnPosition, text);
    }

    /**
     * Zoom is set back to 1.0 through setZoom before the grid loads the text and the size arrays.
     */
    public void loadCsv(String csvData, int[] rowHeights, int[] columnWidths, char delimiter) {
        setZoom(1.0F);
        grid.loadCsvText(csvData, rowHeights, columnWidths, delimiter);
    }

    public void resetData(int rowCount, int columnCount) {
        grid.resetData(rowCount, columnCount);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        grid.invalidate();
    }

    public void selectCell(int rowPosition, int columnPosition) {
        grid.selectCell(rowPosition, columnPosition);
    }

    public void setRowHeight(int rowPosition, int height) {
        grid.setRowHeight(rowPosition, height);
    }

    public int rowVisibility(int rowPosition) {
        return grid.rowVisibility(rowPosition);
    }

    public void setTableAt(int rowPosition, int columnPosition, CsvTable source) {
        grid.setTableAt(rowPosition, columnPosition, source);
    }

    public List<Integer> getColumnWidthList() {
        return grid.getColumnWidthList();
    }

    public void insertColumnsFromTable(int columnPosition, int columnCount, CsvTable source, int[] widths, int[] heights) {
        grid.insertColumnsFromTable(columnPosition, columnCount, source, widths, heights);
    }

    public void insertRowsFromTable(int rowPosition, int rowCount, CsvTable source, int[] widths, int[] heights) {
        grid.insertRowsFromTable(rowPosition, rowCount, source, widths, heights);
    }

    public void setColumnWidth(int columnPosition, int width) {
        grid.setColumnWidth(columnPosition, width);
    }

    public ObservableState getData() {
        return grid.getData();
    }

    public void insertEmptyRows(int rowPosition, int rowCount) {
        grid.insertEmptyRows(rowPosition, rowCount);
    }

    public void clearSelectedCells(CellSelection selection) {
        grid.clearSelectedCells(selection);
    }

    /**
     * The same listener object goes to the grid, both guides, both add buttons and the all-select
     * button, so callbacks from every part reach one handler.
     */
    public void setListener(final CsvListener listener) {
        this.listener = listener;

        grid.setListener(this.listener);
        rowGuide.setListener(this.listener);
        columnGuide.setListener(this.listener);

        rowAddButton.setListener(this.listener);
        columnAddButton.setListener(this.listener);

        allSelectButton.setListener(this.listener);
    }

    public void setAutolinkMask(int mask) {
        grid.setAutolinkMask(mask);
    }

    /**
     * Resizes the grid's existing data to 0 rows and 0 columns rather than replacing it.
     */
    public void clearData() {
        getData().resetSize(0, 0);
    }

    /**
     * Values other than 1 and 2 are ignored and leave the current mode as it is, for example a
     * restored 0.
     */
    public void setMode(int mode) {
        if (mode == 1)
            enterNormalMode();
        else if (mode == 2)
            enterTitleFixMode();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Clamps to [0.6, 3.0], so setZoom(5) gives 3.0, and passes the previous zoom so the grid gets
     * both values, as in onScaleEnd.
     */
    public void setZoom(float zoom) {
        if (zoom < minZoom)
            zoom = minZoom;
        if (maxZoom < zoom)
            zoom = maxZoom;

        float oldZoom = this.zoom;
        this.zoom = zoom;

        grid.setZoom(this.zoom, oldZoom);
    }

    public void clearSelection() {
        grid.clearSelection();
    }

    public void selectAll() {
        grid.selectAll();
    }

    public int getRowHeight(int rowPosition) {
        return grid.getRowHeight(rowPosition);
    }

    public int getColumnWidth(int columnPosition) {
        return grid.getColumnWidth(columnPosition);
    }

    /**
     * Dirty means the grid's data reports itself as modified.
     */
    public boolean isDirty() {
        return getData().isModified();
    }

    public float getZoom() {
        return zoom;
    }

    public List<Integer> getRowHeightList() {
        return grid.getRowHeightList();
    }

    public boolean isCellSelected(int rowPosition, int columnPosition) {
        return grid.isCellSelected(rowPosition, columnPosition);
    }

    public String getCellText(int rowPosition, int columnPosition) {
        return grid.getData().getCell(rowPosition, columnPosition);
    }

    public CsvCellView getCellView(int rowPosition, int columnPosition) {
        return grid.getCellViewAt(rowPosition, columnPosition);
    }

    public String getHeaderText(int columnPosition) {
        return grid.getHeaderText(columnPosition);
    }

    public int[] scrollWithView(View view, int dx, int dy) {
        return grid.scrollWithView(view, dx, dy);
    }

    public Cell scrollToSelectionNextColumn(Runnable runnable) {
        return grid.scrollToSelectionNextColumn(runnable);
    }

    public Cell scrollToSelectionNextRow(Runnable runnable) {
        return grid.scrollToSelectionNextRow(runnable);
    }

    /**
     * Drops the rest of the current gesture; dispatchTouchEvent clears the flag at the next
     * ACTION_DOWN.
     */
    public void blockTouch() {
        touchBlocked = true;
    }

    public void applyTheme() {
        // ThemeColors reads the theme preference when it is built; type 2 is the background color.
        ThemeColors theme = new ThemeColors(getContext());
        int backgroundColor = theme.getColor(2);
        setBackgroundColor(backgroundColor);

        grid.applyStyle();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the parent state plus zoom and mode; onRestoreInstanceState expects exactly this
        // Bundle layout.
        Bundle state = new Bundle();

        state.putParcelable(superStateKey, super.onSaveInstanceState());
        state.putFloat(zoomKey, zoom);
        state.putInt(headerKey, mode);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above. A missing zoom key reads
        // as 0.0, which setZoom clamps to 0.6, and a missing mode key reads as 0, which setMode
        // ignores.
        Bundle bundle = (Bundle) state;

        // Through setZoom, so the grid and both guides take the restored zoom too.
        setZoom(bundle.getFloat(zoomKey));
        setMode(bundle.getInt(headerKey));

        super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (scaling)
        {
            // Previews only the change since the committed zoom: with zoom 1.0 and pending 1.2,
            // the children are drawn scaled by 1.2 around the top-left corner.
            float scale = pendingZoom / zoom;

            canvas.scale(scale, scale);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A new finger down starts a fresh gesture, so a block from blockTouch lasts only until
        // then.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchBlocked = false;
        }

        // Returning true consumes the event, so neither the scale detector nor any child sees it.
        if (touchBlocked)
            return true;

        // Run the scale detector first, then let the children handle the event
        scaleDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
