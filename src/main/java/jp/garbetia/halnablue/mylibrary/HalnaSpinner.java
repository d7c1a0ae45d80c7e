/*
 * A Spinner whose rows are centered single-line TextViews from TextAdapter, all at one text size
 * in sp. Inflated with attributes, the constructor reads the entries and textsize values, converts
 * the size with parseTextSize and installs a TextAdapter. setItems replaces the adapter with a new
 * one, setTextSize pushes a new size into the current one, and setAdapter gives any TextAdapter
 * passed in the spinner's size.
 */
package jp.garbetia.halnablue.mylibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garbetia.halnablue.csveditor.R;

/**
 テキストサイズをリソースから変更できる。サイズの指定単位は dp/sp/dip/px でも良いが、
 値だけの場合は指定サイズ＝sp換算になる。
 */
public class HalnaSpinner extends Spinner {

    // デフォルトは sp 換算
    private float textSize;
    private Context context;
    private TextAdapter adapter;

    public HalnaSpinner(Context context) { this(context, null); }

    public HalnaSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout preview the constructor stops here, leaving textSize 0, context null and no
        // adapter.
        if (isInEditMode()) return;
        textSize = 32.0f;
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setGravity(Gravity.CENTER);
        }

        // Without attributes, as from the one-argument constructor, no adapter is installed until
        // setItems or setAdapter is called.
        if (attrs != null) {
            adapter = new TextAdapter(this.context);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HalnaSpinner);
            CharSequence[] items = a.getTextArray(R.styleable.HalnaSpinner_entries);
            if (items != null) {
                adapter.setItems(items);
            }

            String ts = a.getString(R.styleable.HalnaSpinner_textsize);
            if (ts != null) {
                textSize = parseTextSize(ts);
            }
            a.recycle();
            adapter.setTextSize(textSize);
            setAdapter(adapter);
        }
    }

    /**
     * The suffix is matched case-insensitively in the order sp, dp, dip, px; without one the
     * number is taken as sp. Example: "24dp" at density 2 and scaledDensity 2 goes 24 to 48 px to
     * 24 sp. Any NumberFormatException leaves the fallback 6.
     */
    private float parseTextSize(String src) {
        float ret = 6f;
        try {
            if ("sp".equalsIgnoreCase(HalnaUtils.takeLast(src, 2))) {
                float f = Float.parseFloat(HalnaUtils.dropLast(src, 2));
                ret = f;
            }
            else if("dp".equalsIgnoreCase(HalnaUtils.takeLast(src, 2))) {
                float f = Float.parseFloat(HalnaUtils.dropLast(src, 2));
                ret = HalnaUtils.dpToSp(getContext(), f);
            }
            else if("dip".equalsIgnoreCase(HalnaUtils.takeLast(src, 3))) {
                float f = Float.parseFloat(HalnaUtils.dropLast(src, 3));
                ret = HalnaUtils.dpToSp(getContext(), f);
            }
            else if("px".equalsIgnoreCase(HalnaUtils.takeLast(src, 2))) {
                // This branch uses Integer.parseInt, so "10.5px" fails and yields 6.
                int i = Integer.parseInt(HalnaUtils.dropLast(src, 2));
                ret = HalnaUtils.pxToSp(getContext(), i);
            }
            else {
                float f = Float.parseFloat(src);
                ret = f;
            }
        }
        catch (NumberFormatException e) {}
        return ret;
    }

    /**
     * Giving the size to a TextAdapter here covers adapters built outside this class as well as
     * those from setItems.
     */
    @Override
    public void setAdapter(SpinnerAdapter a) {
        // 直接変えた場合の対応
        if (a instanceof TextAdapter) {
            ((TextAdapter)a).setTextSize(textSize);
        }
        super.setAdapter(a);
    }

    public void setItems(List<String> items) {
        adapter = new TextAdapter(context);
        adapter.setItems(items);
        setAdapter(adapter);
    }

    public void setItems(String[] items) {
        adapter = new TextAdapter(context);
        adapter.setItems(items);
        setAdapter(adapter);
    }

    /**
     * Without an adapter only the field changes; the next setItems or setAdapter passes it on.
     */
    public void setTextSize(int sp) {
        textSize = sp;
        if (adapter != null) {
            adapter.setTextSize(textSize);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds its own copy of the strings, so later changes to a list passed to setItems are not
     * seen.
     */
    public static class TextAdapter extends BaseAdapter {
        private List<String> items = new ArrayList<String>();
        private Context context;
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;
        int dropDownPaddingLeft;
        int dropDownPaddingTop;
        int dropDownPaddingRight;
        int dropDownPaddingBottom;
        private float textSize;

        /**
         * Paddings are converted to px once here: 2 dp on every side for the closed view, 10 dp
         * top and bottom for drop-down rows; at density 3 that is 6 px and 30 px.
         */
        public TextAdapter(Context context) {
            this.context = context;
            paddingLeft = HalnaUtils.dpToPx(this.context, 2.0f);
            paddingTop = HalnaUtils.dpToPx(this.context, 2.0f);
            paddingRight = HalnaUtils.dpToPx(this.context, 2.0f);
            paddingBottom = HalnaUtils.dpToPx(this.context, 2.0f);
            dropDownPaddingLeft = HalnaUtils.dpToPx(this.context, 2.0f);
            dropDownPaddingTop = HalnaUtils.dpToPx(this.context, 10.0f);
            dropDownPaddingRight = HalnaUtils.dpToPx(this.context, 2.0f);
            dropDownPaddingBottom = HalnaUtils.dpToPx(this.context, 10.0f);
            textSize = 32.0f;
        }

        private View createItemView() {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(textSize);
            view.setSingleLine();
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return view;
        }

        public void setTextSize(float sp) {
            this.textSize = sp;
            notifyDataSetChanged();
        }

        /**
         * The setItems overloads replace contents without notifying observers; HalnaSpinner calls
         * them only on a fresh adapter before setAdapter.
         */
        public void setItems(List<String> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        public void setItems(CharSequence[] items) {
            this.items.clear();
            for (int i = 0; i < items.length; i++) {
                this.items.add(items[i].toString());
            }
        }

        public void setItems(String[] items) {
            this.items.clear();
            for (int i = 0; i < items.length; i++) {
                this.items.add(items[i]);
            }
        }

        @Override
        public int getCount() { return items.size(); }

        /**
         * Builds the row through getView, then replaces its padding with the taller drop-down
         * padding.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getView(position, convertView, parent);
            view.setPadding(dropDownPaddingLeft, dropDownPaddingTop, dropDownPaddingRight, dropDownPaddingBottom);
            return view;
        }

        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return 0; }

        /**
         * A non-null convertView is taken to be a TextView made by createItemView; the size is set
         * again each time so recycled rows follow setTextSize.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = createItemView();
            }
            TextView textView = (TextView)view;
            textView.setTextSize(textSize);
            textView.setText(items.get(position));
            return view;
        }
    }
}
