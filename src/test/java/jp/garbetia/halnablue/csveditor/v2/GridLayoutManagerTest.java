/*
 * Checks under Robolectric that the app's GridLayoutManager lays out cells a CsvTable gains after
 * a layout pass in which the grid had no cells at all. The adapter reads the table live, so the
 * item count and the bound text follow whatever the table holds when the grid asks.
 */
package jp.garbetia.halnablue.csveditor.v2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garbetia.halnablue.csveditor.CsvTable;

/** The open screen's preview grid. */
@RunWith(RobolectricTestRunner.class)
public class GridLayoutManagerTest {

    @Test
    public void cellsChangedWhileNoneIsShownAreLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CsvTable table = new CsvTable();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, table));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // Cells are counted as rows times columns, so the empty table gives 0, and the
                // test expects "a,b\n" to give the 2 cells checked below.
                return table.rowCount() * table.columnCount();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; a bare
                // TextView is enough to show one cell.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            // The position is the flat cell index that getCellByIndex takes.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(table.getCellByIndex(position));
            }
        };
        grid.setAdapter(adapter);
        layout(grid);
        // With an empty table the first pass creates no children, which is the state under test.
        assertEquals(0, grid.getChildCount());

        table.parseCsv("a,b\n", ',');
        // Only a range-changed notice is sent, not a full data-set change, so the layout manager
        // must take in the new cells from it although it showed none before.
        adapter.notifyItemRangeChanged(0, 2);
        layout(grid);
        assertEquals(2, grid.getChildCount());
    }

    /**
     * The grid is never attached to a window, so no layout pass runs on its own; this measures and
     * lays it out at exactly 1000 by 1000 pixels by hand.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
    }
}
