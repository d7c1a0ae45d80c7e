/*
 * Enlarges the text of a NumberPicker: each of the three addView overloads lets NumberPicker
 * attach the child first and then, if the child is a TextView, sets its text size to the fixed 32
 * sp held in textSize.
 */
package jp.garbetia.halnablue.mylibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 Android 3.0以上で使用可能なNumberPicker。
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HalnaNumberPicker extends NumberPicker {

    private final float textSize = 32f;

    public HalnaNumberPicker(Context context) { this(context, null); }
    public HalnaNumberPicker(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Other kinds of child view are passed through unchanged; TextView.setTextSize(float) reads
     * the value in sp.
     */
    private void applyTextSize(View child) {
        if (child instanceof TextView) {
            ((TextView)child).setTextSize(textSize);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyTextSize(child);
    }
}
