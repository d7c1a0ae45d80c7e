/*
 * Pure unit tests of CellSelection's modes and bounds, with an ObservableState sized by resetSize
 * standing in for the table. They check that start and end arguments may come in either order and
 * that both ends are included, that a row or column selection takes its other axis from the table
 * when cells are listed, which border flags cellEdges sets for each kind of selection, and that
 * containsRow and containsColumn count only whole rows and columns.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CellSelectionTest {

    private static ObservableState grid(int rows, int columns) {
        ObservableState s = new ObservableState();
        s.resetSize(rows, columns);
        return s;
    }

    private static String cells(List<Cell> cells) {
        StringBuilder b = new StringBuilder();
        // Row and column digits are simply joined, e.g. row 1, column 0 gives "10", so these tests
        // keep to single-digit indices.
        for (Cell c : cells) b.append(c.row).append(c.column).append(' ');
        return b.toString().trim();
    }

    /** Flags of the cell at (row, column) as "s l t r b", '-' where unset. */
    private static String edges(CellSelection sel, ObservableState s, int row, int column) {
        // cellEdges takes a flat cell index, so the (row, column) pair is converted through the
        // state's toIndex first.
        CellSelection.CellEdges e = sel.cellEdges(s, s.toIndex(row, column));
        return (e.selected ? "s" : "-") + (e.left ? "l" : "-") + (e.top ? "t" : "-")
                + (e.right ? "r" : "-") + (e.bottom ? "b" : "-");
    }

    @Test
    public void rangesTakeEitherOrderAndIncludeBothEnds() {
        CellSelection sel = new CellSelection();
        // 7 and 4 normalise to start 4 and span 4, covering rows 4 through 7 in row mode (1).
        sel.selectRowRange(7, 4);
        assertEquals(1, sel.getMode());
        assertEquals(4, sel.getRowStart());
        assertEquals(4, sel.getRowSpan());
        // Corners (5,1) and (2,3) normalise to rows 2 to 5 (span 4) and columns 1 to 3 (span 3),
        // in rectangle mode (3).
        sel.selectRectangle(5, 1, 2, 3);
        assertEquals(3, sel.getMode());
        assertEquals("2 1 4 3", sel.getRowStart() + " " + sel.getColStart() + " " + sel.getRowSpan() + " " + sel.getColSpan());
    }

    @Test
    public void listCellsTakesTheOtherAxisFromTheTable() {
        ObservableState s = grid(3, 2);
        CellSelection sel = new CellSelection();
        sel.selectRow(1);
        // A row selection has no column bound of its own, so it lists every column of the 3x2 grid
        // in that row.
        assertEquals("10 11", cells(sel.listCells(s)));
        sel.selectColumnRange(1, 1);
        assertEquals("01 11 21", cells(sel.listCells(s)));
        sel.selectAll();
        assertEquals("00 01 10 11 20 21", cells(sel.listCells(s)));
        sel.clearSelection();
        assertEquals("", cells(sel.listCells(s)));
    }

    @Test
    public void blockEdgesMarkItsBorderOnly() {
        ObservableState s = grid(4, 4);
        CellSelection sel = new CellSelection();
        sel.selectBlock(1, 1, 2, 2);
        // A 2x2 block at (1,1): its top-left cell carries only the left and top edges and its
        // bottom-right cell only the right and bottom; cells outside carry nothing.
        assertEquals("slt--", edges(sel, s, 1, 1));
        assertEquals("s--rb", edges(sel, s, 2, 2));
        assertEquals("-----", edges(sel, s, 0, 1));
        assertEquals("-----", edges(sel, s, 1, 3));
        // A single cell is its own block, so it carries all four edges.
        sel.selectCell(3, 0);
        assertEquals("sltrb", edges(sel, s, 3, 0));
    }

    @Test
    public void rowColumnAndAllEdgesReachTheTableBounds() {
        ObservableState s = grid(4, 3);
        CellSelection sel = new CellSelection();
        sel.selectRow(2);
        // Row 2 runs across the whole 3-column width: its first cell has left, top and bottom
        // edges, its last cell top, right and bottom.
        assertEquals("slt-b", edges(sel, s, 2, 0));
        assertEquals("s-trb", edges(sel, s, 2, 2));
        sel.selectColumn(1);
        assertEquals("sltr-", edges(sel, s, 0, 1));
        assertEquals("-----", edges(sel, s, 0, 0));
        sel.selectAll();
        // With everything selected the edges sit on the table's bounds, so (3,2) in a 4x3 grid
        // gets right and bottom and the inner cell (1,1) gets none.
        assertEquals("s--rb", edges(sel, s, 3, 2));
        assertEquals("s----", edges(sel, s, 1, 1));
    }

    @Test
    public void containsCountsOnlyWholeRowsAndColumns() {
        CellSelection sel = new CellSelection();
        // Start 2 with span 2 covers rows 2 and 3 only.
        sel.selectRowSpan(2, 2);
        assertTrue(sel.containsRow(3));
        assertFalse(sel.containsRow(4));
        assertFalse(sel.containsColumn(0));
        sel.selectBlock(0, 0, 5, 5);
        // A block is never a whole row, even one that spans from column 0 over the whole table.
        assertFalse(sel.containsRow(0));
        sel.selectAll();
        // Select-all contains every column, including indices beyond any table size.
        assertTrue(sel.containsColumn(9));
    }
}
