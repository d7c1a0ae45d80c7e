/*
 * Adds name, path, sort order, flags and byte size to FileSetting; the overriding reset() clears
 * both field sets and runs from both constructors.
 */
package jp.garbetia.halnablue.mylibrary;

import java.io.Serializable;

public class SettingsEntry extends FileSetting implements Serializable {
    public String name;
    public String path;
    public int sortOrder;
    public int flags;
    public long sizeBytes;

    public SettingsEntry() {
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        name = null;
        path = null;
        sortOrder = 0;
        flags = 0;
        sizeBytes = 0L;
    }
}
