package jp.garbetia.halnablue.mylibrary;

import java.io.File;
import java.io.Serializable;

public class FileSetting implements Serializable {
    public File file;
    public String encoding;
    public int width, height;
    public long lastModified;

    /**
     * A new instance holds the same values reset() sets: no file, "AUTO_DETECT" encoding, and zero
     * size and lastModified.
     */
    public FileSetting() {
        reset();
    }

    public void reset() {
        file = null;
        encoding = "AUTO_DETECT";
        width = 0;
        height = 0;
        lastModified = 0;
    }
}
