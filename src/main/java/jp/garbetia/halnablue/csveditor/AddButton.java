/*
 * Draws a red plus sign on a light grey background and reports taps and long presses to a
 * CsvView.CsvListener, passing the mode read from the addMode attribute (1 is row mode, any other
 * value column mode). The global layout listener copies the height (row mode) or the width (column
 * mode) into measuredSize whenever the view is not square, then requests layout. onMeasure then
 * uses measuredSize for the width in row mode or for the height otherwise. Touches go from
 * onTouchEvent to a GestureDetector whose callbacks call the listener.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class AddButton extends View {
	/**
	 * Stroke width is the view width divided by this, e.g. a width of 60 gives a 10-pixel bar.
	 */
	private final int sizeDivisor = 6;
	/**
	 * Each bar is inset from both ends by a sixth of the view size: the vertical bar by width / 6,
	 * the horizontal bar by height / 6.
	 */
	private final int offsetDivisor = 6;
	private GestureDetector.SimpleOnGestureListener tapListener;
	private GestureDetector gestureDetector;
	private CsvView.CsvListener listener;
	private Paint paint;
	private Path path;
	private int mode = 1;  // row mode
	/**
	 * Stays 0 until the first global layout pass that finds the sides unequal.
	 */
	private int measuredSize = 0;

	public AddButton(Context context) {
		this(context, null, 0);
	}

	public AddButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AddButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AddButton);
			// Reads addMode, defaulting to row mode when the attribute is absent.
			mode = a.getInt(R.styleable.AddButton_addMode, 1);
			a.recycle();
		}

		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int w = getWidth();
				final int h = getHeight();
				// Returns early only when both sides are zero or less, i.e. before the view has
				// been laid out.
				if ((w <=0) && (h <=0))
					return;
				// A new layout is requested only while the sides differ, so a view that is already
				// square triggers no further measure pass.
				if (w != h) {
					if (mode == 1)
						measuredSize = h;  // tight to height in the row direction
					else
						measuredSize = w;  // tight to width in the column direction
					requestLayout();
				}
			}
		};
		tapListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Long press reports onAddButtonLongClick and a confirmed single tap reports
				// onAddButtonClick. Both pass the current mode.
				if (listener != null) {
					listener.onAddButtonLongClick(mode);
				}
				super.onLongPress(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onAddButtonClick(mode);
				}
				return super.onSingleTapConfirmed(e);
			}
		};

		gestureDetector = new GestureDetector(getContext(), tapListener);

		setBackgroundColor(Color.LTGRAY);
		paint = new Paint();
		paint.setColor(Color.RED);
		path = new Path();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Assigned in the constructor above, before being registered with the view tree observer.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example at 60x60: stroke 10, vertical bar from (30,10) to (30,50), horizontal bar from
		// (10,30) to (50,30).
		paint.setStrokeWidth(getWidth() / sizeDivisor);
		canvas.drawLine(getWidth() / 2, getWidth() / offsetDivisor,
				getWidth() / 2, getHeight() - (getWidth() / offsetDivisor),
				paint);
		canvas.drawLine(getHeight() / offsetDivisor, getHeight() / 2,
				getWidth() - (getHeight() / offsetDivisor), getHeight() / 2,
				paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//  Object row
		// +-------@------+
		// | OOOOOOOOOOOO |
		// @ OOOOOOOO     |
		// | OOOOOOOOOOOO |
		// +--------------+
		//  Object column
		// +---@---+
		// | O O O |
		// | O O O |
		// |       |
		// | O O O |
		// | O O O |
		// +-------+
		final int row = 1;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Only one side is replaced, keeping the incoming spec's mode; the other side comes
		// straight from the parent's spec.
		if (mode == row)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredSize, widthMode);
		else
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredSize, heightMode);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Consumes every event so the detector sees the whole gesture, including the up event it
		// needs to confirm a single tap.
		return true;
	}

	/**
	 * With no listener set, taps and long presses are ignored.
	 */
	public void setListener(CsvView.CsvListener listener) {
		this.listener = listener;
	}
}
