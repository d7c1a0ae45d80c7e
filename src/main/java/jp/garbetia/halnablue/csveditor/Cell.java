/*
 * Serializable pair of public row and column ints, used to pass a cell position around.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;

public class Cell implements Serializable {
    public int row;
    public int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
