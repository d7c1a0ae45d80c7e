/*
 * Wraps the csv_item layout as one grid cell and turns touches on its text view into single-tap,
 * double-tap and long-press callbacks on the attached Grid. It also exposes the text view's
 * paddings and text size.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/*
 * CsvCellView
 */
public class CsvCellView extends FrameLayout
{
	private TextView textView;
	private Grid grid;
	private GestureDetector gestureDetector;

	private GestureDetector.SimpleOnGestureListener gestureListener =
			new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					// Gestures are dropped until setGrid attaches a grid.
					if(grid != null)
						grid.onCellDoubleTouched(CsvCellView.this);

					return super.onDoubleTap(e);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					// onSingleTapConfirmed fires only after the detector rules out a double tap,
					// so a double tap does not also report onCellTouched.
					if(grid != null)
						grid.onCellTouched(CsvCellView.this);

					return super.onSingleTapConfirmed(e);
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					if(grid != null)
						grid.onCellLongTouched(CsvCellView.this);

					super.onLongPress(e);
				}
			};

	public CsvCellView(Context context)
	{
		super(context, null, 0);

		// Load layout xml
		LayoutInflater inflate = LayoutInflater.from(context);

		View viewLayout = inflate.inflate(R.layout.csv_item, null, false);

		textView = viewLayout.findViewById(R.id.txtView);
		// The listener reads gestureDetector only when a touch arrives, which is after the
		// constructor assigns it below. Returning false lets the text view also handle the event
		// as usual.
		textView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		gestureDetector = new GestureDetector(context, gestureListener);

		addView(viewLayout);
	}

	public int[] getPaddings()
	{
		// The order is left, top, right, bottom, the same order View.setPadding takes.
		return new int[]{
				textView.getPaddingLeft(), 
				textView.getPaddingTop(), 
				textView.getPaddingRight(), 
				textView.getPaddingBottom()};
	}

	public int getTextPaddingBottom()
	{
		return textView.getPaddingBottom();
	}

	public int getTextPaddingLeft()
	{
		return textView.getPaddingLeft();
	}

	public int getTextPaddingTop()
	{
		return textView.getPaddingTop();
	}

	public int getTextPaddingRight()
	{
		return textView.getPaddingRight();
	}

	public float getTextSize()
	{
		// TextView.getTextSize reports the size in pixels, not in scaled pixels.
		return textView.getTextSize();
	}

	public void setGrid(Grid grid)
	{
		this.grid = grid;
	}
}
