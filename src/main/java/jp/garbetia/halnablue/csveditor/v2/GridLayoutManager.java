/*
 * Lays out a CSV table's cells as a grid of fixed-size views in a RecyclerView that scrolls only
 * horizontally. The table maps each adapter position to a row and column; the fill code moves down
 * one row by adding table.columnCount(). ViewGrid mirrors the laid-out views as rows of cells.
 * onLayoutChildren places one reference cell, then adds columns to the right and rows downward
 * until the visible area is covered. scrollHorizontallyBy adds columns on the side it scrolls
 * toward and recycles those that leave the other side. A scrollToPosition or onItemsUpdated
 * request is kept in LayoutState for the next layout pass, and a decoration draws lines along the
 * grid.
 */
package jp.garbetia.halnablue.csveditor.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.garbetia.halnablue.csveditor.CsvCellView;
import jp.garbetia.halnablue.csveditor.CsvTable;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;

class GridLayoutManager
    extends RecyclerView.LayoutManager {

  /**
   * Laid-out views indexed as [grid row][grid column]; the top-left entry is the reference that
   * layout passes, scroll offsets and fills start from.
   */
  private ViewGrid cellGrid;
  /**
   * Holds a scroll-to or update request until the next onLayoutChildren call that handles it and
   * resets it to normal mode.
   */
  private LayoutState layoutState;
  private GridDividerDecoration decoration;

  private CsvTable table;

  /**
   * Divider stroke width: 1dp converted to pixels.
   */
  private int dividerWidth;

  private final int defaultCellWidthDp = 120;
  private final int defaultCellHeightDp = 60;

  /**
   * Every cell size derives from these: the reference cell gets them directly, and each filled
   * cell copies one edge pair from a neighbour.
   */
  private final int cellWidthPx;
  private final int cellHeightPx;

  /**
   * First table row that may be laid out; onLayoutChildren moves a start row above it down to it,
   * and vertical offsets count from it.
   */
  private int anchorPosition = 0;

  public GridLayoutManager(Context context, CsvTable table) {
    this.table = table;

    dividerWidth = HalnaUtils.dpToPx(context, 1);

    layoutState = new LayoutState();

    cellGrid = new ViewGrid();
    decoration = new GridDividerDecoration();

    cellWidthPx = HalnaUtils.dpToPx(context, defaultCellWidthDp);
    cellHeightPx = HalnaUtils.dpToPx(context, defaultCellHeightDp);
  }

  @Override
  public RecyclerView.LayoutParams generateDefaultLayoutParams() {
    return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public boolean canScrollVertically() {
    // Rows are filled only down to the visible bottom and never scrolled into view.
    return false;
  }

  @Override
  public boolean canScrollHorizontally() {
    return true;
  }

  /**
   * Records the first updated position so the next layout pass can replace only that cell in
   * place.
   */
  @Override
  public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
    super.onItemsUpdated(recyclerView, positionStart, itemCount);

    // A later update before the next layout pass overwrites this target.
    layoutState.mode = LayoutState.MODE_AFTER_UPDATED;
    layoutState.row = table.rowOf(positionStart);
    layoutState.column = table.columnOf(positionStart);
  }

  @Override
  public void scrollToPosition(int position) {
    layoutState.mode = LayoutState.MODE_SCROLL_TO;
    layoutState.row = table.rowOf(position);
    layoutState.column = table.columnOf(position);
    // Zero offsets put the target cell exactly at the top-left padding corner.
    layoutState.offsetX = 0;
    layoutState.offsetY = 0;

    requestLayout();
  }

  @Override
  public View findViewByPosition(int position) {
    // Linear scan over attached children; gives null when no child shows the position.
    int count = getChildCount();

    for (int i = 0 ; i < count ; i++) {
      View cell = getChildAt(i);
      int cellPosition = getPosition(cell);

      if (cellPosition == position) {
        return cell;
      }
    }

    return null;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    // With no rows at or after the anchor, every child goes and the grid is emptied; layoutState
    // is left untouched, so a pending request waits for a pass that has rows.
    if (table.rowCount() <= anchorPosition) {
      detachAndScrapAttachedViews(recycler);
      cellGrid.clear();
      return;
    }

    int row = anchorPosition;
    int column = 0;
    int reference_left = 0;
    int reference_top = 0;

    switch (layoutState.mode) {
      case LayoutState.MODE_NORMAL:
        // Keeps the current scroll by restarting from the cell now at the top-left, at its present
        // decorated corner.
        if (cellGrid.hasViews()) {
          int position = cellGrid.getFirstAdapterPosition();
          row = table.rowOf(position);
          column = table.columnOf(position);

          View current_top_left = cellGrid.getTopLeft();
          reference_left = getDecoratedLeft(current_top_left);
          reference_top = getDecoratedTop(current_top_left);
        } else {
          row = anchorPosition;
          column = 0;
          reference_left = getPaddingLeft();
          reference_top = getPaddingTop();
        }
        break;

      case LayoutState.MODE_SCROLL_TO:
        row = layoutState.row;
        column = layoutState.column;
        reference_left = getPaddingLeft() + layoutState.offsetX;
        reference_top = getPaddingTop() + layoutState.offsetY;
        break;

      // Swaps the view at the updated position for a fresh one with the same bounds and the same
      // grid slot, then returns without refilling. If no view shows that position, nothing
      // changes, unless no cell is laid out at all: then a normal pass fills the grid.
      case LayoutState.MODE_AFTER_UPDATED:
        int position = table.toIndex(layoutState.row, layoutState.column);

        CsvCellView cell = findCellByPosition(position);

        if (cell != null) {
          int cell_left = getDecoratedLeft(cell);
          int cell_top = getDecoratedTop(cell);
          int cell_right = getDecoratedRight(cell);
          int cell_bottom = getDecoratedBottom(cell);

          Point grid_pos = cellGrid.findViewPosition(cell);

          removeView(cell);
          View recycled_view = recycler.getViewForPosition(position);
          // The old decorated bounds are reused instead of cellWidthPx and cellHeightPx, so the
          // new view lines up with its neighbours.
          measureAndLayout(recycled_view, cell_left, cell_top, cell_right, cell_bottom);

          if (grid_pos != null) {
            cellGrid.clearView(grid_pos.x, grid_pos.y);
            cellGrid.setView(grid_pos.x, grid_pos.y, recycled_view);
          }
        }

        layoutState.reset();
        // The reset comes first, so the recursive call runs in normal mode and cannot enter this
        // branch again.
        if (cell == null && !cellGrid.hasViews()) {
          onLayoutChildren(recycler, state);
        }
        return;

      default:
        break;
    }

    // Every child is scrapped and the grid is rebuilt from one cell; getViewForPosition below can
    // reuse the scrapped views, unless clearRecycled has them discarded.
    detachAndScrapAttachedViews(recycler);
    if (layoutState.clearRecycled) {
      recycler.clear();
    }

    // A saved top-left or scroll-to row above the anchor is moved down to it.
    if (row < anchorPosition) {
      row = anchorPosition;
    }

    int position = table.toIndex(row, column);

    int cell_left = reference_left;
    int cell_top = reference_top;
    int cell_right = cell_left + cellWidthPx;
    int cell_bottom = cell_top + cellHeightPx;

    View reference_view = recycler.getViewForPosition(position);
    measureAndLayout(reference_view, cell_left, cell_top, cell_right, cell_bottom);
    // The grid now holds only this cell, so the fills below extend from it.
    cellGrid.resetWithView(reference_view);

    int visible_right = getWidth() - getPaddingRight();
    int visible_bottom = getHeight() - getPaddingBottom();

    // Columns are filled while the grid has one row, so each step adds one cell; then each new row
    // spans all those columns. For example, with width 1080, no padding and cellWidthPx 300, cells
    // occupy 0–300, 301–601, 602–902 and 903–1203, and filling stops at four columns. A fill
    // returns Integer.MIN_VALUE when the table has no more columns or rows.
    int edge;
    do {
      edge = fillRightColumn(recycler, state);
    } while (edge != Integer.MIN_VALUE && edge < visible_right);

    do {
      edge = fillBottomRow(recycler, state);
    } while (edge != Integer.MIN_VALUE && edge < visible_bottom);

    // Back to normal mode, so a scroll-to or update request applies to one pass only.
    layoutState.reset();
  }

  // Offset along the columns: width of the columns left of the top-left cell plus its shift.
  @Override
  public int computeHorizontalScrollOffset(RecyclerView.State state) {
    if (table.rowCount() <= anchorPosition) {
      return 0;
    }

    View top_left = cellGrid.getTopLeft();

    int top_left_column = getColumnOf(top_left);

    int offset = 0;

    // With cellWidthPx 300 and the top-left cell in column 3, the loop sums 900 before the shift
    // below.
    for (int i = 0 ; i < top_left_column ; i++) {
      offset += cellWidthPx;
    }

    int top_left_left = getDecoratedLeft(top_left);
    // A cell shifted 40px past getPaddingLeft() adds 40, so the example gives 940.
    offset -= top_left_left - getPaddingLeft();

    return offset;
  }

  // Offset along the rows from the anchor row: height of the rows above the top-left cell plus its shift.
  @Override
  public int computeVerticalScrollOffset(RecyclerView.State state) {
    if (table.rowCount() <= anchorPosition) {
      return 0;
    }

    View top_left = cellGrid.getTopLeft();

    int top_left_row = getRowOf(top_left);

    int offset = 0;

    // Counting starts at the anchor, so with anchor 0, cellHeightPx 150 and the top-left cell in
    // row 2 at the top padding, the offset is 300.
    for (int i = anchorPosition ; i < top_left_row ; i++) {
      offset += cellHeightPx;
    }

    int top_left_top = getDecoratedTop(top_left);
    offset -= top_left_top - getPaddingTop();

    return offset;
  }

  @Override
  public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
    if (table.columnCount() == 0) {
      return 0;
    }

    if (cellGrid.getColumnCount() == 0) {
      return 0;
    }

    int visible_left = getPaddingLeft();
    int visible_right = getWidth() - getPaddingRight();

    // Both the table and the grid must have columns and the adapter must have items; otherwise
    // nothing scrolls and 0 is reported as consumed.
    if (getItemCount() == 0) {
      return 0;
    }

    if (dx > 0) {
      int current_right = getDecoratedRight(cellGrid.getTopRight());
      // Free space is how far the rightmost column already reaches past the visible right edge,
      // never negative.
      int free_space = current_right - visible_right;

      if (free_space < 0) {
        free_space = 0;
      }

      // Columns are added until they cover dx. For example, with visible_right 1080, current_right
      // 1203 and dx 200, free space is 123; one more column ending at 1505 raises it to 425, so
      // all 200 is scrolled. If the last table column is already shown, dx is cut to the remaining
      // free space, and the returned amount tells RecyclerView how much was consumed.
      while (dx > free_space) {
        int new_right = fillRightColumn(recycler, state);
        if (new_right == Integer.MIN_VALUE) {
          dx = free_space;
          break;
        }

        free_space = new_right - visible_right;
        if (free_space < 0) {
          free_space = 0;
        }
      }

      // Shifting comes before recycling, so columns are dropped by their edges after the move.
      offsetChildrenHorizontal(-dx);
      recycleLeftColumns(recycler);
      return dx;
    }

    int current_left = getDecoratedLeft(cellGrid.getTopLeft());
    // For dx < 0, free space is the distance (zero or negative) by which the leftmost column
    // starts before the visible left edge.
    int free_space = current_left - visible_left;

    if (free_space > 0) {
      free_space = 0;
    }

    while (free_space > dx) {
      int new_left = fillLeftColumn(recycler, state);
      if (new_left == Integer.MIN_VALUE) {
        dx = free_space;
        break;
      }

      free_space = new_left - visible_left;
      if (free_space > 0) {
        free_space = 0;
      }
    }

    offsetChildrenHorizontal(-dx);
    recycleRightColumns(recycler);
    return dx;
  }

  /**
   * Adds the view, measures it to exactly the given box and places it there.
   */
  private void measureAndLayout(View view, int left, int top, int right, int bottom) {
    addView(view);

    view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));

    layoutDecorated(view, left, top, right, bottom);
  }

  /**
   * Removes and recycles whole columns from the left while the first column's right edge lies left
   * of the visible left edge, taking one view per grid row; returns the number of columns removed
   * and stops once the grid is empty.
   */
  private int recycleLeftColumns(RecyclerView.Recycler recycler) {
    if (cellGrid.getColumnCount() == 0) {
      return 0;
    }

    int visible_left = getPaddingLeft();

    int count = 0;
    int view_left = getDecoratedRight(cellGrid.getView(0, 0));

    while (view_left < visible_left) {
      for (int i = 0; i < cellGrid.getRowCount(); i++) {
        View v = cellGrid.getView(i, 0);
        removeAndRecycleView(v, recycler);
      }

      count++;
      cellGrid.removeFirstColumn();

      if (cellGrid.getColumnCount() == 0) {
        break;
      }

      view_left = getDecoratedRight(cellGrid.getView(0, 0));
    }

    return count;
  }

  private int recycleRightColumns(RecyclerView.Recycler recycler) {
    if (cellGrid.getColumnCount() == 0) {
      return 0;
    }

    int visible_right = getWidth() - getPaddingRight();

    int count = 0;

    int rightColumn = cellGrid.getColumnCount() - 1;

    // This holds the left edge of the last column; a column goes only when it lies entirely right
    // of the visible area.
    int view_right = getDecoratedLeft(cellGrid.getTopRight());

    while (visible_right < view_right) {
      for (int i = 0; i < cellGrid.getRowCount(); i++) {
        View v = cellGrid.getView(i, rightColumn);
        removeAndRecycleView(v, recycler);
      }

      count++;
      cellGrid.removeLastColumn();

      rightColumn--;

      if (rightColumn < 0) {
        break;
      }

      view_right = getDecoratedLeft(cellGrid.getTopRight());
    }

    return count;
  }

  /**
   * Adds the column just left of the current first column, one cell per grid row, each copying
   * that row's top and bottom. Returns the new left edge, or Integer.MIN_VALUE when the grid is
   * empty or table column 0 is already shown.
   */
  private int fillLeftColumn(RecyclerView.Recycler recycler, RecyclerView.State state) {
    if (cellGrid.getColumnCount() == 0) {
      return Integer.MIN_VALUE;
    }

    int columnCount = table.columnCount();
    View firstVisible = cellGrid.getTopLeft();
    int position = getPosition(firstVisible);

    int firstColumn = table.columnOf(position);

    if (firstColumn == 0) {
      return Integer.MIN_VALUE;
    }

    // One position back is the previous column in the top grid row; adding columnCount then steps
    // down one table row.
    position--;

    // A 1px gap is kept between columns: if the first column's left edge is 301, the new one spans
    // 300 − cellWidthPx to 300.
    int view_right = getDecoratedLeft(firstVisible) - 1;
    int view_left = view_right - cellWidthPx;

    ArrayList<View> newCells = new ArrayList<>();

    for (int i = 0; i < cellGrid.getRowCount(); i++) {
      View sibling = cellGrid.getView(i, 0);
      int view_top = getDecoratedTop(sibling);
      int view_bottom = getDecoratedBottom(sibling);

      View cellView = recycler.getViewForPosition(position);
      measureAndLayout(cellView, view_left, view_top, view_right, view_bottom);

      newCells.add(cellView);
      position += columnCount;
    }

    if (newCells.size() == 0) {
      return Integer.MIN_VALUE;
    }

    cellGrid.addFirstColumn(newCells);
    return view_left;
  }

  /**
   * Mirror of fillLeftColumn on the right: adds the next table column after the last one and
   * returns its right edge, or Integer.MIN_VALUE when the grid is empty or the last table column
   * is already shown.
   */
  private int fillRightColumn(RecyclerView.Recycler recycler, RecyclerView.State state) {
    if (cellGrid.getColumnCount() == 0) {
      return Integer.MIN_VALUE;
    }

    int columnCount = table.columnCount();
    int rightColumn = cellGrid.getColumnCount() - 1;
    View lastVisible = cellGrid.getTopRight();

    int position = getPosition(lastVisible);

    int lastColumn = table.columnOf(position);

    if (lastColumn + 1 == columnCount) {
      return Integer.MIN_VALUE;
    }

    position++;

    int view_left = getDecoratedRight(lastVisible) + 1;
    int view_right = view_left + cellWidthPx;

    ArrayList<View> newCells = new ArrayList<>();

    for (int i = 0; i < cellGrid.getRowCount(); i++) {
      View sibling = cellGrid.getView(i, rightColumn);
      int view_top = getDecoratedTop(sibling);
      int view_bottom = getDecoratedBottom(sibling);

      View cellView = recycler.getViewForPosition(position);
      measureAndLayout(cellView, view_left, view_top, view_right, view_bottom);

      newCells.add(cellView);
      position += columnCount;
    }

    if (newCells.size() == 0) {
      return Integer.MIN_VALUE;
    }

    cellGrid.addColumn(newCells);
    return view_right;
  }

  /**
   * Adds the table row below the bottom grid row. Its cells copy the bottom row's left and right
   * edges and start 1px below it. Returns the new bottom edge, or Integer.MIN_VALUE when the grid
   * is empty or no positions remain.
   */
  private int fillBottomRow(RecyclerView.Recycler recycler, RecyclerView.State state) {
    if (cellGrid.getRowCount() == 0) {
      return Integer.MIN_VALUE;
    }

    int itemCount = state.getItemCount();

    int bottomLeftPosition = getPosition(cellGrid.getBottomLeft());

    int nextPosition = bottomLeftPosition + table.columnCount();

    if (itemCount <= nextPosition) {
      return Integer.MIN_VALUE;
    }

    int view_top = getDecoratedBottom(cellGrid.getBottomLeft()) + 1;
    int view_bottom = view_top + cellHeightPx;

    ArrayList<View> newCells = new ArrayList<>();
    int bottomRow = cellGrid.getRowCount() - 1;

    // The loop stops at the item count, so a last row may hold fewer cells than the rows above.
    // For example, with the bottom-left cell at position 10, 5 columns and 17 items, only
    // positions 15 and 16 are added.
    for (int i = 0; i < cellGrid.getColumnCount() && nextPosition < itemCount; i++) {
      View sibling = cellGrid.getView(bottomRow, i);

      int view_left = getDecoratedLeft(sibling);
      int view_right = getDecoratedRight(sibling);

      View cellView = recycler.getViewForPosition(nextPosition++);
      measureAndLayout(cellView, view_left, view_top, view_right, view_bottom);
      newCells.add(cellView);
    }

    if (newCells.size() == 0) {
      return Integer.MIN_VALUE;
    }

    cellGrid.addRow(newCells);
    return view_bottom;
  }

  /**
   * Bottom-right cell of the grid, or null when it is empty; the decoration uses it as the extent
   * of its lines.
   */
  public View getLastView() {
    if (cellGrid.isEmpty()) {
      return null;
    }

    return cellGrid.getBottomRight();
  }

  public View getCell(int row, int column) {
    return cellGrid.getView(row, column);
  }

  public RecyclerView.ItemDecoration getDecoration() {
    return decoration;
  }

  private int getRowOf(View cell) {
    return table.rowOf(getPosition(cell));
  }

  private int getColumnOf(View cell) {
    return table.columnOf(getPosition(cell));
  }

  public int getRowCount() {
    return cellGrid.getRowCount();
  }

  public int getColumnCount() {
    return cellGrid.getColumnCount();
  }

  /**
   * Linear scan over children. The match is cast, so adapter views must be CsvCellView instances.
   */
  public CsvCellView findCellByPosition(int position) {
    for (int i = 0 ; i < getChildCount() ; i++) {
      View cell = getChildAt(i);

      if (getPosition(cell) == position) {
        return (CsvCellView) cell;
      }
    }

    return null;
  }

  /**
   * reset() reads the outer anchorPosition, so row returns to the anchor at each reset.
   */
  private class LayoutState {

    public final static int MODE_NORMAL = 0;
    public final static int MODE_SCROLL_TO = 1;
    public final static int MODE_AFTER_UPDATED = 2;

    public int row;
    public int column;
    public int offsetX;
    public int offsetY;
    public boolean clearRecycled;
    public int mode = MODE_NORMAL;

    public LayoutState() {
      reset();
    }

    public void reset() {
      row = anchorPosition;
      column = 0;
      offsetX = 0;
      offsetY = 0;
      clearRecycled = false;
      mode = MODE_NORMAL;
    }
  }

  /**
   * Cell lookups do no bounds checks; an index outside the grid throws from the ArrayList.
   */
  private class ViewGrid {
    private ArrayList<ArrayList<View>> rows;

    public ViewGrid() {
      rows = new ArrayList<>();
    }

    public void clear() {
      rows.clear();
    }

    public View getView(int row, int column) {
      return rows.get(row).get(column);
    }

    public void setView(int row, int column, View view) {
      rows.get(row).set(column, view);
    }

    /**
     * Used before setView during an in-place replacement of one cell.
     */
    public void clearView(int row, int column) {
      rows.get(row).set(column, null);
    }

    public void addFirstColumn(ArrayList<View> column) {
      for (int i = 0 ; i < rows.size() ; i++) {
        rows.get(i).add(0, column.get(i));
      }
    }

    /**
     * Removing the only column would leave empty row lists, so the rows are cleared; getRowCount
     * then gives 0 and hasViews gives false.
     */
    public void removeFirstColumn() {
      for (int i = 0 ; i < rows.size() ; i++) {
        rows.get(i).remove(0);
      }

      if (getColumnCount() == 0) {
        clear();
      }
    }

    public void addColumn(ArrayList<View> column) {
      for (int i = 0 ; i < rows.size() ; i++) {
        rows.get(i).add(column.get(i));
      }
    }

    public void addRow(ArrayList<View> row) {
      rows.add(row);
    }

    public void removeLastColumn() {
      for (int i = 0 ; i < rows.size() ; i++) {
        ArrayList<View> row = rows.get(i);

        row.remove(row.size() - 1);
      }

      if (getColumnCount() == 0) {
        clear();
      }
    }

    /**
     * Taken from the first row, so a shorter last row is not reflected.
     */
    public int getColumnCount() {
      if (rows.size() == 0) {
        return 0;
      }

      return rows.get(0).size();
    }

    public int getRowCount() {
      return rows.size();
    }

    public void resetWithView(View view) {
      clear();
      ArrayList<View> row = new ArrayList<>();
      row.add(view);
      rows.add(row);
    }

    public View getTopLeft() {
      if (rows.size() == 0) {
        return null;
      }

      return getView(0, 0);
    }

    public View getTopRight() {
      if (rows.size() == 0) {
        return null;
      }

      return getView(0, getColumnCount() - 1);
    }

    public View getBottomLeft() {
      if (rows.size() == 0) {
        return null;
      }

      return getView(getRowCount() - 1, 0);
    }

    public View getBottomRight() {
      if (rows.size() == 0) {
        return null;
      }

      return getView(getRowCount() - 1, getColumnCount() - 1);
    }

    public boolean hasViews() {
      return getRowCount() > 0;
    }

    public boolean isEmpty() {
      return getRowCount() == 0;
    }

    /**
     * Gives -1 for an empty grid instead of an adapter position.
     */
    public int getFirstAdapterPosition() {
      if (isEmpty()) {
        return -1;
      }

      View firstCell = getTopLeft();

      return getPosition(firstCell);
    }

    /**
     * The returned Point holds the grid row in x and the grid column in y, matching the order of
     * getView and setView.
     */
    public Point findViewPosition(View view) {
      for (int i = 0 ; i < rows.size() ; i++) {
        ArrayList<View> cells = rows.get(i);

        int column = cells.indexOf(view);

        if (column != -1) {
          return new Point(i, column);
        }
      }

      return null;
    }
  }

  /**
   * Draws a light grey line at the bottom of each grid row and at the right edge of each column.
   * The lines run from the parent's padding to the last cell's right and bottom, and fall next to
   * the 1px gaps the fills leave between cells.
   */
  private class GridDividerDecoration
      extends RecyclerView.ItemDecoration {

    private Paint dividerPaint;

    public GridDividerDecoration() {
      dividerPaint = new Paint();
      dividerPaint.setStrokeWidth(dividerWidth);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
      super.onDraw(c, parent, state);

      if (cellGrid.isEmpty()) {
        return;
      }

      dividerPaint.setColor(Color.LTGRAY);

      View lastCell = getLastView();

      int startX = parent.getPaddingLeft();
      int endX = getDecoratedRight(lastCell);
      int startY = parent.getPaddingTop();
      int endY = getDecoratedBottom(lastCell);

      for (int i = 0 ; i < getRowCount() ; i++) {
        View cell = getCell(i, 0);

        float y = getDecoratedBottom(cell);

        c.drawLine(startX, y, endX, y, dividerPaint);
      }

      for (int i = 0 ; i < getColumnCount() ; i++) {
        View cell = getCell(0, i);

        // The undecorated right edge is used here, while the row lines use decorated bottoms.
        float x = cell.getRight();

        c.drawLine(x, startY, x, endY, dividerPaint);
      }
    }
  }
}
