/*
 * Searches a CsvTable for cells that contain a query, ignoring case, scanning from a start cell
 * either across rows or down columns, with no wrap-around. It remembers the last hit's cell, its
 * text and the query. A call with the same start cell and query then steps past that hit instead
 * of returning it again, and reset clears this memory.
 */
package jp.garbetia.halnablue.csveditor;

import jp.garbetia.halnablue.mylibrary.HalnaUtils;

/**
 * 表内を検索します。
 */
public class TableSearch {

    /**
     * Held by reference, so searches see later edits to the table.
     */
    private CsvTable table;

    private Cell lastMatch;

    private String query;

    private String matchedText;

    /**
     * 検索する表。
     */
    public TableSearch(CsvTable src) {
        HalnaUtils.checkNotNull(src);

        this.table = src;
    }

    /**
     * テキスト内に文字列が含まれているか
     * @return 含まれていれば true
     * @param text テキスト
     * @param query 文字列
     */
    private boolean containsIgnoreCase(String text, String query) {
        // Lowercases both sides, so "ABC" matches the query "b".
        final String lowerQuery = query.toLowerCase();
        return text.toLowerCase().indexOf(lowerQuery) >= 0;
    }

    /**
     * 同じものが連続して検索されているか
     * @param text 検索する文字列
     * @param i 検索を開始する行
     * @param j 検索を開始する列
     * @return 同じものである時だけ true
     */
    private boolean isSameMatch(String text, int i, int j) {
        // Counts as the same hit only if the cell, its current text and the query all match the
        // last hit; once the cell is edited, a search finds it again.
        boolean sameCell = lastMatch != null && i == lastMatch.row && j == lastMatch.column;
        boolean sameContent = table.getCell(i, j).equals(matchedText);
        boolean sameQuery = text.equals(query);
        return sameCell && sameContent && sameQuery;
    }

    /**
     * 指定したセルより後のセルから検索します。
     * スキャンの順番は行方向優先です。
     * @param text 検索する文字列
     * @param i 検索を開始する行
     * @param j 検索を開始する列
     * @return マッチしたセルの座標
     */
    public Cell findNextInRows(String text, int i, int j) {
        // A start outside the table returns null and leaves the remembered state untouched.
        if(table.rowCount() <= i || table.columnCount() <= j || i < 0 || j < 0) {
            return null;
        }

        if(isSameMatch(text, i, j)) {
            // If this steps past the last column, the inner loop does not run and the scan goes on
            // at the next row.
            j++;
        }

        query = text;

        for(; i < table.rowCount(); i++) {
            for(; j < table.columnCount(); j++) {
                String currentText = table.getCell(i, j);
                if(containsIgnoreCase(currentText, text)) {
                    lastMatch = new Cell(i, j);
                    matchedText = currentText;
                    return lastMatch;
                }
            }
            // Only the first row starts at the given column; later rows start at column 0.
            j = 0;
        }
        return null;
    }

    /**
     * 内部状態を初期化する。
     */
    public void reset() {
        lastMatch = null;
        query = null;
        matchedText = null;
    }

    /**
     * 指定したセルより後のセルから検索します。
     * スキャンの順番は列方向優先です。
     * @param text 検索する文字列
     * @param i 検索を開始する行
     * @param j 検索を開始する列
     * @return マッチしたセルの座標
     */
    public Cell findNextInColumns(String text, int i, int j) {

        if(table.rowCount() <= i || table.columnCount() <= j || i < 0 || j < 0) {
            return null;
        }

        if(isSameMatch(text, i, j)) {
            // If this steps past the last row, the scan goes on at the next column.
            i++;
        }

        query = text;

        for(; j < table.columnCount(); j++) {
            for(; i < table.rowCount(); i++) {
                String currentText = table.getCell(i, j);
                if(containsIgnoreCase(currentText, text)) {
                    lastMatch = new Cell(i, j);
                    matchedText = currentText;
                    return lastMatch;
                }
            }
            // Only the first column starts at the given row; later columns start at row 0.
            i = 0;
        }
        return null;
    }

}
