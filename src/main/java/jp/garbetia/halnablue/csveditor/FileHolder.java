/*
 * Extends FileSetting with a serializable second File, file2, which reset() clears after the
 * inherited reset.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.File;
import java.io.Serializable;

import jp.garbetia.halnablue.mylibrary.FileSetting;

public class FileHolder extends FileSetting implements Serializable {
    public File file2;

    @Override
    public void reset() {
        super.reset();
        file2 = null;
    }
}
