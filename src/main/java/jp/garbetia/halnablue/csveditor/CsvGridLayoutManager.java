/*
 * Lays out CSV cells in a RecyclerView as a two-dimensional grid that scrolls both ways, and never
 * shows rows above firstRow. onLayoutChildren takes an anchor cell from the pending LayoutState
 * and places it. It then grows the grid right one column at a time and down one row at a time
 * until the padded area is covered. Scrolling calls the fill methods to add a row or column at the
 * leading edge and the recycle methods to drop those that left the trailing edge. ViewGrid mirrors
 * the attached views by visible row and column, and the fill, recycle, decoration and
 * scroll-metric methods all read it. Adapter positions map to data row and column through
 * grid.data, and the cell below is taken to be columnCount positions later.
 */
package jp.garbetia.halnablue.csveditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

/**
 * CSV データの表グリッド表示用 LayoutManager クラス.
 */
class CsvGridLayoutManager extends CSVLayoutManager {
	/**
	 * Supplies the data, zoomed row heights and column widths, colors, the selection and the row
	 * and column guides that scroll along with this grid.
	 */
	private Grid grid;
	private int firstRow = 0;			// 表示開始行
	private int lastPosition = -1;
	private LayoutState state;			// 次のレイアウトの初期状態

	/**
	 * Holds instructions for the next onLayoutChildren. scrollToPosition,
	 * scrollToPositionWithOffset, onItemsRemoved, resetState and invalidateLayout write it, and
	 * onLayoutChildren reads it and resets it once it has laid out cells.
	 */
	private class LayoutState {
		public int mode = 0;
		/**
		 * When set, the next layout clears the Recycler right after scrapping the attached views,
		 * so views kept from earlier layouts are not reused.
		 */
		public boolean needsSync;
		/**
		 * These hold the data row and column of the anchor cell; in mode 2 they hold the removed
		 * cell instead. offsetX and offsetY shift the anchor from the padded top-left corner and
		 * are read only in mode 1.
		 */
		public int firstRow, firstColumn, offsetX, offsetY;

		// mode:
		//  0:	表示中の左上セルを基準に再表示
		//  1:	指定された行、列と offset を基準に表示
		//  2:	削除されたセルの位置のビューを差し替える

		public LayoutState() {
			this.reset();
		}

		public void reset() {
			// Copies the manager's current firstRow, so a fresh state anchors at the first row
			// that may be shown.
			this.firstRow = CsvGridLayoutManager.this.firstRow;
			this.firstColumn = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			this.needsSync = false;
			this.mode = 0;
		}
	}

	// region レイアウト済み View の管理

	/**
	 * 表示中のセルを行、列の 2 次元で管理する
	 */
	private class ViewGrid {
		/**
		 * The outer list holds visible rows from top to bottom, and each inner list holds that
		 * row's views from left to right. getColumnCount reads only row 0, so the grid is treated
		 * as rectangular.
		 */
		private ArrayList<ArrayList<View>> rows;

		public ViewGrid() {
			this.rows = new ArrayList<ArrayList<View>>();
		}

		public void clear() {
			rows.clear();
		}

		/**
		 * Starts a fresh 1×1 grid holding only the anchor cell; onLayoutChildren calls it before
		 * filling right and then down.
		 */
		public void resetWith(View view) {
			clear();
			ArrayList<View> row = new ArrayList<View>();
			row.add(view);
			rows.add(row);
		}

		public void clearCell(int row, int col) {
			rows.get(row).set(col, null);
		}

		public void addRowLast(ArrayList<View> views) {
			rows.add(views);
		}

		public void addRowFirst(ArrayList<View> views) {
			rows.add(0, views);
		}

		/**
		 * Appends views.get(i) to row i, so the list needs at least one view per visible row.
		 */
		public void addColumnLast(ArrayList<View> views) {
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).add(views.get(i));
			}
		}

		public void addColumnFirst(ArrayList<View> views) {
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).add(0, views.get(i));
			}
		}

		/**
		 * The returned Point carries the row in x and the column in y, the reverse of screen x/y.
		 * It is null when the view is not in the grid.
		 */
		public Point indexOf(View view) {
			for (int i = 0; i < rows.size(); i++) {
				ArrayList<View> row = rows.get(i);
				int c = row.indexOf(view);
				if (c != -1) {
					return new Point(i, c);
				}
			}
			return null;
		}

		public void removeLastRow() {
			rows.remove(rows.size() - 1);
		}

		public void removeFirstRow() {
			rows.remove(0);
		}

		/**
		 * When the last column is gone, the empty row lists are dropped as well, so isEmpty and
		 * getRowCount then report an empty grid.
		 */
		public void removeLastColumn() {
			for (int i = 0; i < rows.size(); i++) {
				ArrayList<View> row = rows.get(i);
				row.remove(row.size() - 1);
			}
			if (getColumnCount() == 0) {
				clear();
			}
		}

		public void removeFirstColumn() {
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).remove(0);
			}
			if (getColumnCount() == 0) {
				clear();
			}
		}

		public int getColumnCount() {
			if (rows.size() == 0) {
				return 0;
			}
			return rows.get(0).size();
		}

		public int getRowCount() {
			return rows.size();
		}

		public View get(int row, int column) {
			return rows.get(row).get(column);
		}

		/**
		 * Each corner getter returns null on an empty grid rather than throwing.
		 */
		public View getTopLeft() {
			if (rows.size() == 0) {
				return null;
			}
			return get(0, 0);
		}

		public View getTopRight() {
			if (rows.size() == 0) {
				return null;
			}
			return get(0, getColumnCount() - 1);
		}

		public View getBottomLeft() {
			if (rows.size() == 0) {
				return null;
			}
			return get(getRowCount() - 1, 0);
		}

		public View getBottomRight() {
			if (rows.size() == 0) {
				return null;
			}
			return get(getRowCount() - 1, getColumnCount() - 1);
		}

		public boolean isNotEmpty() {
			return 0 < getRowCount();
		}

		public boolean isEmpty() {
			return getRowCount() == 0;
		}

		public void set(int row, int column, View view) {
			rows.get(row).set(column, view);
		}

		/**
		 * Returns -1 for an empty grid; otherwise the adapter position of the anchor view.
		 */
		public int getTopLeftPosition() {
			if (isEmpty()) {
				return -1;
			}
			View view = getTopLeft();
			return getPosition(view);
		}
	}
	/**
	 * Index 0,0 is the top-left view, the anchor that mode 0 relayout and the scroll offsets start
	 * from.
	 */
	private ViewGrid cells;

	// endregion

	// region コンストラクタ等

	/**
	 * CsvGridLayoutManager クラスの新しいインスタンスを初期化.
	 */
	public CsvGridLayoutManager(Grid grid) {
		super();
		this.grid = grid;
		this.state = new LayoutState();
		this.cells = new ViewGrid();
		// Both decoration constructors read grid's context, so grid must be assigned before these
		// lines run.
		this.linesDecoration = new GridLinesDecoration();
		this.selectionDecoration = new SelectionDecoration();
	}

	// endregion

	// region LayoutManagere のメソッドのオーバーライド

	/**
	 * 横方向にスクロール可能
	 *
	 * @return true
	 */
	@Override
	public boolean canScrollHorizontally () {
		return true;
	}

	/**
	 * 縦方向にスクロール可能
	 *
	 * @return true
	 */
	@Override
	public boolean canScrollVertically () {
		return true;
	}


	/**
	 * スクロールの始点 X 座標を取得
	 *
	 * @param state コンテキスト
	 * @return スクロールの始点 X 座標。表示する行が無ければ 0
	 */
	@Override
	public int computeHorizontalScrollOffset(RecyclerView.State state) {
		// Nothing is laid out when firstRow is at or past the row count, so the offset is 0.
		if (grid.getRowCount() <= firstRow) {
			return 0;
		}

		View topLeftView = getTopLeftView();
		int columnIndex = getColumnOf(topLeftView);
		int scrollX = 0;
		// Example: the top-left view is in column 3, columns are 100 px wide and its left edge is
		// at -20 with no padding. That gives 300 - (-20) = 320.
		for (int i = 0; i < columnIndex; i++) {
			scrollX += grid.getZoomedColumnWidth(i);
		}
		scrollX -= getDecoratedLeft(topLeftView) - getPaddingLeft();
		return scrollX;
	}

	/**
	 * スクロールの長さを取得
	 *
	 * @param state コンテキスト
	 * @return データの幅	データセットが空の場合はゼロを返す
	 * @see #computeHorizontalRange()
	 */
	@Override
	public int computeHorizontalScrollRange(RecyclerView.State state) {
		return computeHorizontalRange();
	}

	/**
	 * スクロールの始点 Y 座標を取得
	 *
	 * @param state コンテキスト
	 * @return スクロールの始点 Y 座標。firstRow から表示中の先頭行までの合計高さを元に返す。
	 */
	@Override
	public int computeVerticalScrollOffset(RecyclerView.State state) {
		if (grid.getRowCount() <= firstRow) {
			return 0;
		}

		View topLeftView = getTopLeftView();
		int rowIndex = getRowOf(topLeftView);
		int scrollY = 0;
		// The sum starts at firstRow because rows above it are never shown and are also left out
		// of computeVerticalRange.
		for (int i = firstRow; i < rowIndex; i++) {
			scrollY += grid.getZoomedRowHeight(i);
		}
		scrollY -= getDecoratedTop(topLeftView) - getPaddingTop();
		return scrollY;
	}

	/**
	 * Y 軸方向のスクロール範囲を取得
	 *
	 * @param state コンテキスト
	 * @return データの全体の高さ
	 * @see #computeVerticalRange()
	 */
	@Override
	public int computeVerticalScrollRange(RecyclerView.State state) {
		return computeVerticalRange();
	}

	/**
	 * 罫線を表示する RecyclerView.ItemDecoration クラスのインスタンスを取得
	 *
	 * @return 罫線を表示する RecyclerView.ItemDecoration クラスのインスタンス
	 */
	public RecyclerView.ItemDecoration getLinesDecoration() {
		return linesDecoration;
	}

	/**
	 * 罫線を表示する RecyclerView.ItemDecoration クラス
	 */
	private GridLinesDecoration linesDecoration;

	/**
	 * 選択範囲を表示する RecyclerView.ItemDecoration クラスのインスタンス
	 */
	public RecyclerView.ItemDecoration getSelectionDecoration() {
		return selectionDecoration;
	}

	/**
	 * 選択範囲を表示する RecyclerView.ItemDecoration クラス
	 */
	private SelectionDecoration selectionDecoration;

	/**
	 * 罫線を表示する RecyclerView.ItemDecoration クラス
	 */
	private class GridLinesDecoration extends RecyclerView.ItemDecoration {
		Paint linePaint;

		public GridLinesDecoration() {
			super();
			linePaint = new Paint();
			linePaint.setStrokeWidth(HalnaUtils.dpToPx(grid.getContext(), 1.0F));
		}

		@Override
		public void onDraw (Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(c, parent, state);

			if (cells.isEmpty()) {
				return;
			}

			// The color is read on every draw, so a change to grid.gridLineColor shows on the next
			// redraw.
			linePaint.setColor(grid.gridLineColor);

			View bottomRight = getBottomRightView();
			int left = parent.getPaddingLeft();
			int right = getDecoratedRight(bottomRight);
			// Each horizontal line sits at the bottom of a visible row, taken from its first cell.
			// It runs from the padding to the right edge of the bottom-right cell.
			for (int i = 0; i < getVisibleRowCount(); i++) {
				View view = getViewAt(i, 0);
				float y = getDecoratedBottom(view);
				c.drawLine(left, y, right, y, linePaint);
			}

			int top = parent.getPaddingTop();
			int bottom = getDecoratedBottom(bottomRight);
			// Each vertical line sits at the right edge of a visible column, taken from the top
			// row. It runs from the top padding to the bottom of the bottom-right cell.
			for (int i = 0; i < getVisibleColumnCount(); i++) {
				View view = getViewAt(0, i);
				float x = view.getRight();
				c.drawLine(x, top, x, bottom, linePaint);
			}
		}
	}

	/**
	 * 選択されたセルを強調表示するための RecyclerView.ItemDecoration クラス
	 */
	private class SelectionDecoration extends RecyclerView.ItemDecoration {
		Paint strokePaint;
		Paint fillPaint;

		public SelectionDecoration() {
			super();

			// 選択状態を表示する線を定義
			strokePaint = new Paint();
			strokePaint.setStrokeWidth(HalnaUtils.dpToPx(grid.getContext(), 4.0F));
			strokePaint.setStyle(Paint.Style.STROKE);

			// 選択状態の背景を定義
			fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
		}

		@Override
		public void onDraw (Canvas c, RecyclerView parent, RecyclerView.State state) {
			// データが空なら何もしない
			if (grid.data.rowCount() == 0) {
				return;
			}

			// 選択が無ければ何もしない
			if (grid.selection.getMode() == 0) {
				return;
			}

			// The box spans from the first selected visible cell in reading order to the last one,
			// so it is drawn as a single rectangle. bottomRight cannot be null here, because the
			// reverse scan reaches the same selected cell at the latest.
			SelectionDecoration.SelectionInfo topLeft = findFirstSelected();
			if (topLeft == null) {
				return;
			}
			SelectionDecoration.SelectionInfo bottomRight = findLastSelected();

			int left = getDecoratedLeft(topLeft.view);
			int top = getDecoratedTop(topLeft.view);
			int right = getDecoratedRight(bottomRight.view);
			int bottom = getDecoratedBottom(bottomRight.view);
			boolean leftFlag = topLeft.edges.left;
			boolean topFlag = topLeft.edges.top;
			boolean rightFlag = bottomRight.edges.right;
			boolean bottomFlag = bottomRight.edges.bottom;

			// 選択領域の背景を塗る
			fillPaint.setColor(grid.highlightAlphaColor);
			c.drawRect(left, top, right, bottom, fillPaint);

			// 選択領域の外形を描く。端が表示範囲外なら画面外まで伸ばす
			strokePaint.setColor(grid.selectionColor);
			// A false flag means the corner cell is not on that side's border of the selection.
			// That side is then moved 10 px past the view edge, so it is drawn off the canvas and
			// the box looks open toward that side.
			c.drawRect(
				(leftFlag ? left : -10),
				(topFlag ? top : -10),
				(rightFlag ? right : (getWidth() + 10)),
				(bottomFlag ? bottom : (getHeight() + 10)),
				strokePaint
			);
		}

		/**
		 * 選択されたセルの内、ページ一番左上のセルの情報を返す
		 *
		 * @return 選択されたセルの内、ページ一番左上のセルの情報。全部非選択なら null
		 */
		private SelectionDecoration.SelectionInfo findFirstSelected() {
			// Scans the visible cells row by row, left to right. Each cell's adapter position is
			// passed to grid.selection.cellEdges to test it.
			SelectionDecoration.SelectionInfo info = new SelectionDecoration.SelectionInfo();
			int rows = getVisibleRowCount();
			int columns = getVisibleColumnCount();
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					View view = getViewAt(row, column);
					int position = getPosition(view);
					CellSelection.CellEdges edges = grid.selection.cellEdges(grid.data, position);
					if (edges.selected) {
						info.view = view;
						info.position = position;
						info.edges = edges;
						return info;
					}
				}
			}
			return null;
		}

		/**
		 * 選択されたセルの内、ページ一番右下のセルの情報を返す
		 *
		 * @return 選択されたセルの内、ページ一番右下のセルの情報。全部非選択なら null
		 */
		private SelectionDecoration.SelectionInfo findLastSelected() {
			// Mirrors findFirstSelected and scans from the bottom-right visible cell backwards.
			SelectionDecoration.SelectionInfo info = new SelectionDecoration.SelectionInfo();
			int rows = getVisibleRowCount();
			int columns = getVisibleColumnCount();
			for (int row = rows - 1; row >= 0; row--) {
				for (int column = columns - 1; column >= 0; column--) {
					View view = getViewAt(row, column);
					int position = getPosition(view);
					CellSelection.CellEdges edges = grid.selection.cellEdges(grid.data, position);
					if (edges.selected) {
						info.view = view;
						info.position = position;
						info.edges = edges;
						return info;
					}
				}
			}
			return null;
		}

		/**
		 * 選択されたセルの情報保持
		 */
		private class SelectionInfo {
			View view;
			int position;
			CellSelection.CellEdges edges;
		}
	}

	/**
	 * スクロールの長さを取得
	 *
	 * @return データの全体の高さ。firstRow が行数以上の場合は 0
	 * @see #computeVerticalScrollRange(RecyclerView.State)
	 */
	private int computeVerticalRange() {
		// Example: 10 rows of 40 px, firstRow 0, a grid height of 500 and no padding give 400 +
		// 500 - 40 = 860. The extra viewport height minus the last row is what lets the last row
		// reach the top.
		int rowCount = grid.getRowCount();
		if (rowCount <= firstRow) {
			return 0;
		}
		int range = 0;
		for (int i = firstRow; i < rowCount; i++) {
			range += grid.getZoomedRowHeight(i);
		}
		range += grid.getHeight() - getPaddingTop() - getPaddingBottom();

		// 最終行が先頭に来るところまでスクロールできるようにする
		range -= grid.getZoomedRowHeight(rowCount - 1);
		return range;
	}

	/**
	 * スクロールの長さを取得
	 *
	 * @return データの幅	データセットが空の場合はゼロを返す
	 * @see #computeHorizontalScrollRange(RecyclerView.State)
	 */
	private int computeHorizontalRange() {
		// Uses the same formula as computeVerticalRange but always counts from column 0, because
		// columns are never hidden the way rows above firstRow are.
		int columnCount = grid.getColumnCount();
		if (columnCount == 0) {
			return 0;
		}
		int range = 0;
		for (int i = 0; i < columnCount; i++) {
			range += grid.getZoomedColumnWidth(i);
		}
		range += grid.getWidth() - getPaddingLeft() - getPaddingRight();
		range -= grid.getZoomedColumnWidth(columnCount - 1);
		return range;
	}

	/**
	 * 表示中の左上セルを基準に再レイアウトするよう状態を初期化
	 *
	 * @param clearRecycler true ならレイアウト時に Recycler をクリアする
	 */
	public void resetState(boolean clearRecycler) {
		// Mode 0 rebuilds around the current top-left cell and its on-screen position. needsSync
		// is only ever raised here, and the state reset after layout clears it.
		state.mode = 0;
		if (clearRecycler) {
			state.needsSync = true;
		}
		requestLayout();
	}

	/**
	 * 次回のレイアウト時に Recycler をクリアするよう指定する
	 */
	public void invalidateLayout() {
		// Does not request a layout; the flag waits for whatever layout runs next.
		state.needsSync = true;
	}

	/**
	 * 表示開始行をセット.
	 *
	 * @param firstRow 表示開始行
	 */
	public void setFirstRow(int firstRow) {
		// Rows above the new firstRow are then skipped by the layout clamp and by fillTop.
		this.firstRow = firstRow;
		resetState(false);
	}

	/**
	 * 表示させる要素の layout 情報を生成.
	 *
	 * @return 幅、高さとも WRAP_CONTENT の RecyclerView.LayoutParams オブジェクト
	 */
	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(
			RecyclerView.LayoutParams.WRAP_CONTENT,
			RecyclerView.LayoutParams.WRAP_CONTENT
		);
	}

	/**
	 * レイアウトの起点を変更する.
	 * @param position 表示開始 position
	 * @param offsetX 表示領域の左端を基準にした左上セルの左縁位置
	 * @param offsetY 表示領域の上端を基準にした左上セルの上縁位置
	 */
	public void scrollToPositionWithOffset(int position, int offsetX, int offsetY) {
		// The offsets are added to the padding. Example: offsetX -30 puts the cell's left edge 30
		// px left of the padded edge.
		state.mode = 1;
		state.firstRow = grid.data.rowOf(position);
		state.firstColumn = grid.data.columnOf(position);
		state.offsetX = offsetX;
		state.offsetY = offsetY;
		requestLayout();
	}

	/**
	 * 項目が削除されるレイアウトを追えるようにする.
	 * @param recyclerView RecyclerView オブジェクト
	 * @param positionStart 項目が削除される RecyclerView における先頭項目の position
	 * @param itemCount 削除項目数
	 */
	@Override
	public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
		super.onItemsRemoved(recyclerView, positionStart, itemCount);
		// Only the cell at positionStart is recorded. The next onLayoutChildren swaps just that
		// one view instead of rebuilding the grid.
		state.mode = 2;
		state.firstRow = grid.data.rowOf(positionStart);
		state.firstColumn = grid.data.columnOf(positionStart);
	}

	/**
	 * RecyclerView に子要素ビューをつける.
	 *
	 * LayoutState に応じて基準となる左上セルの行、列と位置を決め、そこから
	 * 表示範囲の右端、下端までセルを配置する。
	 *
	 * @param recycler RecyclerView.Recycler オブジェクト
	 * @param state RecyclerView.State オブジェクト
	 */
	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// 表示する行が無ければ、全てのビューを外して終了
		if (grid.data.rowCount() <= firstRow) {
			detachAndScrapAttachedViews(recycler);
			// Clearing cells keeps ViewGrid in step with the child list, which is now empty.
			cells.clear();
			return;
		}

		// 取り敢えず、layout 基準となる先頭 Cell の行、列と Cell の物理位置を設定
		int iFirstRow = firstRow;
		int iFirstColumn = 0;
		int firstLeft;
		int firstTop;
		switch (this.state.mode) {
			case 0:
				// Reuses the top-left view's data cell and pixel position, so a relayout leaves
				// the content where it was.
				if (cells.isNotEmpty()) {
					int topLeftPosition = cells.getTopLeftPosition();
					iFirstRow = grid.data.rowOf(topLeftPosition);
					iFirstColumn = grid.data.columnOf(topLeftPosition);
					View view = cells.getTopLeft();
					firstLeft = getDecoratedLeft(view);
					firstTop = getDecoratedTop(view);
				}
				else {
					// With nothing laid out yet, the anchor starts at the padded origin.
					firstLeft = getPaddingLeft();
					firstTop = getPaddingTop();
				}
				break;
			case 1:
				iFirstRow = this.state.firstRow;
				iFirstColumn = this.state.firstColumn;
				firstLeft = getPaddingLeft() + this.state.offsetX;
				firstTop = getPaddingTop() + this.state.offsetY;
				break;
			case 2: {
				// 削除されたセルの位置に、その position の新しいビューを配置し直す
				int removedPosition = grid.data.toIndex(this.state.firstRow, this.state.firstColumn);
				CsvCellView cell = findCellViewByPosition(removedPosition);
				if (cell != null) {
					int left = getDecoratedLeft(cell);
					int top = getDecoratedTop(cell);
					int right = getDecoratedRight(cell);
					int bottom = getDecoratedBottom(cell);
					Point rowCol = cells.indexOf(cell);
					removeView(cell);
					View view = recycler.getViewForPosition(removedPosition);
					measureAndLayout(view, left, top, right, bottom);
					// rowCol.x is the grid row and rowCol.y the grid column, as returned by
					// indexOf.
					if (rowCol != null) {
						cells.clearCell(rowCol.x, rowCol.y);
						cells.set(rowCol.x, rowCol.y, view);
					}
				}

				// Resetting before returning sends the next layout back to mode 0.
				this.state.reset();
				return;
			}
			default:
				firstLeft = 0;
				firstTop = 0;
				break;
		}

		// The whole grid is rebuilt from the anchor, so every attached view is scrapped first.
		detachAndScrapAttachedViews(recycler);

		if (this.state.needsSync) {
			recycler.clear();
		}

		// An anchor above firstRow, for example one left from before setFirstRow, is pulled down
		// to firstRow.
		if (iFirstRow < firstRow) {
			iFirstRow = firstRow;
		}

		// 基準のデータ位置を求めて、取得したビューにデータを設定、基準の表示位置に表示
		int position = grid.data.toIndex(iFirstRow, iFirstColumn);
		// The anchor cell takes its zoomed width and height from its data column and row.
		int right = firstLeft + grid.getZoomedColumnWidth(iFirstColumn);
		int bottom = firstTop + grid.getZoomedRowHeight(iFirstRow);
		View baseView = recycler.getViewForPosition(position);
		measureAndLayout(baseView, firstLeft, firstTop, right, bottom);

		// 一番左上のセルのレイアウトができたので、初期化
		cells.resetWith(baseView);

		int maxRight = getWidth() - getPaddingRight();
		int maxBottom = getHeight() - getPaddingBottom();

		int edge;
		// Columns are filled first, while only the anchor row exists, so each later fillBottom
		// copies every column's left and right edges from the row above. Each loop stops when the
		// new edge passes the padded edge or the data runs out with Integer.MIN_VALUE.
		do {
			edge = fillRight(recycler, state);
		} while (edge != Integer.MIN_VALUE && edge < maxRight);

		do {
			edge = fillBottom(recycler, state);
		} while (edge != Integer.MIN_VALUE && edge < maxBottom);
		// 全領域をレイアウト済にしたところで、状態を初期化
		this.state.reset();
	}

	/**
	 * 表示中の最下行の下に 1 行追加する Fill 系メソッド
	 * @return 行が追加されたら、追加した行の下端。
	 *         追加できなかったら Integer.MIN_VALUE
	 */
	private int fillBottom(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (cells.getRowCount() == 0) {
			return Integer.MIN_VALUE;
		}
		int dataCount = state.getItemCount();
		View baseView = cells.getBottomLeft();

		// The cell directly below the bottom-left view is columnCount positions later; reaching
		// the item count means there is no row below.
		int position = getPosition(baseView) + grid.data.columnCount();
		if (dataCount <= position) {
			return Integer.MIN_VALUE;
		}
		int iRow = grid.data.rowOf(position);

		// The new row starts one pixel below the previous row's bottom edge.
		int top = getDecoratedBottom(baseView) + 1;
		int bottom = top + grid.getZoomedRowHeight(iRow);
		ArrayList<View> views = new ArrayList<View>();
		int iLastRow = cells.getRowCount() - 1;
		// Each column's left and right edges are copied from the current last row, and the loop
		// stops early at the item count.
		for (int iColumn = 0; iColumn < cells.getColumnCount(); iColumn++, position++) {
			if (dataCount <= position) {
				break;
			}
			View sourceView = cells.get(iLastRow, iColumn);
			int left = getDecoratedLeft(sourceView);
			int right = getDecoratedRight(sourceView);
			View view = recycler.getViewForPosition(position);
			measureAndLayout(view, left, top, right, bottom);
			views.add(view);
		}

		// 新規に追加された View が無い場合は、データの最後に達したということ
		if (views.size() == 0) {
			return Integer.MIN_VALUE;
		}

		cells.addRowLast(views);

		return bottom;
	}

	/**
	 * 表示中の最上行の上に 1 行追加する Fill 系メソッド
	 * @return 行が追加されたら、追加した行の上端。
	 *         追加できなかったら Integer.MIN_VALUE
	 */
	private int fillTop(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (cells.isEmpty()) {
			return Integer.MIN_VALUE;
		}
		int columnCount = grid.data.columnCount();
		View baseView = cells.getTopLeft();
		// fillTop never adds rows above firstRow.
		if (getRowOf(baseView) == firstRow) {
			return Integer.MIN_VALUE;
		}

		int position = getPosition(baseView) - columnCount;
		int iRow = grid.data.rowOf(position);

		// The new row ends one pixel above the current top row.
		int bottom = getDecoratedTop(baseView) - 1;
		int top = bottom - grid.getZoomedRowHeight(iRow);
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < cells.getColumnCount(); i++) {
			View sourceView = cells.get(0, i);
			int left = getDecoratedLeft(sourceView);
			int right = getDecoratedRight(sourceView);
			View view = recycler.getViewForPosition(position);
			measureAndLayout(view, left, top, right, bottom);
			views.add(view);
			position++;
		}

		// 新規に追加された View が無い場合は、データの最後に達したということ
		if (views.size() == 0) {
			return Integer.MIN_VALUE;
		}

		cells.addRowFirst(views);

		return top;
	}

	/**
	 * 表示中の最右列の右に 1 列追加する Fill 系メソッド
	 * @return 列が追加されたら、追加した列の右端。
	 *         追加できなかったら Integer.MIN_VALUE
	 */
	private int fillRight(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (cells.getColumnCount() == 0) {
			return Integer.MIN_VALUE;
		}

		int columnCount = grid.data.columnCount();
		int iLastColumn = cells.getColumnCount() - 1;
		View baseView = cells.getTopRight();

		int position = getPosition(baseView);
		// Returns Integer.MIN_VALUE when the top-right cell is already in the last data column.
		if (grid.data.columnOf(position) + 1 == columnCount) {
			return Integer.MIN_VALUE;
		}
		// This is the next column in the same row. The loop below then steps columnCount positions
		// per visible row to walk down that column.
		position++;
		int iColumn = grid.data.columnOf(position);

		// Leaves a one-pixel gap after the current right edge, as fillBottom does vertically.
		int left = getDecoratedRight(baseView) + 1;
		int right = left + grid.getZoomedColumnWidth(iColumn);
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < cells.getRowCount(); i++) {
			View sourceView = cells.get(i, iLastColumn);
			int top = getDecoratedTop(sourceView);
			int bottom = getDecoratedBottom(sourceView);
			View view = recycler.getViewForPosition(position);
			measureAndLayout(view, left, top, right, bottom);
			views.add(view);
			position += columnCount;
		}

		// 新規に追加された View が無い場合は、データの最後に達したということ
		if (views.size() == 0) {
			return Integer.MIN_VALUE;
		}

		cells.addColumnLast(views);

		return right;
	}

	/**
	 * 表示中の最左列の左に 1 列追加する Fill 系メソッド
	 * @return 列が追加されたら、追加した列の左端。
	 *         追加できなかったら Integer.MIN_VALUE
	 */
	private int fillLeft(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (cells.getColumnCount() == 0) {
			return Integer.MIN_VALUE;
		}

		int columnCount = grid.data.columnCount();
		View baseView = cells.getTopLeft();

		int position = getPosition(baseView);
		// Returns Integer.MIN_VALUE when the leftmost visible column is data column 0.
		if (grid.data.columnOf(position) == 0) {
			return Integer.MIN_VALUE;
		}
		position--;
		int iColumn = grid.data.columnOf(position);

		int right = getDecoratedLeft(baseView) - 1;
		int left = right - grid.getZoomedColumnWidth(iColumn);
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < cells.getRowCount(); i++) {
			View sourceView = cells.get(i, 0);
			int top = getDecoratedTop(sourceView);
			int bottom = getDecoratedBottom(sourceView);
			View view = recycler.getViewForPosition(position);
			measureAndLayout(view, left, top, right, bottom);
			views.add(view);
			position += columnCount;
		}

		// 新規に追加された View が無い場合は、データの先頭に達したということ
		if (views.size() == 0) {
			return Integer.MIN_VALUE;
		}

		cells.addColumnFirst(views);

		return left;
	}

	// endregion

	// region onLayoutChildren() 処理のためのヘルパーメソッド

	/**
	 * レイアウトして表示範囲内に View を配置する.
	 *
	 * @param view RecyclerView.Recycler から取得した View
	 * @param left 左端位置
	 * @param top 上端の位置
	 * @param right 右端位置
	 * @param bottom 項目の下側位置
	 */
	private void measureAndLayout(View view, int left, int top, int right, int bottom) {
		// The view is attached first and then measured EXACTLY to the given box. Cell size
		// therefore comes from the zoomed sizes, not from the WRAP_CONTENT defaults.
		addView(view);

		view.measure(
			View.MeasureSpec.makeMeasureSpec(
				right - left,
				View.MeasureSpec.EXACTLY
			),
			View.MeasureSpec.makeMeasureSpec(
				bottom - top,
				View.MeasureSpec.EXACTLY
			)
		);
		layoutDecorated(view, left, top, right, bottom);
	}

	/**
	 * View が表示しているデータの行を取得
	 * @param view 対象の View
	 * @return データの行
	 */
	private int getRowOf(View view) {
		int position = getPosition(view);
		return grid.data.rowOf(position);
	}

	/**
	 * View が表示しているデータの列を取得
	 * @param view 対象の View
	 * @return データの列
	 */
	private int getColumnOf(View view) {
		int position = getPosition(view);
		return grid.data.columnOf(position);
	}


	/**
	 * Removes and recycles whole columns from the right while their left edge lies past the padded
	 * right edge; this runs after a scroll toward the left. It returns the number of columns
	 * removed and stops once the grid is empty.
	 */
	private int recycleColumnsFromRight(RecyclerView.Recycler recycler) {
		if (cells.getColumnCount() == 0) {
			return 0;
		}
		int maxRight = getWidth() - getPaddingRight();
		int numRemoved = 0;
		int i = cells.getColumnCount() - 1;
		int minLeft = getDecoratedLeft(cells.getTopRight());

		while (maxRight < minLeft) {
			for (int iRow = 0; iRow < cells.getRowCount(); iRow++) {
				View view = cells.get(iRow, i);
				removeAndRecycleView(view, recycler);
			}
			numRemoved++;
			cells.removeLastColumn();
			i--;
			if (i < 0) {
				break;
			}
			minLeft = getDecoratedLeft(cells.getTopRight());
		}
		return numRemoved;
	}

	/**
	 * Removes whole columns from the left while their right edge lies before the left padding, as
	 * happens after a scroll toward the right.
	 */
	private int recycleColumnsFromLeft(RecyclerView.Recycler recycler) {
		if (cells.getColumnCount() == 0) {
			return 0;
		}
		int minLeft = getPaddingLeft();
		int numRemoved = 0;
		int maxRight = getDecoratedRight(cells.get(0, 0));
		while (maxRight < minLeft) {
			for (int i = 0; i < cells.getRowCount(); i++) {
				View view = cells.get(i, 0);
				removeAndRecycleView(view, recycler);
			}
			numRemoved++;
			cells.removeFirstColumn();
			if (cells.getColumnCount() == 0) {
				break;
			}
			maxRight = getDecoratedRight(cells.get(0, 0));
		}
		return numRemoved;
	}

	/**
	 * Removes whole rows from the bottom while their top edge lies below the padded bottom.
	 */
	private int recycleRowsFromBottom(RecyclerView.Recycler recycler) {
		if (cells.isEmpty()) {
			return 0;
		}
		int maxBottom = getHeight() - getPaddingBottom();
		int numRemoved = 0;
		int numRows = cells.getRowCount();
		int minTop = getDecoratedTop(cells.getBottomLeft());
		int i = numRows - 1;
		while (maxBottom < minTop) {
			for (int iCol = 0; iCol < cells.getColumnCount(); iCol++) {
				View view = cells.get(i, iCol);
				removeAndRecycleView(view, recycler);
			}
			numRemoved++;
			cells.removeLastRow();
			i--;
			if (i < 0) {
				break;
			}
			minTop = getDecoratedTop(cells.getBottomLeft());
		}
		return numRemoved;
	}

	/**
	 * Removes whole rows from the top while their bottom edge lies above the top padding. If every
	 * row goes, cells becomes empty.
	 */
	private int recycleRowsFromTop(RecyclerView.Recycler recycler) {
		if (cells.isEmpty()) {
			return 0;
		}
		int minTop = getPaddingTop();
		int numRemoved = 0;
		int maxBottom = getDecoratedBottom(cells.get(0, 0));
		while (maxBottom < minTop) {
			for (int iCol = 0; iCol < cells.getColumnCount(); iCol++) {
				View view = cells.get(0, iCol);
				removeAndRecycleView(view, recycler);
			}
			numRemoved++;

			cells.removeFirstRow();
			if (cells.isEmpty()) {
				break;
			}
			maxBottom = getDecoratedBottom(cells.get(0, 0));
		}
		return numRemoved;
	}

	// endregion

	// region 表示中のセルの参照

	/**
	 * 表示開始データの position を取得
	 *
	 * @return 表示開始データの position 非表示時は -1。
	 */
	public int getFirstVisiblePosition() {
		if (cells.isEmpty()) return -1;
		View view = getTopLeftView();
		return getPosition(view);
	}

	/**
	 * 表示開始 View の左端の offset 座標を取得
	 * @return 左端の offset 座標、非表示時は 0
	 */
	public int getLeftOffset() {
		// This can be negative when the top-left cell is partly scrolled out. Passing it and
		// getTopOffset to scrollToPositionWithOffset with getFirstVisiblePosition lays the grid
		// out at the same place.
		if (cells.isEmpty()) return 0;
		int firstLeft;
		View view = getTopLeftView();
		firstLeft = getDecoratedLeft(view);
		firstLeft = firstLeft - getPaddingLeft();

		return firstLeft;
	}

	/**
	 * 表示開始 View の上端の offset 座標を取得
	 * @return 上端の offset 座標、非表示時は 0
	 */
	public int getTopOffset() {
		View view;
		int firstTop;
		if (cells.isEmpty()) return 0;
		view = getTopLeftView();
		firstTop = getDecoratedTop(view);
		firstTop = firstTop - getPaddingTop();

		return firstTop;
	}

	public View getTopLeftView() {
		if (cells.isEmpty()) return null;
		return cells.getTopLeft();
	}

	public View getTopRightView() {
		if (cells.isEmpty()) return null;
		return cells.getTopRight();
	}

	public View getBottomLeftView() {
		if (cells.isEmpty()) return null;
		return cells.getBottomLeft();
	}

	public View getBottomRightView() {
		if (cells.isEmpty()) return null;
		return cells.getBottomRight();
	}

	/**
	 * These counts come from ViewGrid, not from getChildCount.
	 */
	public int getVisibleRowCount() {
		return cells.getRowCount();
	}

	public int getVisibleColumnCount() {
		return cells.getColumnCount();
	}

	/**
	 * Every child is cast to CsvCellView; a child of another type would throw ClassCastException.
	 */
	public CsvCellView findCellViewByPosition(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (getPosition(view) == position) {
				return (CsvCellView)view;
			}
		}
		return null;
	}

	@Override
	public View findViewByPosition(int position) {
		// A linear scan over attached children, matched by adapter position.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (getPosition(view) == position) {
				return view;
			}
		}
		return null;
	}

	/**
	 * The indices are visible grid indices, not data row and column.
	 */
	public View getViewAt(int row, int column) {
		return cells.get(row, column);
	}

	// endregion

	// region スクロール処理

	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (this.grid.data.columnCount() == 0) {
			return 0;
		}

		if (this.cells.getColumnCount() == 0) {
			return 0;
		}

		int minLeft = getPaddingLeft();
		int maxRight = getWidth() - getPaddingRight();

		if (getItemCount() == 0) {
			return 0;
		}
		if (dx > 0) {
			// Example: a right edge at 1100, maxRight 1000, a width of 1000 and a last column of
			// 200 px give delta 100 + 800 = 900 px of room.
			View topRight = cells.getTopRight();
			int right = getDecoratedRight(topRight);
			int delta = right - maxRight;

			// 最終列が表示されていれば、最終列が左端に来るまでスクロールできる
			int iMaxColumn = grid.data.columnCount() - 1;
			int extraWidth = getWidth() - grid.getZoomedColumnWidth(iMaxColumn);
			if (grid.data.columnOf(getPosition(topRight)) == iMaxColumn) {
				delta += extraWidth;
			}

			if (delta < 0) {
				delta = 0;
			}
			// Columns are added until the room covers dx. If no column can be added, dx is cut to
			// the room left, and that cut value is what is returned and scrolled.
			while (dx > delta) {
				int result = fillRight(recycler, state);
				if (result == Integer.MIN_VALUE) {
					dx = delta;
					break;
				}
				delta = result - maxRight;
				if (delta < 0) {
					delta = 0;
				}
			}
			// Children move first, so the recycle check sees the new positions.
			offsetChildrenHorizontal(-dx);
			recycleColumnsFromLeft(recycler);
		}
		else {
			// This branch also handles dx == 0. delta is the non-positive room before the left
			// padding is reached.
			View topLeft = cells.getTopLeft();
			int left = getDecoratedLeft(topLeft);
			int delta = left - minLeft;
			if (delta > 0) {
				delta = 0;
			}
			while (delta > dx) {
				int result = fillLeft(recycler, state);
				if (result == Integer.MIN_VALUE) {
					dx = delta;
					break;
				}
				delta = result - minLeft;
				if (delta > 0) {
					delta = 0;
				}
			}
			offsetChildrenHorizontal(-dx);
			recycleColumnsFromRight(recycler);
		}

		// 列名項目もスクロールさせる
		if (grid.columnGuide != null) {
			grid.columnGuide.scrollBy(dx, 0);
		}

		// grid.notifyWhenScrollStops is called only when the content actually moved.
		if (dx != 0) {
			grid.notifyWhenScrollStops();
		}
		return dx;
	}

	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (grid.data.rowCount() == 0) {
			return 0;
		}

		if (cells.isEmpty()) {
			return 0;
		}
		int minTop = getPaddingTop();
		int maxBottom = getHeight() - getPaddingBottom();

		if (dy > 0) {
			View bottomLeft = cells.getBottomLeft();
			int bottom = getDecoratedBottom(bottomLeft);
			int delta = bottom - maxBottom;

			// 最終行が表示されていれば、最終行が上端に来るまでスクロールできる
			int iMaxRow = grid.data.rowCount() - 1;
			// Example: a height of 800 and a last row of 40 px let the last row scroll up by a
			// further 760 px once it is visible.
			int extraHeight = getHeight() - grid.getZoomedRowHeight(iMaxRow);
			if (grid.data.rowOf(getPosition(bottomLeft)) == iMaxRow) {
				delta += extraHeight;
			}

			if (delta < 0) {
				delta = 0;
			}
			// Rows are filled until the room covers dy, and dy is clamped when the data ends, just
			// as in the horizontal case.
			while (dy > delta) {
				int result = fillBottom(recycler, state);
				if (result == Integer.MIN_VALUE) {
					dy = delta;
					break;
				}
				delta = result - maxBottom;
				if (delta < 0) {
					delta = 0;
				}
			}
			offsetChildrenVertical(-dy);
			recycleRowsFromTop(recycler);
		}
		else {
			View topLeft = cells.getTopLeft();
			int top = getDecoratedTop(topLeft);
			int delta = top - minTop;
			if (delta > 0) {
				delta = 0;
			}
			// fillTop fails at firstRow, so dy is clamped there and never scrolls above it.
			while (delta > dy) {
				int result = fillTop(recycler, state);
				if (result == Integer.MIN_VALUE) {
					dy = delta;
					break;
				}
				delta = result - minTop;
				if (delta > 0) {
					delta = 0;
				}
			}
			offsetChildrenVertical(-dy);
			recycleRowsFromBottom(recycler);
		}

		// 行名項目もスクロールさせる
		if (grid.rowGuide != null) {
			grid.rowGuide.scrollBy(0, dy);
		}

		if (dy != 0) {
			grid.notifyWhenScrollStops();
		}
		return dy;
	}

	@Override
	public void scrollToPosition(int position) {
		// Same as scrollToPositionWithOffset with zero offsets, so the target cell lands at the
		// padded top-left corner.
		this.state.mode = 1;
		this.state.firstRow = this.grid.data.rowOf(position);
		this.state.firstColumn = this.grid.data.columnOf(position);
		this.state.offsetX = 0;
		this.state.offsetY = 0;
		requestLayout();
	}

	// endregion

}
