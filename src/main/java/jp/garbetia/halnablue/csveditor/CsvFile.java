/*
 * Extends a settings entry with a backup path, a line-feed value and a delimiter, where '\0' means
 * no delimiter is set; reset clears these along with the inherited fields.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;

import jp.garbetia.halnablue.mylibrary.SettingsEntry;

public class CsvFile extends SettingsEntry implements Serializable {
    public String backupPath;
    public int lineFeed;
    public char delimiter;

    public CsvFile() {
        delimiter = '\0';
    }

    @Override
    public void reset() {
        super.reset();

        backupPath = null;
        lineFeed = 0;
        delimiter = '\0';
    }

    public boolean isContentUri() {
        if (path != null)
            return path.startsWith("content://");

        return false;
    }
}
