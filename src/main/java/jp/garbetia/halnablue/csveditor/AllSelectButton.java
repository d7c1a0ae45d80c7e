/*
 * The click is reported to whatever CsvView.CsvListener setListener last stored; nothing happens
 * while none is set. onTouchEvent feeds every event to a GestureDetector, and only the confirmed
 * single tap is acted on, while double tap and long press fall through to the default handling.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

/**
 * Draws only the right and bottom borders. A confirmed single tap reports onAllSelectButtonClick.
 */
public class AllSelectButton extends View {
	private GestureDetector.SimpleOnGestureListener tapListener;
	private GestureDetector gestureDetector;
	private CsvView.CsvListener listener;
	private Paint paint;

	public AllSelectButton(Context context) {
		this(context, null, 0);
	}

	public AllSelectButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AllSelectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tapListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onAllSelectButtonClick();
				}
				return super.onSingleTapConfirmed(e);
			}
		};

		gestureDetector = new GestureDetector(getContext(), tapListener);

		paint = new Paint();
		// A 2dp grey stroke, converted to pixels for the current screen density.
		paint.setStrokeWidth(HalnaUtils.dpToPx(context, 2.0f));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#999999"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth();
		final int h = getHeight();
		// Lines sit on the right and bottom edges themselves, so only the inner half of each
		// stroke lands inside the view's bounds.
		canvas.drawLine(w, 0, w, (h), paint);
		canvas.drawLine(0, (h), w, (h), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view so the detector can
		// confirm the tap.
		return true;
	}

	public void setListener(CsvView.CsvListener listener) {
		this.listener = listener;
	}
}
