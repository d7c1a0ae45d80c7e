/*
 * A horizontal RecyclerView of column header cells whose widths and captions come from a Grid.
 * setGrid must run before layout or touch handling, because it creates the layout manager, adapter
 * and divider that most methods use. Cells are laid out by ColumnLayoutManager starting from the
 * grid's first item column and offset, and zoom changes rescale the height and text size and flag
 * a relayout through LayoutState. A touch near a column's right edge is intercepted and goes
 * showGuide, moveGuide, hideGuide, which floats a guide line in a separate window and reports the
 * new width through onColumnResize. Each scroll through scrollBy feeds a timer pair that realigns
 * the cells to the grid once scrolling stops.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

/**
 * a widget to show column captions
 */
public class ColumnGuide extends RecyclerView {
	/**
	 * Header height in dp at zoom 1; the pixel height is this times the zoom.
	 */
	private final int defaultHeight = 30;
	/**
	 * Caption size at zoom 1; currentTextSize is this times the zoom.
	 */
	private final int defaultTextDp = 16;
	private final int itemHeight;
	private final float baseTextSize;
	private Grid grid;
	private ColumnLayoutManager layoutManager;
	private LayoutState state;
	private CsvView.CsvListener listener;
	private WindowManager windowManager;
	private View guideLine;
	private boolean dragging = false;  // whether guide line is being dragged or not
	/**
	 * Index among the current child views, not the adapter position.
	 */
	private int dragIndex = 0;
	/**
	 * Window x of this view minus half the guide width, so adding a touch x centres the guide line
	 * on the finger.
	 */
	private int guideX;
	private int minLeft;  // to restrict the drag of guide lines
	private int maxLeft;
	private float currentTextSize;
	/**
	 * Polls every 100 ms while scrolling; releaseTimer then fires the realignment 500 ms after
	 * polling stops.
	 */
	private Timer holdTimer = null;
	private Timer releaseTimer = null;
	/**
	 * Set by every timed scroll and cleared by each holdTimer tick that finds it set.
	 */
	private boolean scrolledRecently = false;

	public ColumnGuide(Context context) {
		this(context, null, 0);
	}

	public ColumnGuide(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColumnGuide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		itemHeight = HalnaUtils.dpToPx(context, defaultHeight);
		baseTextSize = HalnaUtils.dpToSp(context, defaultTextDp);
		currentTextSize = baseTextSize;

		state = new LayoutState();
	}

	/**
	 * helper function to reduce typing
	 */
	private int toPixels(float dp) {
		return HalnaUtils.dpToPx(getContext(), dp);
	}

	/**
	 * to show the guide line of column width
	 */
	private void showGuide(float x) {
		// Bounds for the guide come from the grid's zoomed min and max widths, e.g. columnLeft
		// 100, min width 40, zoom 1.5 gives minLeft 160, kept within 0 and the view width.
		final int colorGuide = new ThemeColors(getContext()).getColor(6);
		final View columnView = getChildAt(dragIndex);
		final int columnLeft = layoutManager.getDecoratedLeft(columnView);
		minLeft = Math.max(0, columnLeft + (int) (grid.getMinColumnWidth() * grid.getZoom()));
		maxLeft = Math.min(getWidth(), columnLeft + (int) (grid.getMaxColumnWidth() * grid.getZoom()));

		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		final Context context = getContext();
		int statusBarHeight = 0;
		// When the context is an Activity, the top of its visible display frame is subtracted so
		// the window y lines up with this view.
		if (context instanceof Activity) {
			final Rect rect = new Rect();
			((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;
		}

		final int guideWidth = toPixels(6);
		// The guide spans both the header and the grid beneath it.
		final int guideHeight = getHeight() + grid.getHeight();
		final int[] xy = new int[2];
		this.getLocationInWindow(xy);
		guideX = xy[0] - guideWidth / 2;
		final int x0 = guideX + (int) x;
		final int y0 = xy[1] - statusBarHeight;
		guideLine = new View(getContext());
		guideLine.setBackgroundColor(colorGuide);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.width = guideWidth;
		lp.height = guideHeight;
		// Not touchable and not focusable, so the drag's move and up events keep reaching this
		// view.
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.x = x0;
		lp.y = y0;
		// Must run before moveGuide and hideGuide, which use guideLine and windowManager.
		windowManager.addView(guideLine, lp);
	}

	private void moveGuide(float x) {
		// Clamps the guide, e.g. with minLeft 160 a touch at 120 draws the guide at 160.
		x = (x < minLeft) ? minLeft : x;
		x = (maxLeft < x) ? maxLeft : x;
		final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) guideLine.getLayoutParams();
		lp.x = guideX + (int) x;
		windowManager.updateViewLayout(guideLine, lp);
	}

	private void hideGuide(float x) {
		windowManager.removeView(guideLine);
		dragging = false;

		View columnView = getChildAt(dragIndex);
		// The dragged child may be gone by the up event; then no resize is reported.
		if (columnView == null)
			return;

		final float zoom = grid.getZoom();
		final int columnLeft = layoutManager.getDecoratedLeft(columnView);
		// Converts back to unzoomed width, e.g. x 250, columnLeft 100, zoom 1.5 gives 100, then
		// clamped to the grid's min and max.
		int newWidth = (int) ((x - columnLeft) / zoom);
		newWidth = (newWidth < grid.getMinColumnWidth()) ? grid.getMinColumnWidth() : newWidth;
		newWidth = (grid.getMaxColumnWidth() < newWidth) ? grid.getMaxColumnWidth() : newWidth;

		final int column = layoutManager.getPosition(columnView);
		// The new width is reported through onColumnResize together with the column position.
		if (listener != null)
			listener.onColumnResize(column, newWidth);
	}

	private void notifyCellTapped(View cell) {
		if (listener == null)
			return;

		final int column = layoutManager.getPosition(cell);
		// A tap is reported as onColumnHeaderClick and a long press as onColumnHeaderLongClick,
		// each with the column position.
		listener.onColumnHeaderClick(column, cell);
	}

	private void notifyCellLongPressed(View cell) {
		if (listener == null)
			return;

		final int column = layoutManager.getPosition(cell);
		listener.onColumnHeaderLongClick(column, cell);
	}

	/**
	 * Marks a relayout pending and requests layout; onLayoutChildren then rebuilds the cells.
	 */
	public void relayoutColumns() {
		updateLayout(false);
	}

	public void realignColumns() {
		layoutManager.alignToFirstColumn();
	}

	public void setZoom(float zoom, float oldZoom) {
		// Height and text size both scale from their zoom-1 bases, e.g. 30dp at zoom 2 becomes
		// 60dp worth of pixels.
		final int newHeight = (int) (itemHeight * zoom);
		final ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = newHeight;
		setLayoutParams(lp);

		currentTextSize = baseTextSize * zoom;
		// Makes the next onLayoutChildren also clear the recycler.
		state.zoomChanged = true;
		relayoutColumns();
	}

	/**
	 * With the timer, the realignment lands 600 to 700 ms after the last scroll: the first tick
	 * after it clears scrolledRecently, the next finds it clear and schedules releaseTimer for 500
	 * ms.
	 */
	public void scrollByWithTimer(int dx, int dy, boolean withTimer) {
		if (withTimer) {
			if (holdTimer == null) {
				// Created on the calling thread so the realignment is posted back to it from the
				// Timer's background thread.
				final Handler handler = new Handler();
				holdTimer = new Timer(true);
				holdTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!scrolledRecently) {
							// Polling stops here; the next timed scroll starts a fresh holdTimer.
							holdTimer.cancel();
							holdTimer = null;

							// One realign timer at a time: a pending one is replaced.
							if (releaseTimer != null) releaseTimer.cancel();
							releaseTimer = new Timer(true);
							releaseTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											realignColumns();
										}
									});
								}
							}, 500);
						} else {
							scrolledRecently = false;
						}
					}
				}, 100, 100);
			}

			scrolledRecently = true;
		}

		// Calls the superclass directly because this class's scrollBy routes back into this
		// method.
		super.scrollBy(dx, dy);
	}

	public void updateLayout(boolean zoomChanged) {
		layoutManager.updateLayout(zoomChanged);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		ViewGroup.LayoutParams lp = getLayoutParams();
		// Sets the zoom-1 height; onLayout and setZoom later apply the grid's zoom.
		lp.height = itemHeight;
		setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (dragging)
			return true;

		// A hit zone 10dp either side of each column's right edge starts a resize drag.
		final int touchArea = toPixels(10);  // 10dp
		switch (e.getAction()) {
		default: break;

		case MotionEvent.ACTION_DOWN:
			dragging = false;
			final float x = e.getX();
			// The first child whose zone contains the touch wins, checked left to right.
			for (int i = 0, count = getChildCount(); i < count; i++) {
				final View v = getChildAt(i);
				final int columnRight = layoutManager.getDecoratedRight(v);
				if ((columnRight - touchArea) <= x && x <= (columnRight + touchArea)) {
					dragging = true;
					dragIndex = i;
					break;
				}
			}
			break;
		}

		// Returning true takes the gesture from the header cells so onTouchEvent receives the down
		// that shows the guide.
		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only when the bounds changed: reapplies the zoomed height and relays out the columns.
		if (changed) {
			final float zoom = grid.getZoom();
			final int newHeight = (int) (itemHeight * zoom);
			final ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = newHeight;
			setLayoutParams(lp);

			relayoutColumns();
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Rebuilds the text size from the grid's zoom, so setGrid must have run.
		final float zoom = grid.getZoom();
		currentTextSize = baseTextSize * zoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Outside a drag this returns false without calling the superclass.
		if (dragging) {
			switch (e.getAction()) {
			default:
				break;

			case MotionEvent.ACTION_DOWN:
				showGuide(e.getX());
				break;

			case MotionEvent.ACTION_MOVE:
				moveGuide(e.getX());
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				hideGuide(e.getX());
				break;
			}
			return true;
		} else
			return false;
	}

	@Override
	public void scrollBy(int dx, int dy) {
		// All scrolls from outside go through the timed path so the columns get realigned
		// afterwards.
		scrollByWithTimer(dx, dy, true);
	}

	/**
	 * Must be called once before the view is laid out; it also registers this header with the
	 * grid.
	 */
	public void setGrid(Grid grid) {
		this.grid = grid;

		layoutManager = new ColumnLayoutManager();
		setLayoutManager(layoutManager);
		setAdapter(new ColumnAdapter());
		addItemDecoration(new ColumnDivider());
		this.grid.setColumnGuide(this);
	}

	public void setListener(CsvView.CsvListener listener) {
		this.listener = listener;
	}

	public void refreshAdapter() {
		// Rebinds every cell, picking up new captions and the current text size.
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * a view holder for each cell of column headers
	 */
	private class CellView extends LinearLayout {
		private GestureDetector.SimpleOnGestureListener tapListener;
		private GestureDetector gestureDetector;

		public CellView(Context context) {
			super(context);

			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);

			// Inflates the item layout into this LinearLayout, which then holds the caption's text
			// view.
			inflate(context, R.layout.column_guide_item, this);
			tapListener = new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return super.onDoubleTap(e);
				}

				@Override
				public void onLongPress(MotionEvent e) {
					notifyCellLongPressed(CellView.this);
					super.onLongPress(e);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					notifyCellTapped(CellView.this);
					return super.onSingleTapConfirmed(e);
				}
			};
			gestureDetector= new GestureDetector(getContext(), tapListener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Consuming the events lets the detector see the whole tap; the header's intercept
			// still sees each down first.
			return true;
		}
	}

	/**
	 * Lays cells out left to right, each grid.getZoomedColumnWidth(i) wide with a 1-pixel gap,
	 * keeping child order equal to column order.
	 */
	private class ColumnLayoutManager extends RecyclerView.LayoutManager {

		@Override
		public RecyclerView.LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public boolean canScrollHorizontally() {
			return true;
		}

		@Override
		public boolean canScrollVertically() {
			return false;
		}

		@Override
		public void onItemsChanged(RecyclerView view) {
			super.onItemsChanged(view);
			// Flags a relayout whenever the adapter reports its items changed.
			state.relayoutPending = true;
		}

		@Override
		public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
			if (getChildCount() == 0) {
				// not created yet
				return 0;
			}

			final int viewLeft = getPaddingLeft();
			final int viewRight = getWidth() - getPaddingRight();
			final int viewTop = getPaddingTop();
			final int viewBottom = getHeight() - getPaddingBottom();

			// Shifts existing cells first, then fills the exposed side and recycles cells fully
			// off the other side; the full dx is reported as consumed.
			offsetChildrenHorizontal(-dx);
			final int columnCount = state.getItemCount();
			if (0 < dx) {
				// to right
				final View lastView = getChildAt(getChildCount() - 1);
				// Example: last right edge 300 and width 120 put the next cell at 301 to 421, with
				// the following one starting at 422.
				int nextLeft = getDecoratedRight(lastView) + 1;
				final int lastColumn = getPosition(lastView);
				for (int i = lastColumn + 1; i < columnCount; i++) {
					if (viewRight <= nextLeft)
						break;

					final int nextRight = nextLeft + grid.getZoomedColumnWidth(i);
					layoutCellRightward(recycler.getViewForPosition(i),
							nextLeft, viewTop, nextRight, viewBottom);
					nextLeft = nextRight + 1;
				}

				// remove all off-screen cells
				while (getChildCount() > 0) {
					final View child = getChildAt(0);
					// Stops at the first cell whose right edge is still at or right of the visible
					// left edge.
					if (viewLeft <= getDecoratedRight(child))
						break;
					removeAndRecycleView(child, recycler);
				}
			} else {  // 0 >= dx
				// to left
				final View firstView = getChildAt(0);
				int nextRight = getDecoratedLeft(firstView) - 1;
				final int firstColumn = getPosition(firstView);
				// Mirrors the rightward fill, walking down from the column before the first child.
				for (int i = firstColumn - 1; 0 <= i; i--) {
					if (nextRight <= viewLeft)
						break;

					final int nextLeft = nextRight - grid.getZoomedColumnWidth(i);
					layoutCellLeftward(recycler.getViewForPosition(i),
							0, nextLeft, viewTop, nextRight, viewBottom);
					nextRight = nextLeft - 1;
				}

				// remove all off-screen cells
				while (getChildCount() > 0) {
					final View child = getChildAt(getChildCount() - 1);
					if (viewRight < getDecoratedLeft(child))
						removeAndRecycleView(child, recycler);
					else
						break;
				}
			}

			return dx;
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			if (state.getItemCount() == 0) {
				// With no columns, all views are scrapped and nothing is laid out.
				detachAndScrapAttachedViews(recycler);
				return;
			}

			recycler.clear();
			final int viewLeft = getPaddingLeft();
			final int viewRight = getWidth() - getPaddingRight();
			final int firstVisibleColumn;
			int nextLeft;
			{  // initialize with the first column item
				final int col = grid.getFirstItemColumn();
				// A negative first item column means no position is known yet, so layout starts at
				// column 0 at x 0; otherwise it starts at the grid's offset plus the left padding.
				if (col < 0) {
					// the first run
					firstVisibleColumn = 0;
					nextLeft = 0;
				} else {
					firstVisibleColumn = col;
					nextLeft = grid.getFirstItemLeft() + viewLeft;
				}
			}
			final int viewTop = getPaddingTop();
			final int viewBottom = getHeight() - getPaddingBottom();
			detachAndScrapAttachedViews(recycler);

			if (ColumnGuide.this.state.zoomChanged)
				recycler.clear();

			// lay out all visible columns for now
			//      nextLeft -> right
			// +--------------+ ----> to scroll
			// |              |
			// |              |
			// +--------------+
			final int columnCount = grid.getColumnCount();
			for (int i = firstVisibleColumn; i < columnCount; i++) {
				if (viewRight <= nextLeft)
					break;
				final int nextRight = nextLeft + grid.getZoomedColumnWidth(i);
				layoutCellRightward(recycler.getViewForPosition(i),
						nextLeft, viewTop, nextRight, viewBottom);
				nextLeft = nextRight + 1;
			}
			// Clears zoomChanged and relayoutPending once the visible columns are placed.
			ColumnGuide.this.state.reset();
		}

		private void layoutCellRightward(View view, int left, int top, int right, int bottom) {
			addView(view);
			// Each cell is measured to exactly its column width and the full header height.
			view.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			layoutDecorated(view, left, top, right, bottom);

		}

		private void layoutCellLeftward(View view, int index, int left, int top, int right, int bottom) {
			addView(view, index);
			view.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			layoutDecorated(view, left, top, right, bottom);

		}

		public void updateLayout(boolean zoomChanged) {
			if (zoomChanged)
				ColumnGuide.this.state.zoomChanged = true;
			ColumnGuide.this.state.relayoutPending = true;
			requestLayout();
		}

		public void resetLayout() {
			updateLayout(false);
		}

		/**
		 * Returns -1 when no cells are attached.
		 */
		public int firstVisibleColumn() {
			if (getChildCount() == 0)
				return -1;
			return getPosition(getChildAt(0));
		}

		/**
		 * Expects at least one child; alignToFirstColumn calls it only after firstVisibleColumn
		 * has found one.
		 */
		public int firstVisibleOffset() {
			final View child = getChildAt(0);
			final int viewLeft = getPaddingLeft();
			return getDecoratedLeft(child) - viewLeft;  // scroll offset
		}

		/**
		 * Scrolls the cells so the grid's first item column sits at the grid's offset; e.g. a left
		 * of 30 against a grid left of -20 scrolls by 50, bringing it to -20.
		 */
		public void alignToFirstColumn() {
			final int firstColumn = grid.getFirstItemColumn();
			if (firstColumn < 0)
				return;

			final int firstItemLeft = grid.getFirstItemLeft();
			View firstView = null;
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (getPosition(child) == firstColumn)
					firstView = child;
			}
			final int left;
			if (firstView != null) {
				left = getDecoratedLeft(firstView);
			} else {
				final int previousColumn = firstVisibleColumn() - 1;
				// If the grid's first column is neither attached nor the one just before the first
				// child, a full relayout is done instead.
				if (previousColumn < 0 || previousColumn != firstColumn) {
					resetLayout();
					return;
				}
				left = firstVisibleOffset() - grid.getZoomedColumnWidth(previousColumn);
			}
			if (firstItemLeft != left)
				scrollByWithTimer(left - firstItemLeft, 0, false);
		}
	}

	/**
	 * Flags set by setZoom, updateLayout and onItemsChanged; onLayoutChildren reads zoomChanged
	 * and clears both.
	 */
	private class LayoutState {
		public boolean zoomChanged;
		public boolean relayoutPending;

		public LayoutState() {
			reset();
		}

		public void reset() {
			zoomChanged = false;
			relayoutPending = false;
		}
	}

	private class ColumnDivider extends RecyclerView.ItemDecoration {
		private Paint linePaint;

		public ColumnDivider() {
			super();
			linePaint = new Paint();
			linePaint.setColor(new ThemeColors(getContext()).getColor(4));
			linePaint.setStrokeWidth(toPixels(1.0f));
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(canvas, parent, state);
			final float top = getPaddingTop();
			final float bottom = getHeight() - getPaddingBottom();
			for (int i = 0; i < parent.getChildCount(); i++) {
				// Drawn at each child's right edge, across this header's padded height.
				final float x = parent.getChildAt(i).getRight();
				canvas.drawLine(x, top, x, bottom, linePaint);
			}
		}
	}

	private class ColumnAdapter extends RecyclerView.Adapter<ColumnAdapter.CellHolder> {

		@Override
		public int getItemCount() {
			return grid.getColumnCount();
		}

		@Override
		public void onBindViewHolder(CellHolder holder, int position) {
			// Applying the text size on every bind makes rebound cells follow the current zoom.
			holder.textView.setTextSize(currentTextSize);
			holder.textView.setText(grid.getHeaderText(position));
		}

		@Override
		public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CellView layout = new CellView(getContext());
			return new CellHolder(layout);
		}

		public class CellHolder extends RecyclerView.ViewHolder {
			private TextView textView;

			public CellHolder(View itemView) {
				super(itemView);
				textView = itemView.findViewById(R.id.textView);
			}
		}
	}
}
