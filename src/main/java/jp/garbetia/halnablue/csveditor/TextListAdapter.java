/*
 * Feeds a list view with one TextView per string, keeping its own item list, a text size and
 * padding converted from dp using the screen density. setTextSize calls notifyDataSetChanged, so
 * visible rows are redrawn at the new size.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextListAdapter extends BaseAdapter {

    private List<String> items;

    private Context context;

    private float textSize;

    private int paddingLeft;

    private int paddingTop;

    private int paddingRight;

    private int paddingBottom;

    public TextListAdapter(Context context) {
        items = new ArrayList<String>();
        this.context = context;

        // Converts 18 dp to pixels, then divides by scaledDensity; e.g. density 2.0 and
        // scaledDensity 2.0 give 36 / 2 = 18, truncated at each int cast.
        textSize = dpToSp(18);

        // E.g. at density 1.5, dpToPx(2) truncates 3.0 to 3.
        paddingLeft = dpToPx(2);
        paddingTop = dpToPx(2);
        paddingRight = dpToPx(0);
        paddingBottom = dpToPx(2);
    }

    private int dpToSp(int dp) {
        return (int) ((int) (dp * context.getResources().getDisplayMetrics().density)
                / context.getResources().getDisplayMetrics().scaledDensity);
    }

    private int dpToPx(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the live internal list, so changes made through it reach the adapter.
     */
    public List<String> getItems() {
        return items;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        notifyDataSetChanged();
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setItems(String[] array) {
        this.items.clear();
        for(int i = 0; i < array.length; i++) {
            items.add(array[i]);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item gets id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Padding and gravity are set only when a new view is made, while text size and text are
        // set on each call, so recycled views pick up setTextSize changes.
        if(convertView == null) {
            convertView = new TextView(context);
            TextView tv = (TextView) convertView;
            tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            tv.setGravity(Gravity.LEFT);
        }

        TextView tv = (TextView) convertView;
        tv.setTextSize(textSize);
        tv.setText(items.get(position));

        return convertView;
    }

}
