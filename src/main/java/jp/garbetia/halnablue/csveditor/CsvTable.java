/*
 * Keeps a table of strings as a list of rows, each row a list of cells, with the width always read
 * from the first row, so methods that add cells pad every row to that width. Text comes in through
 * parseCsv, which hands the work to CsvParser, and goes out through joinRows via CsvWriter.
 * Editing methods grow, shrink, fill and paste cells and set a modified flag, which stays set
 * until clearModified is called. Cells can also be reached by a flat row-major index through
 * toIndex, rowOf and columnOf. extractRange and copy build new tables, and appendRows and
 * appendColumns merge another table in by resizing this one first and then calling pasteAt.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV形式のデータを保持するモデルです。
 * 表の内容を整える責任を持っています。
 * 各セルは null にできません。
 */
public class CsvTable implements Serializable {

    /**
     * The outer list holds the rows; columnCount looks only at row 0.
     */
    protected ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

    /**
     * Set by markModified from the editing methods and reset only by clearModified.
     */
    protected boolean modified = false;

    /**
     * 空のテーブルを作成します。
     */
    public CsvTable() {

    }

    /**
     * １セルのテーブルを作成します。
     */
    public CsvTable(String text) {
        // Gives a 1x1 table whose only cell is text.
        this();
        ArrayList<String> row = new ArrayList<String>(1);
        row.add(text);
        rows.add(row);
    }

    /**
     * 各行の文字列を連結します。
     * @return 連結された文字列
     * @param delimiter 区切り文字
     */
    public String joinRows(char delimiter) {
        return CsvWriter.toCsvString(rows, delimiter);
    }

    /**
     * 指定位置のセルを返します。
     */
    public String getCellByIndex(int index) {
        // With 3 columns, index 7 gives row 2, column 1; on a table with no columns rowOf and
        // columnOf return -1, so the result is null.
        return getCell(rowOf(index), columnOf(index));
    }

    /**
     * 選択された範囲のセルをコピーします。
     * @param selection セルの選択範囲
     * @return 作成したテーブル
     */
    public CsvTable extractRange(CellSelection selection) {
        int startI = 0;
        int endI = 0;
        int startJ = 0;
        int endJ = 0;

        // Mode 1 takes whole rows, 2 whole columns, 3 a block and 4 the whole table; any other
        // mode leaves every bound at 0 and yields an empty table.
        switch(selection.mode) {
        case 2: // 列の選択
            startI = 0;
            endI = rowCount();
            startJ = selection.getColStart();
            endJ = startJ + selection.getColSpan();
            break;

        case 1: // 行の選択
            startI = selection.getRowStart();
            endI = startI + selection.getRowSpan();
            startJ = 0;
            endJ = columnCount();
            break;

        case 3: // セル範囲の選択
            startI = selection.getRowStart();
            endI = startI + selection.getRowSpan();
            startJ = selection.getColStart();
            endJ = startJ + selection.getColSpan();
            break;

        case 4: // 全体の選択
            startI = 0;
            endI = rowCount();
            startJ = 0;
            endJ = columnCount();
            break;
        }

        // Clamps the bounds to the table, e.g. with 5 rows, start 3 and span 4 give endI 7, which
        // becomes 5, so rows 3 and 4 are copied.
        if(rowCount() < startI) startI = rowCount();
        if(rowCount() < endI) endI = rowCount();
        if(columnCount() < startJ) startJ = columnCount();
        if(columnCount() < endJ) endJ = columnCount();

        CsvTable table = new CsvTable();

        // One buffer is reused for every row, so each row is copied into a new list before it is
        // added.
        ArrayList<String> currentRow = new ArrayList<String>();
        for(int i = startI; i < endI; i++) {
            currentRow.clear();
            for(int j = startJ; j < endJ; j++) {
                String cell = getCell(i, j);
                if(cell != null) {
                    currentRow.add(new String(cell));
                } else {
                    currentRow.add("");
                }
            }
            table.rows.add(new ArrayList<String>(currentRow));
        }
        return table;
    }

    /**
     * Replaces all contents with rowCount by columnCount empty strings; each row gets its own copy
     * of the buffer.
     */
    public void resetSize(int rowCount, int columnCount) {
        rows.clear();
        List<String> cells = new ArrayList<String>();
        for(int y = 0; y < rowCount; y++) {
            cells.clear();
            for(int x = 0; x < columnCount; x++) {
                cells.add("");
            }
            rows.add(new ArrayList<String>(cells));
        }
        markModified();
    }

    public void setCell(int i, int j, String value) {
        List<String> currentRow;
        currentRow = rows.get(i);
        // Writing an equal value returns early so the modified flag is left alone; indices outside
        // the table throw from List.get.
        if(currentRow.get(j).equals(value)) {
            return;
        }
        currentRow.set(j, value);
        markModified();
    }

    /**
     * On a table with no cells, the new row is appended whatever i is, and its width comes from
     * values (or is one empty cell). Otherwise the row is fitted to the current width, e.g. width
     * 3 and {"a"} give {"a", "", ""}, and extra values are dropped.
     */
    public void insertRow(int i, String[] values) {
        if(cellCount() == 0) {
            ArrayList<String> newRow = new ArrayList<String>();
            if(values != null) {
                for(int j = 0; j < values.length; j++) {
                    newRow.add(values[j]);
                }
            } else {
                newRow.add("");
            }
            rows.add(newRow);
        } else {
            ArrayList<String> newRow = new ArrayList<String>();
            for(int j = 0; j < columnCount(); j++) {
                if(values != null && j < values.length) {
                    newRow.add(values[j]);
                } else {
                    newRow.add("");
                }
            }
            rows.add(i, newRow);
        }
        markModified();
    }

    public void parseCsv(String text, char delimiter) {
        // Swaps in the parser's list in place of the old rows.
        rows = CsvParser.parse(text, delimiter);
        markModified();
    }

    /**
     * Copies the source's cells starting at (startI, startJ) and clips at this table's edges, e.g.
     * a 2x2 source at (2,1) in a 3x3 table writes only row 2, columns 1 and 2. Each write goes
     * through setCell, so equal cells do not set the modified flag.
     */
    public void pasteAt(CsvTable table, int startI, int startJ) {
        for(int i = 0; i < table.rowCount(); i++) {
            int y = startI + i;
            if(rowCount() <= y) break;
            for(int j = 0; j < table.columnCount(); j++) {
                int x = startJ + j;
                if(columnCount() <= x) break;
                setCell(y, x, table.getCell(i, j));
            }
        }
    }

    /**
     * 指定された座標のセルの文字列を返します。
     * 範囲外の場合は null を返します。
     */
    public String getCell(int i, int j) {
        // Returns null for negative indices or ones past the row count or the first row's width.
        String returnValue = null;
        if(0 <= i && 0 <= j) {
            if(columnCount() <= j || rowCount() <= i) {
                returnValue =  null;
            } else {
                returnValue = rows.get(i).get(j);
            }
        }
        return returnValue;
    }

    public void markModified() {
        modified = true;
    }

    /**
     * On a table with no cells, index is ignored and values become a single column with one row
     * each, or one empty cell if values is null. Otherwise each row gets a cell inserted at index,
     * taken from values by row number or "" once values run out.
     */
    public void insertColumn(int index, String[] values) {
        if(cellCount() == 0) {
            if(values != null) {
                for(int i = 0; i < values.length; i++) {
                    ArrayList<String> newRow = new ArrayList<String>();
                    newRow.add(values[i]);
                    rows.add(newRow);
                }
            } else {
                ArrayList<String> newRow = new ArrayList<String>();
                newRow.add("");
                rows.add(newRow);
            }
        } else {
            for(int i = 0; i < rowCount(); i++) {
                if(values != null && i < values.length) {
                    rows.get(i).add(index, values[i]);
                } else {
                    rows.get(i).add(index, "");
                }
            }
        }
        markModified();
    }

    /**
     * 内容を横に連結します。
     * @param table 連結するもの
     */
    public void appendColumns(CsvTable table) {
        // Works on a snapshot so that a table appended to itself is read at its size before
        // resizeTo changes it.
        CsvTable src = table.copy();

        int startI = rowCount();
        int startJ = columnCount();

        // E.g. this 2x3 and source 4x2 become 4x5, and the source is pasted from column 3, leaving
        // the new rows' first three cells empty.
        resizeTo(
            Math.max(startI, src.rowCount()),
            startJ + src.columnCount()
        );

        pasteAt(src, 0, startJ);
    }

    /**
     * 指定された行のセルをコピーして返します。
     */
    public String[] getRow(int row) {
        // A row past the end gives an array of nulls, because getCell returns null there.
        if(cellCount() == 0) {
            return null;
        }
        String[] ret = new String[columnCount()];
        for(int col = 0; col < columnCount(); col++) {
            ret[col] = getCell(row, col);
        }
        return ret;
    }

    /**
     * 指定した縦，横位置から，一次元配列のインデックスを返します。
     */
    public int toIndex(int row, int col) {
        // Row-major: with 4 columns, (2,1) gives 9; there is no upper bound check.
        if(row < 0 || col < 0) {
            return -1;
        }
        return columnCount() * row + col;
    }

    public void clearModified() {
        modified = false;
    }

    /**
     * 内容を縦に連結します。
     * @param table 連結するもの
     */
    public void appendRows(CsvTable table) {
        CsvTable src = table.copy();

        int startI = rowCount();
        int startJ = columnCount();

        // E.g. this 2x3 and source 1x5 become 3x5, and the source lands in row 2.
        resizeTo(
            startI + src.rowCount(),
            Math.max(startJ, src.columnCount())
        );

        pasteAt(src, startI, 0);
    }

    /**
     * 指定した列をコピーして返します。
     */
    public String[] getColumn(int col) {
        if(cellCount() == 0) {
            return null;
        }
        String[] ret = new String[rowCount()];
        for(int row = 0; row < rowCount(); row++) {
            ret[row] = getCell(row, col);
        }
        return ret;
    }

    /**
     * 配列内のインデックスから、縦方向のインデックスを返します。
     */
    public int rowOf(int index) {
        int w = columnCount();
        if(w == 0) {
            return -1;
        }
        return index / w;
    }

    /**
     * 指定された範囲の行を削除します。
     * @param index 一つ上まで残す行のインデックス
     * @param count 削除する数
     */
    public void removeRows(int index, int count) {
        // Removes from the same index each time, so later rows move up; it stops early when rows
        // run out, yet still sets the modified flag.
        int i = 0;
        while(i < count && index < rowCount()) {
            rows.remove(index);
            i++;
        }
        markModified();
    }

    /**
     * 表の幅を計算します。
     * 長さが一定ではない場合、最初の行の長さを返します。
     */
    public int columnCount() {
        if(rows.size() == 0) {
            return 0;
        }
        return rows.get(0).size();
    }

    /**
     * 配列内のインデックスから、横方向のインデックスを返します。
     */
    public int columnOf(int index) {
        int w = columnCount();
        if(w == 0) {
            return -1;
        }
        return index % w;
    }

    /**
     * Removes the column at index count times, so later columns shift left. Once no column is
     * left, the rows are cleared so the table has zero rows rather than empty ones.
     */
    public void removeColumns(int index, int count) {
        int i = 0;
        while(i < count && index < columnCount()) {
            for(int row = 0; row < rowCount(); row++) {
                rows.get(row).remove(index);
            }
            i++;
        }
        if(columnCount() == 0) {
            rows.clear();
        }
        markModified();
    }

    /**
     * 表の高さを計算します。
     */
    public int rowCount() {
        return rows.size();
    }

    public void removeRow(int index) {
        removeRows(index, 1);
        markModified();
    }

    /**
     * 指定したサイズに合うように、表の大きさを変更します。
     */
    public void resizeTo(int row, int col) {
        // Both sizes are read before any change. Rows are added or removed first, and new rows get
        // the first row's width; on an empty table that width is 0, e.g. resizing to 2x3 adds two
        // empty rows and the width step then fills each with three "".
        int currentHeight = rowCount();
        int currentWidth = columnCount();

        if(currentHeight < row) {
            // Adds row minus currentHeight rows, e.g. from 2 to 5 adds three.
            while(++currentHeight <= row) {
                ArrayList<String> newRow = new ArrayList<String>();
                for(int j = 0; j < columnCount(); j++) {
                    newRow.add("");
                }
                rows.add(newRow);
            }
        } else if(row < currentHeight) {
            // Trims from the last row downward until only row rows remain.
            int i = currentHeight - 1;
            while(row <= i) {
                rows.remove(i);
                i--;
            }
        }

        if(currentWidth < col) {
            for(int i = 0; i < rowCount(); i++) {
                // Adds col minus currentWidth cells to every row, counting from the width read
                // before the height changed.
                for(int j = currentWidth + 1; j <= col; j++) {
                    rows.get(i).add("");
                }
            }
        } else if(col < currentWidth) {
            for(int i = 0; i < rowCount(); i++) {
                // Removes from the end of each row so the indices still to be removed stay valid.
                for(int j = currentWidth - 1; col <= j; j--) {
                    rows.get(i).remove(j);
                }
            }
        }
        markModified();
    }

    /**
     * Zero when there are no rows or the first row is empty.
     */
    public int cellCount() {
        return columnCount() * rowCount();
    }

    public void removeColumn(int index) {
        removeColumns(index, 1);
        if(columnCount() == 0) {
            rows.clear();
        }
        markModified();
    }

    /**
     * Copies only the first row's width of each row, with a new String for each cell.
     */
    public CsvTable copy() {
        int currentRowCount = rowCount();
        int currentColCount = columnCount();
        CsvTable table = new CsvTable();
        // One buffer is reused, and each row is copied into its own list when added.
        ArrayList<String> newRow = new ArrayList<String>();
        for(int i = 0; i < currentRowCount; i++) {
            newRow.clear();
            for(int j = 0; j < currentColCount; j++) {
                newRow.add(new String(getCell(i, j)));
            }
            table.rows.add(new ArrayList<String>(newRow));
        }
        return table;
    }

    public boolean isModified() {
        return modified;
    }
}
