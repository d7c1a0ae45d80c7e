/*
 * Shows a vertical strip of row numbers beside a grid and keeps it lined up with that grid's rows,
 * zoom and scroll position. Rows are placed by a custom layout manager using the grid's zoomed row
 * heights, with a one-pixel gap where a divider line is drawn. A touch near a row's bottom edge
 * starts a drag that shows a line in a separate window and, on release, reports a new unzoomed row
 * height to the listener. Scrolls go through a hold timer that realigns the strip with the grid
 * shortly after scrolling stops. setGrid must run before layout or touch handling, since nearly
 * every path reads the grid.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

public class RowGuide extends RecyclerView {
	/**
	 * Width in dp of the strip at zoom 1; converted once into baseWidth.
	 */
	private final int defaultWidth = 30;
	private final int defaultTextDp = 16;

	private View dragLine;
	private boolean dragging = false;
	private int dragIndex = 0;
	/**
	 * Drag limits in this view's coordinates, set by startDrag and enforced by moveDrag.
	 */
	private int minTop, maxTop;
	private WindowManager windowManager;
	/**
	 * Adds this view's window offset to a touch Y so the drag line is centred on the finger; set
	 * in startDrag.
	 */
	private int lineOffset;

	private Grid grid;
	private CsvView.CsvListener listener;

	/**
	 * holdTimer polls every 100 ms while scrolling goes on, releaseTimer delays realignment, and
	 * scrolledRecently is set by each held scroll and cleared by the poll.
	 */
	private Timer holdTimer = null;
	private Timer releaseTimer = null;
	private boolean scrolledRecently = false;

	private GuideState state;
	private LayoutBase layoutManager;

	/**
	 * Field initializers run after the View constructor, so getContext() is already usable here.
	 */
	private final int baseWidth = HalnaUtils.dpToPx(getContext(), defaultWidth);
	private final float baseTextSize = HalnaUtils.dpToSp(getContext(), defaultTextDp);
	/**
	 * Applied to each row number when it is bound, so it must be updated before rows are rebound.
	 */
	private float currentTextSize = baseTextSize;

	public RowGuide(Context context) {
		this(context, null);
	}

	public RowGuide(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RowGuide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Created before the layout manager, whose callbacks read these flags.
		state = new GuideState();
		layoutManager = new GuideLayoutManager();

		setLayoutManager(layoutManager);
		addItemDecoration(layoutManager.createDecoration());
	}

	private int toPx(float dpValue) {
		return HalnaUtils.dpToPx(getContext(), dpValue);
	}

	/**
	 * dragIndex is a child index, not an adapter position. Example: baseTop 100, minimum row
	 * height 20 and zoom 1.5 give minTop 130.
	 */
	private void startDrag(float touchY) {
		int color = new ThemeColors(getContext()).getColor(6);
		int baseTop = layoutManager.getDecoratedTop(getChildAt(dragIndex));

		minTop = Math.max(0, (int)(grid.getMinRowHeight() * grid.getZoom()) + baseTop);
		maxTop = Math.min(getHeight(), baseTop + (int)(grid.getMaxRowHeight() * grid.getZoom()));

		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

		// Only an Activity context gives a status bar height; otherwise it stays 0.
		int statusBarHeight = 0;
		Context context = getContext();
		if (context instanceof Activity) {
			Rect rect = new Rect();
			Window window = ((Activity) context).getWindow();
			View view = window.getDecorView();
			view.getWindowVisibleDisplayFrame(rect);

			statusBarHeight = rect.top;
		}

		// Spans this strip plus the grid, so the line crosses both.
		int width = getWidth() + grid.getWidth();
		int height = toPx(6);
		int[] XY = new int[2];
		getLocationInWindow(XY);

		int x = XY[0];
		// lineOffset is assigned inside the expression. Example: window Y 250, line height 18 px
		// and status bar 75 give an offset of 166, so a touch at 40 puts the line at 206.
		int y = (int)touchY + (lineOffset = XY[1] - height / 2 - statusBarHeight);

		dragLine = new View(getContext());
		dragLine.setBackgroundColor(color);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = width;
		params.height = height;
		// The overlay takes no focus or touches, so the rest of the gesture still reaches this
		// view.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.TRANSLUCENT;
		params.x = x;
		params.y = y;

		// Added once per drag; endDrag removes it.
		windowManager.addView(dragLine, params);
	}

	/**
	 * Example: with minTop 130, a touch at 110 keeps the line at 130.
	 */
	private void moveDrag(float touchY) {
		if (touchY < minTop) {
			touchY = minTop;
		}
		if (maxTop < touchY) {
			touchY = maxTop;
		}

		WindowManager.LayoutParams params = (WindowManager.LayoutParams)dragLine.getLayoutParams();
		params.y = (int)touchY + lineOffset;

		windowManager.updateViewLayout(dragLine, params);
	}

	private void endDrag(float touchY) {
		// Removed first so the line goes away even when no resize is reported.
		windowManager.removeView(dragLine);

		dragging = false;

		View child = getChildAt(dragIndex);
		// If no child remains at dragIndex, the drag ends with no resize.
		if (child == null) {
			return ;
		}

		// The touch is not clamped here, so the height is clamped after conversion. Example: touch
		// 190, row top 100, zoom 1.5 give 60 unzoomed units.
		int height = (int)((touchY - layoutManager.getDecoratedTop(child)) / grid.getZoom());
		if (height < grid.getMinRowHeight()) {
			height = grid.getMinRowHeight();
		}
		if (grid.getMaxRowHeight() < height) {
			height = grid.getMaxRowHeight();
		}

		int rowIndex = layoutManager.getPosition(child);

		if (listener != null) {
			listener.onRowResize(rowIndex, height);
		}
	}

	private void notifyTap(View view) {
		if (listener == null) {
			return ;
		}
		// Converts the item view to its adapter position before reporting.
		int row = layoutManager.getPosition(view);
		listener.onRowClick(row, view);
	}

	private void notifyLongTap(View view) {
		if (listener == null) {
			return ;
		}
		int row = layoutManager.getPosition(view);
		listener.onRowLongClick(row, view);
	}

	// -----------------------------------------------------------------------------

	/**
	 * グリッド行と合わせるように已む無く無理矢理位置合わせを行う．
	 */
	public void alignFirstRow() {
		layoutManager.alignRows();
	}

	// -----------------------------------------------------------------------------

	public void setZoom(float zoom, float oldZoom) {
		// Example: a 30 dp base of 90 px at 3x density with zoom 1.5 gives a width of 135 px.
		int width = (int)(baseWidth * zoom);

		// The width change makes the parent lay this view out again.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		setLayoutParams(params);

		currentTextSize = baseTextSize * zoom;

		// Makes onLayoutChildren drop recycled views so rows are bound again with the new text
		// size.
		state.needsRelayout = true;
		relayoutRows();
	}

	// -----------------------------------------------------------------------------

	/**
	 * グリッドの行高さに合わせて行を縦に並べる．
	 */
	private class GuideLayoutManager extends LayoutBase {

		/**
		 * Rows fill the strip's width in layoutDecorated, so wrap_content only seeds measurement.
		 */
		@Override
		public RecyclerView.LayoutParams generateDefaultLayoutParams() {
			return new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.WRAP_CONTENT,
					RecyclerView.LayoutParams.WRAP_CONTENT
			);
		}

		@Override
		public void onItemsChanged(RecyclerView parent) {
			super.onItemsChanged(parent);

			// Cleared again at the end of each full layout.
			state.scrollPending = true;
		}

		@Override
		public boolean canScrollHorizontally() {
			return false;
		}

		@Override
		public boolean canScrollVertically() {
			return true;
		}

		/**
		 * Moves all children by -dy, fills new rows at the edge being revealed, then recycles rows
		 * past the other edge. The full dy is always reported as consumed.
		 */
		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			if (getChildCount() == 0) {
				return 0;
			}

			int paddingTop = getPaddingTop();
			int maxBottom = getHeight() - getPaddingBottom();
			int paddingLeft = getPaddingLeft();
			int maxRight = getWidth() - getPaddingRight();

			offsetChildrenVertical(-dy);

			int itemCount = state.getItemCount();

			if (dy > 0) {
				View lastView = getChildAt(getChildCount() - 1);
				// The +1 leaves the gap for the divider. Example: last bottom 300 and next height
				// 45 give rows at 301 to 346, then 347 onward.
				int top = getDecoratedBottom(lastView) + 1;
				int index = getPosition(lastView) + 1;

				while (index < itemCount && top < maxBottom) {
					int bottom = top + grid.getZoomedRowHeight(index);

					View child = recycler.getViewForPosition(index);
					addView(child);
					measureChild(child, 0, 0);
					layoutDecorated(child, paddingLeft, top, maxRight, bottom);

					top = bottom + 1;
					index++;
				}

				// Recycles rows whose bottom has moved above the top padding.
				while (getChildCount() > 0) {
					View child = getChildAt(0);
					if (getDecoratedBottom(child) >= paddingTop) {
						break;
					}
					removeAndRecycleView(child, recycler);
				}
			} else {
				View baseView = getChildAt(0);
				int bottom = getDecoratedTop(baseView) - 1;
				int index = getPosition(baseView) - 1;

				// Fills upward until the newest row reaches the top padding or row 0.
				while (index >= 0 && paddingTop < bottom) {
					int top = bottom - grid.getZoomedRowHeight(index);;

					View child = recycler.getViewForPosition(index);
					addView(child, 0);
					measureChild(child, 0, 0);
					layoutDecorated(child, paddingLeft, top, maxRight, bottom);

					bottom = top - 1;
					index--;
				}

				// Recycles rows whose top has moved below the bottom edge.
				while (getChildCount() > 0) {
					View child = getChildAt(getChildCount() - 1);
					if (maxBottom < getDecoratedTop(child)) {
						removeAndRecycleView(child, recycler);
					} else {
						break;
					}
				}
			}

			return dy;
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			// A negative first row means the grid has nothing to align to.
			if (state.getItemCount() == 0 || grid.getFirstItemRow() < 0) {
				detachAndScrapAttachedViews(recycler);
				return ;
			}

			int maxBottom = getHeight() - getPaddingBottom();

			// Layout starts from the grid's first row and offset, not from this view's own scroll,
			// so each full layout snaps to the grid.
			int index = grid.getFirstItemRow();
			int top = grid.getFirstItemTop() + getPaddingTop();

			int paddingLeft = getPaddingLeft();
			int maxRight = getWidth() - getPaddingRight();

			detachAndScrapAttachedViews(recycler);

			if (RowGuide.this.state.needsRelayout) {
				// Clears scrapped and cached views so getViewForPosition binds rows again.
				recycler.clear();
			}

			int itemCount = state.getItemCount();
			while (index < itemCount && top < maxBottom) {
				int bottom = top + grid.getZoomedRowHeight(index);

				View child = recycler.getViewForPosition(index);
				addView(child);
				measureChild(child, 0, 0);
				layoutDecorated(child, paddingLeft, top, maxRight, bottom);

				top = bottom + 1;
				index++;
			}

			// A full layout satisfies both pending flags.
			RowGuide.this.state.reset();
		}

		@Override
		public void alignRows() {
			int row = grid.getFirstItemRow();
			int top = grid.getFirstItemTop();

			if (row < 0) {
				return ;
			}

			View view = null;
			// Positions are unique, so at most one child matches.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (getPosition(child) == row) {
					view = child;
				}
			}

			int guideTop;

			if (view != null) {
				// Without the padding, like the grid's top and getFirstItemTop below.
				guideTop = getDecoratedTop(view) - getPaddingTop();
			} else {
				int first = getFirstVisiblePosition();
				if (first < 0) {
					resetScroll();
					return ;
				}
				// If the row sits just above the first child, its top is derived from its height;
				// otherwise a full relayout places rows from the grid.
				if (first - 1 == row) {
					guideTop = getFirstItemTop() - grid.getZoomedRowHeight(first - 1);
				} else {
					resetScroll();
					return ;
				}
			}

			if (top != guideTop) {
				scrollHold(0, guideTop - top, false);
			}
		}

		@Override
		public void resetScroll() {
			// requestLayout leads to onLayoutChildren, which rebuilds rows from the grid's
			// position.
			state.scrollPending = true;
			requestLayout();
		}

		@Override
		public RecyclerView.ItemDecoration createDecoration() {
			return new DividerDecoration();
		}

		//----------------------------------------------------------------
		// - 便利メソッド
		//----------------------------------------------------------------

		/**
		 * 表示中で最初のインデックスを取得
		 * @return grid での行番号，なければ -1
		 */
		public int getFirstVisiblePosition() {
			// -1 when no rows are attached.
			if (getChildCount() == 0) {
				return -1;
			}
			return getPosition(getChildAt(0));
		}

		/**
		 * Needs at least one child; alignRows calls it only after getFirstVisiblePosition found
		 * one.
		 */
		public int getFirstItemTop() {
			View baseView = getChildAt(0);
			int paddingTop = getPaddingTop();
			return getDecoratedTop(baseView) - paddingTop;
		}

		// -----------------------------------------------------------------------------

		private class DividerDecoration extends RecyclerView.ItemDecoration {
			private Paint paint = new Paint();

			public DividerDecoration() {
				// Line thickness of 1 dp.
				paint.setStrokeWidth(toPx(1));
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);

				int paddingLeft = GuideLayoutManager.this.getPaddingLeft();
				int maxRight = GuideLayoutManager.this.getWidth() - GuideLayoutManager.this.getPaddingRight();

				// Read on every draw, so a changed grid colour shows at once.
				paint.setColor(grid.gridLineColor);

				for (int i = 0; i < parent.getChildCount(); i++) {
					// The line sits on each child's bottom, in the gap left by layout.
					float y = parent.getChildAt(i).getBottom();

					c.drawLine(paddingLeft, y, maxRight, y, paint);
				}
			}
		}
	}

	/**
	 * スクロールの状態を管理するフラグ．
	 */
	private class GuideState {
		/**
		 * needsRelayout forces rebinding on the next full layout; both flags are cleared by reset.
		 */
		public boolean needsRelayout;
		public boolean scrollPending;

		// - コンストラクタ

		public GuideState() {
			reset();
		}

		// - 公開メソッド

		public void reset() {
			needsRelayout = false;
			scrollPending = false;
		}
	}

	/**
	 * Lets RowGuide call the alignment and reset hooks through its layoutManager field.
	 */
	private abstract class LayoutBase extends RecyclerView.LayoutManager {
		public abstract void alignRows();
		public abstract void resetScroll();
		public abstract RecyclerView.ItemDecoration createDecoration();
	}

	// -----------------------------------------------------------------------------

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// サイズを復帰
		ViewGroup.LayoutParams params = getLayoutParams();
		// Back to the unzoomed width; onLayout applies the grid's zoom when bounds change.
		params.width = baseWidth;
		setLayoutParams(params);
	}

	//----------------------------------------------------------------

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a drag has started, every later event goes to onTouchEvent.
		if (dragging) {
			return true;
		}

		// Example: at 3x density the band is 30 px, so a row bottom at 300 catches touches from
		// 270 to 330.
		int touchArea = toPx(10);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragging = false;
			float touchY = event.getY();

			for (int i = 0; i < getChildCount(); i++) {
				int y = layoutManager.getDecoratedBottom(getChildAt(i));

				// The first child in order whose band holds the touch wins.
				if (y - touchArea <= touchY && touchY <= y + touchArea) {
					dragging = true;
					dragIndex = i;
					break;
				}
			}
		}

		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Only on a bounds change: width follows the grid's zoom and rows are laid out again.
		if (changed) {
			float scale = grid.getZoom();
			int width = (int)(baseWidth * scale);

			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.width = width;
			setLayoutParams(layoutParams);

			relayoutRows();
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);

		// サイズを復帰
		float scale = grid.getZoom();
		// The text size is not saved, so it is rebuilt from the grid's zoom.
		currentTextSize = baseTextSize * scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragging) {
			// After onInterceptTouchEvent returns true on ACTION_DOWN, this method receives that
			// same down event, which starts the drag.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startDrag(event.getY());
				break;

			case MotionEvent.ACTION_MOVE:
				moveDrag(event.getY());
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag(event.getY());
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public void scrollBy(int dx, int dy) {
		// Every scroll not made through scrollHold counts as a held scroll and defers realignment.
		scrollHold(dx, dy, true);
	}

	/**
	 * With hold, the poll ticks every 100 ms; a tick that finds no scroll since the last tick
	 * stops polling and realigns 500 ms later. Example: the last scroll at t leads to realignment
	 * between about t+600 and t+700 ms. Without hold, it scrolls at once.
	 */
	public void scrollHold(int dx, int dy, boolean hold) {
		if (hold) {
			// 一定時間ホールドがない限り，再位置合わせを行わない．
			if (holdTimer == null) {
				// Created on the calling thread so the realignment posted from the timer thread
				// runs on that thread's looper.
				final Handler handler = new Handler();

				holdTimer = new Timer(true);

				holdTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!scrolledRecently) {
							holdTimer.cancel();
							holdTimer = null;

							// One release timer at a time: a pending one is replaced.
							if (releaseTimer != null) releaseTimer.cancel();
							releaseTimer = new Timer(true);

							releaseTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											alignFirstRow();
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

		// Horizontal scrolling is disabled, so only dy moves rows, through scrollVerticallyBy.
		super.scrollBy(dx, dy);
	}

	// -----------------------------------------------------------------------------

	public void setGrid(Grid grid) {
		this.grid = grid;
		// Registers this strip with the grid, then sets an adapter whose item count comes from the
		// grid.
		this.grid.setRowGuide(this);
		setAdapter(new GuideAdapter());
	}

	public void setListener(CsvView.CsvListener listener) {
		this.listener = listener;
	}

	public void refreshAdapter() {
		// Needs setGrid first, since the adapter is created there.
		getAdapter().notifyDataSetChanged();
	}

	public void relayoutRows() {
		layoutManager.resetScroll();
	}

	// -----------------------------------------------------------------------------

	private class GuideAdapter extends RecyclerView.Adapter {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createRowHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRow((RowHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return grid.getRowCount();
		}

		public RowHolder createRowHolder(ViewGroup parent, int viewType) {
			GuideItemView guideItem = new GuideItemView(getContext());
			return new RowHolder(guideItem);
		}

		public void bindRow(RowHolder holder, int position) {
			// Set on every bind so zoom changes reach rebound rows.
			holder.rowNumber.setTextSize(currentTextSize);

			// With the first row fixed as the title, rows are numbered from 0, otherwise from 1.
			if (grid.isTitleFixed()) {
				// Example: with the title fixed, adapter position 3 shows "3"; otherwise it shows
				// "4".
				holder.rowNumber.setText(String.valueOf(position));
			} else {
				holder.rowNumber.setText(String.valueOf(position + 1));
			}
		}

		public class RowHolder extends RecyclerView.ViewHolder {
			private TextView rowNumber;

			public RowHolder(View itemView) {
				super(itemView);
				// The TextView comes from the row_guide_item layout inflated in GuideItemView.
				rowNumber = itemView.findViewById(R.id.textView);
			}
		}
	}

	// -----------------------------------------------------------------------------

	private class GuideItemView extends LinearLayout {

		/**
		 * A confirmed single tap reports a row click; a long press reports a row long click.
		 */
		private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				notifyTap(GuideItemView.this);

				return super.onSingleTapConfirmed(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				notifyLongTap(GuideItemView.this);

				super.onLongPress(e);
			}
		};

		private GestureDetector gestureDetector;

		public GuideItemView(Context context) {
			super(context);

			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);

			// Inflates the item layout as children of this LinearLayout.
			View.inflate(context, R.layout.row_guide_item, this);

			gestureDetector = new GestureDetector(getContext(), gestureListener);

			setBackgroundColor(getResources().getColor(R.color.colorGuide));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Consumes every event so the detector sees the whole gesture.
			return true;
		}
	}
}
