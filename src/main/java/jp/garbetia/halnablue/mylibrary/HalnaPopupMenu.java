/*
 * Shows a popup menu built from an array resource: the constructor turns each entry's title and
 * resource id into an Item, and a ListView whose MenuAdapter reads the shared items list displays
 * them. showAsDropDown sizes the window from measureWidth and measureHeight and shifts it up by
 * whatever would pass the screen bottom. A row click reports an enabled item to the
 * OnMenuItemClickListener and then dismisses the popup.
 */
package jp.garbetia.halnablue.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garbetia.halnablue.csveditor.R;

/**
 ポップアップメニューが画面からはみ出す場合は、はみ出す分だけ上にずらす。<br>
 頭が見切れるのはしょうがない。<br>
 */
public class HalnaPopupMenu extends PopupWindow {
    /**
     * id is the entry's resource id, or -1 when the entry is not a reference; enabled sets both
     * the text color and whether the row accepts clicks.
     */
    public static class Item {
        public Drawable icon = null;
        public String title = "";
        public int id = -1;
        public boolean enabled = true;
    }

    private FrameLayout container;
    private ListView listView;
    private List<Item> items;
    private Context context;
    /**
     * May stay null; clicks then only dismiss the popup.
     */
    private OnMenuItemClickListener itemListener;
    private final int enabledColor = Color.parseColor("#101010");
    private final int disabledColor = Color.parseColor("#A0A0A0");

    public HalnaPopupMenu(Context context, int arrayId) {
        super(context);
        this.context = context;
        // Titles and ids are read from the same array, so index i matches in both; getResourceId
        // returns -1 for a literal string entry.
        String[] titles = context.getResources().getStringArray(arrayId);
        TypedArray ta = context.getResources().obtainTypedArray(arrayId);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ta.getResourceId(i, -1);
        }
        ta.recycle();

        items = new ArrayList<Item>();
        for (int i = 0; i < titles.length; i++) {
            Item item = new Item();
            item.id = ids[i];
            item.title = titles[i];
            items.add(item);
        }

        listView = new ListView(this.context);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        // dpToPx truncates, so the 1 dp divider is 1 px at density 1.5 (1.5 becomes 1) and 3 px at
        // density 3.
        listView.setDividerHeight(dpToPx(1.0f));
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(new MenuAdapter());

        container  = new FrameLayout(this.context);
        container.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setFocusable(true);
        setContentView(container);
    }

    private int dpToPx(float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the first row is measured and its height multiplied by the count, so all rows are taken
     * as equal height; one divider per row plus 6 px is added. Example: 3 rows of 48 px with a 2
     * px divider give 144 + 6 + 6 = 156; an empty menu gives 6.
     */
    public int measureHeight() {
        ListAdapter adapter = listView.getAdapter();
        final int count = adapter.getCount();
        int sum = 0;
        if (count > 0) {
            View view = adapter.getView(0, null, listView);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            sum = view.getMeasuredHeight() * count;
        }
        sum += listView.getDividerHeight() * count + 6;
        return sum;
    }

    public void disableItem(int id) {
        for (Item item : items) {
            if (item.id == id) {
                item.enabled = false;
                break;
            }
        }
    }

    /**
     * Goes through the overridden showAsDropDown below, so the bottom-edge shift and the resizing
     * apply here too.
     */
    public void showRightOf(View anchor) {
        // アンカーの右側に、上端を揃えて表示
        showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
    }

    public void setItemListener(OnMenuItemClickListener listener) { this.itemListener = listener; }

    /**
     * Every row is inflated and measured without limits, and the widest width plus 16 dp of margin
     * is returned; at density 2 that margin is 32 px.
     */
    public int measureWidth() {
        ListAdapter adapter = listView.getAdapter();
        int max = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, listView);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int w = view.getMeasuredWidth();
            if (max < w) max = w;
        }
        max += dpToPx(16.0f);
        return max;
    }

    /**
     * The context must be an Activity, since it is cast to read the screen height. Example: screen
     * 1920 px, popup top y 1800 and height 300 give bottom 2100, so yoff drops by 180 and the menu
     * ends at the screen bottom; a menu taller than the screen then starts above it.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;
        int[] pos = new int[2];
        anchor.getLocationOnScreen(pos);
        int y = pos[1] + anchor.getHeight() + yoff;
        final int width = measureWidth();
        final int height = measureHeight();
        int bottom = y + height;
        if (bottom > screenHeight) {
            yoff -= (bottom - screenHeight);
        }
        super.showAsDropDown(anchor, xoff, yoff);
        // Resizes the shown window to the measured size; the class sets no width or height
        // anywhere else.
        update(width, height);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Item item = items.get(position);
            if (item.enabled && itemListener != null) {
                itemListener.onItemSelected(position, item);
            }
            // Every click that reaches this listener closes the menu, even when no listener is
            // set.
            dismiss();
        }
    };

    public static interface OnMenuItemClickListener {
        public void onItemSelected(int position, Item item);
    }

    private class MenuAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Every row reports id 0; items are identified by position and Item.id.
         */
        @Override public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.halnapopupmenu_item, null);
            }
            TextView tv = view.findViewById(R.id.textView);
            ImageView iv = view.findViewById(R.id.imageView);
            if (items.get(position).icon != null) {
                iv.setImageDrawable(items.get(position).icon);
            }
            tv.setText(items.get(position).title);
            tv.setTextColor(items.get(position).enabled ? enabledColor : disabledColor);
            return view;
        }

        /**
         * Returning false makes ListView treat the row as unselectable and unclickable, matching
         * its grey text.
         */
        @Override
        public boolean isEnabled(int position) {
            return items.get(position).enabled;
        }
    }
}
