package jp.garbetia.halnablue.csveditor;

import java.io.Serializable;

import jp.garbetia.halnablue.mylibrary.SettingsEntry;

public class CsvFile extends SettingsEntry implements Serializable {
    public String path2;
    public char delimiter;

    public CsvFile() {
        // '\0' means no delimiter has been chosen yet.
        delimiter = '\0';
    }

    @Override
    public void reset() {
        super.reset();

        path2 = null;
        delimiter = '\0';
    }

    public boolean isContentUri() {
        // True only for a non-null path beginning with the content scheme, compared
        // case-sensitively.
        if (path2 != null)
            return path2.startsWith("content://");

        return false;
    }
}
