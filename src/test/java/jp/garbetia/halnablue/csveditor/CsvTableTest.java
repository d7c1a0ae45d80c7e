/*
 * Unit tests of CsvTable editing, traced through joinRows, which always quotes fields that contain
 * the delimiter and ends every row with CRLF. They cover inserting rows and columns padded or cut
 * to the table's width, removals clipped at the edge, resizing, pastes that never grow the table,
 * copying a selection clipped to the table, and the row-major flat index.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CsvTableTest {

    private static CsvTable table(String text) {
        CsvTable t = new CsvTable();
        t.parseCsv(text, ',');
        return t;
    }

    @Test
    public void editsShowInTheText() {
        CsvTable t = table("a,b\nc,d\n");
        t.insertRow(1, new String[] { "x" });
        t.insertColumn(0, null);
        t.setCell(0, 1, "1,2");
        // Trace: the row "x" inserted at 1 is padded to two cells, column 0 is then inserted empty
        // in every row, and "1,2" replaces "a" and is quoted because it contains the comma.
        assertEquals(",\"1,2\",b\r\n,x,\r\n,c,d\r\n", t.joinRows(','));
    }

    @Test
    public void insertedRowsTakeTheTableWidth() {
        CsvTable t = new CsvTable();
        // In an empty table the first inserted row lands at the end (row 0) and sets the width to
        // 3; later rows are cut to that width (4 values become 3), and a null row becomes three
        // empty cells.
        t.insertRow(5, new String[] { "a", "b", "c" });
        t.insertRow(0, new String[] { "1", "2", "3", "4" });
        t.insertRow(2, null);
        assertEquals("1,2,3\r\na,b,c\r\n,,\r\n", t.joinRows(','));
    }

    @Test
    public void removalStopsAtTheEdgeAndNoColumnsMeansNoRows() {
        CsvTable t = table("a,b\nc,d\ne,f\n");
        // A removal that runs past the last row stops there, so only "a,b" is left.
        t.removeRows(1, 5);
        assertEquals("a,b\r\n", t.joinRows(','));
        // Removing every column also leaves no rows.
        t.removeColumns(0, 2);
        assertEquals(0, t.rowCount());
        assertEquals(0, t.columnCount());
    }

    @Test
    public void resizeAddsEmptyCellsAndCutsFromTheEnd() {
        CsvTable t = table("a,b\nc,d\n");
        // Growing to 3x3 adds empty cells on the right and bottom; shrinking to 1x1 keeps only the
        // top-left cell.
        t.resizeTo(3, 3);
        assertEquals("a,b,\r\nc,d,\r\n,,\r\n", t.joinRows(','));
        t.resizeTo(1, 1);
        assertEquals("a\r\n", t.joinRows(','));
    }

    @Test
    public void pasteNeverGrowsTheTable() {
        CsvTable t = table("a,b\nc,d\n");
        // The 2x3 source pasted at (1,1) into a 2x2 table has room for a single cell, so only "1"
        // lands and the rest is dropped.
        t.pasteAt(table("1,2,3\n4,5,6\n"), 1, 1);
        assertEquals("a,b\r\nc,1\r\n", t.joinRows(','));
    }

    @Test
    public void extractRangeCopiesTheSelectionClippedToTheTable() {
        CsvTable t = table("a,b,c\nd,e,f\ng,h,i\n");
        CellSelection s = new CellSelection();
        s.selectRowRange(2, 1);
        assertEquals("d,e,f\r\ng,h,i\r\n", t.extractRange(s).joinRows(','));
        s.selectColumn(2);
        assertEquals("c\r\nf\r\ni\r\n", t.extractRange(s).joinRows(','));
        // Corners (2,1) and (1,0) normalise to rows 1 to 2 and columns 0 to 1.
        s.selectRectangle(2, 1, 1, 0);
        assertEquals("d,e\r\ng,h\r\n", t.extractRange(s).joinRows(','));
        // A 5x5 block starting at (2,2) is clipped to the 3x3 table, leaving the one cell "i".
        s.selectBlock(2, 2, 5, 5);
        assertEquals("i\r\n", t.extractRange(s).joinRows(','));
        s.clearSelection();
        assertEquals(0, t.extractRange(s).rowCount());
    }

    @Test
    public void indexIsRowMajor() {
        CsvTable t = new CsvTable();
        t.resetSize(3, 4);
        t.setCell(2, 1, "x");
        // In a table four columns wide, (2,1) gives 2 * 4 + 1 = 9; rowOf and columnOf invert it.
        assertEquals(9, t.toIndex(2, 1));
        assertEquals(2, t.rowOf(9));
        assertEquals(1, t.columnOf(9));
        assertEquals("x", t.getCellByIndex(9));
        // An empty table gives -1 for any row lookup and null for any cell.
        assertEquals(-1, new CsvTable().rowOf(3));
        assertNull(new CsvTable().getCellByIndex(0));
    }
}
