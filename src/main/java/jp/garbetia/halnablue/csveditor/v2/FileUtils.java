/*
 * Resolves a display file name from a Uri or from a string that is either a content URI or a plain
 * path, and reports whether the device runs Android 10 (API level Q) or later.
 */
package jp.garbetia.halnablue.csveditor.v2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import jp.garbetia.halnablue.csveditor.FileIo;

public class FileUtils {
    public static String getFileName(Context context, Uri uri) {
        return DocumentFile.fromSingleUri(context, uri).getName();
    }

    public static String getFileName(Context context, String uriString) {
        // A null string gives a null name rather than a lookup.
        if (uriString == null) {
            return null;
        }
        // MainActivity hands over a plain path for a file URI.
        if (!FileIo.isContentUri(uriString)) {
            return FileIo.getFileName(uriString);
        }

        return getFileName(context, Uri.parse(uriString));
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT;
    }
}
