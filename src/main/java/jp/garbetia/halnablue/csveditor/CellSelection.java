/*
 * Tracks the current selection of a table grid as a mode plus a start row, a start column and a
 * row span and column span, and answers questions about it. Each select method overwrites all five
 * fields, so a new selection always replaces the old one. listCells expands the selection into
 * cell coordinates. edgesAt and cellEdges tell a renderer whether a cell is selected and which of
 * its sides lie on the selection border. Rows, columns and select-all read the grid size from the
 * ObservableState passed at call time, so they follow later growth of the table.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CellSelection implements Serializable {
    // 0: none, 1: rows, 2: columns, 3: block of cells, 4: all
    public int mode = 0;
    /**
     * The start indices are -1 and the spans 0 while nothing is selected. In row or column mode
     * the unused axis is set to 0 and 0 and is not read.
     */
    private int rowStart = -1;
    private int colStart = -1;
    private int rowSpan = 0;
    private int colSpan = 0;

    /**
     * Reports whether row falls in rowStart through rowStart + rowSpan - 1, and marks top on the
     * first row and bottom on the last. For rowStart 2 and rowSpan 3, row 2 gets top, row 3 gets
     * neither, row 4 gets bottom, and row 5 returns false. The first branch sets bottom itself
     * when rowSpan is 1, because it returns before the last-row check is reached.
     */
    private boolean markRowEdges(int row, CellEdges edges) {
        if (row == rowStart) {
            edges.top = true;
            if (rowSpan == 1) {
                edges.bottom = true;
            }
            return true;
        }
        if (rowStart < row && row < rowStart + rowSpan -1) {
            return true;
        }
        if (row == rowStart + rowSpan -1) {
            edges.bottom = true;
            return true;
        }
        return false;
    }
    /**
     * Column counterpart of markRowEdges. It marks left on colStart and right on colStart +
     * colSpan - 1, sets both when colSpan is 1, and returns false outside the span.
     */
    private boolean markColumnEdges(int col, CellEdges edges) {
        if (col == colStart) {
            edges.left = true;
            if (colSpan == 1) {
                edges.right = true;
            }
            return true;
        }
        if (colStart < col && col < colStart + colSpan -1) {
            return true;
        }
        if (col == colStart + colSpan -1) {
            edges.right = true;
            return true;
        }
        return false;
    }

    /**
     * Expands the selection into single cells in row-major order. Rows, columns and select-all
     * take the other axis from the grid size in table at call time. Mode 0 and unknown modes give an
     * empty list.
     */
    public List<Cell> listCells(ObservableState table) {
        List<Cell> cells = new ArrayList<Cell>();
        switch (mode) {
        case 0:
            return cells;
        case 4:
            for (int i = 0; i < table.rowCount(); i++) {
                for (int j = 0; j < table.columnCount(); j++) {
                    cells.add(new Cell(i, j));
                }
            }
            return cells;
        case 1:
            for (int i = rowStart; i < rowStart + rowSpan; i++) {
                for (int j = 0; j < table.columnCount(); j++) {
                    cells.add(new Cell(i, j));
                }
            }
            return cells;
        case 3:
            // For a block at row 1, column 2 with both spans 2, this yields the (row, column)
            // pairs (1,2), (1,3), (2,2), (2,3).
            for (int i = rowStart; i < rowStart + rowSpan; i++) {
                for (int j = colStart; j < colStart + colSpan; j++) {
                    cells.add(new Cell(i, j));
                }
            }
            return cells;
        case 2:
            for (int i = 0; i < table.rowCount(); i++) {
                for (int j = colStart; j < colStart + colSpan; j++) {
                    cells.add(new Cell(i, j));
                }
            }
            return cells;
        }
        return cells;
    }

    /**
     * index is a flat cell index, and table maps it to a column and a row.
     */
    public CellEdges cellEdges(ObservableState table, int index) {
        return edgesAt(table, table.columnOf(index), table.rowOf(index));
    }

    /**
     * Starts from an all-false CellEdges and fills it according to the mode; mode 0 and unknown
     * modes return it untouched. In modes 1 and 2, the row or column check decides selection and
     * the grid bounds add the outer sides. In mode 4, only cells on the grid rim get sides.
     */
    public CellEdges edgesAt(ObservableState table, int column, int row) {
        CellEdges edges = new CellEdges();

        switch (mode) {
        case 0:
            break;

        case 4:
            edges.selected = true;
            if (column == 0) {
                edges.left = true;
            }
            if (row == 0) {
                edges.top = true;
            }
            if (column == table.columnCount() -1) {
                edges.right = true;
            }
            if (row == table.rowCount() -1) {
                edges.bottom = true;
            }
            break;
        case 1:
            if (markRowEdges(row, edges)) {
                edges.selected = true;
                if (column == 0) {
                    edges.left = true;
                }
                // For a 5-column table, column 4 gets right. With a single column, both left and
                // right are set.
                if (column == table.columnCount() - 1) {
                    edges.right = true;
                }
            } else {
                edges.reset();
            }
            break;

        case 2:
            if (markColumnEdges(column, edges)) {
                edges.selected = true;
                if (row == 0) {
                    edges.top = true;
                }
                if (row == table.rowCount() - 1) {
                    edges.bottom = true;
                }
            } else {
                edges.reset();
            }
            break;
        case 3:
            // The && skips the column check when the row is outside. When the row is inside and
            // the column outside, markRowEdges has already set top or bottom, and the reset below
            // clears them so an unselected cell carries no sides. For a block at row 2, column 3
            // with both spans 2, cell (2,3) gets top and left, and cell (3,4) gets bottom and
            // right.
            if (markRowEdges(row, edges) && markColumnEdges(column, edges)) {
                edges.selected = true;
            } else {
                edges.reset();
            }
            break;
        }

        return edges;
    }


    /**
     * Returns an independent selection holding the same five values, so later select calls on
     * either one do not affect the other.
     */
    public CellSelection copy() {
        CellSelection newSelection = new CellSelection();
        newSelection.mode = mode;
        newSelection.rowStart = rowStart;
        newSelection.colStart = colStart;
        newSelection.rowSpan = rowSpan;
        newSelection.colSpan = colSpan;
        return newSelection;
    }

    /**
     * A single row is stored as a one-row span in mode 1. The column fields are set to 0 because
     * rows mode never reads them.
     */
    public void selectRow(int row) {
        mode = 1;
        rowStart = row;
        rowSpan = 1;
        colStart = 0;
        colSpan = 0;
    }

    /**
     * repeat becomes rowSpan directly; with 0, listCells yields no cells.
     */
    public void selectRowSpan(int row, int repeat) {
        mode = 1;
        rowStart = row;
        rowSpan = repeat;
        colStart = 0;
        colSpan = 0;
    }

    /**
     * rowRepeat and colRepeat are spans, not end indices; selectRectangle derives them from two
     * corner cells.
     */
    public void selectBlock(int row, int column, int rowRepeat, int colRepeat) {
        mode = 3;
        rowStart = row;
        colStart = column;
        rowSpan = rowRepeat;
        colSpan = colRepeat;
    }

    /**
     * Select-all keeps no bounds of its own; listCells and edgesAt take the bounds from the table
     * on each call.
     */
    public void selectAll() {
        mode = 4;
        rowStart = 0;
        rowSpan = 0;
        colStart = 0;
        colSpan = 0;
    }

    /**
     * Column counterpart of selectRow. It sets a one-column span in mode 2 and zeroes the row
     * fields.
     */
    public void selectColumn(int column) {
        mode = 2;
        rowStart = 0;
        rowSpan = 0;
        colStart = column;
        colSpan = 1;
    }

    public void selectColumnSpan(int column, int repeat) {
        mode = 2;
        rowStart = 0;
        rowSpan = 0;
        colStart = column;
        colSpan = repeat;
    }

    /**
     * The order of the two rows does not matter. For rows 5 and 2, the start is 2 and the span is
     * 5 - 2 + 1 = 4, covering rows 2 through 5. The local rowStart shadows the field, which
     * selectRowSpan then sets.
     */
    public void selectRowRange(int row1, int row2) {
        int rowStart = Math.min(row1, row2);
        int rowRepeat = Math.max(row1, row2) - rowStart + 1;
        selectRowSpan(rowStart, rowRepeat);
    }

    /**
     * Works like selectRowRange for columns; columns 1 and 1 give start 1 and span 1.
     */
    public void selectColumnRange(int column1, int column2) {
        int columnStart = Math.min(column1, column2);
        int columnRepeat = Math.max(column1, column2) - columnStart + 1;
        selectColumnSpan(columnStart, columnRepeat);
    }

    /**
     * Any two opposite corners work. Rows 4 and 1 with columns 0 and 2 give a start at row 1,
     * column 0, with spans 4 and 3, so twelve cells.
     */
    public void selectRectangle(int row1, int column1, int row2, int column2) {
        int rowStart = Math.min(row1, row2);
        int rowEnd = Math.max(row1, row2);
        int columnStart = Math.min(column1, column2);
        int columnEnd = Math.max(column1, column2);

        int rowRepeat = rowEnd - rowStart + 1;
        int columnRepeat = columnEnd - columnStart + 1;
        selectBlock(rowStart, columnStart, rowRepeat, columnRepeat);
    }

    /**
     * A single cell is stored as a 1-by-1 block in mode 3, so edgesAt gives it all four sides.
     */
    public void selectCell(int row, int column) {
        mode = 3;
        rowStart = row;
        colStart = column;
        rowSpan = 1;
        colSpan = 1;
    }

    /**
     * Restores the initial empty state, with -1 starts and zero spans.
     */
    public void clearSelection() {
        mode = 0;
        rowStart = -1;
        rowSpan = 0;
        colStart = -1;
        colSpan = 0;
    }

    /**
     * Only row mode and select-all can answer true; a mode 3 block covering the row still gives
     * false. For rowStart 2 and rowSpan 3, rows 2 to 4 are contained and row 5 is not.
     */
    public boolean containsRow(int row) {
        switch (mode) {
        case 1:
            return getRowStart() <= row && row < getRowStart() + getRowSpan();
        case 4:
            return true;
        }
        return false;
    }

    /**
     * Column counterpart of containsRow. It is true for columns inside the span in mode 2 and for
     * any column in mode 4, and false in every other mode.
     */
    public boolean containsColumn(int column) {
        switch (mode) {
        case 2:
            return getColStart() <= column && column < getColStart() + getColSpan();
        case 4:
            return true;
        }
        return false;
    }

    public int getMode() {
        return mode;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getColStart() {
        return colStart;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    /**
     * Per-cell result of edgesAt: whether the cell is selected and which of its sides border the
     * selection.
     */
    public static class CellEdges {
        public boolean selected = false;
        public boolean left = false;
        public boolean top = false;
        public boolean right = false;
        public boolean bottom = false;

        public void reset() {
            selected = false;
            left = false;
            top = false;
            right  = false;
            bottom = false;
        }
    }
}
