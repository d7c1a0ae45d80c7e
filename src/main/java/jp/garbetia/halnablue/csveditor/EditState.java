/*
 * Holds a selection and table pair. The constructor fills both with new instances so the getters
 * work before store is called, and store replaces them with the copy() results of its arguments.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;

public class EditState implements Serializable {
    public CellSelection selection;
    public CsvTable table;

    public EditState() {
        table = new CsvTable();
        selection = new CellSelection();
    }

    public void store(CellSelection selection, CsvTable table) {
        this.selection = selection.copy();
        this.table = table.copy();
    }

    public CsvTable getTable() {
        return table;
    }

    public int getSelectionMode() {
        return selection.getMode();
    }

    public int getRowCount() {
        return table.rowCount();
    }

    public int getColumnCount() {
        return table.columnCount();
    }
}
