/*
 * Static helpers around the Storage Access Framework: API-level checks, taking and releasing
 * persistable URI grants, and reading, writing and copying documents through the ContentResolver.
 * resolveUri turns a document URI inside a granted tree into a tree-backed DocumentFile by walking
 * down with findFile. The copy and child-write helpers build on it and on findFile or create
 * calls. getRemovableStorageRoots and requestStorageAccess decide whether and how to ask for
 * access to a removable volume, launching a request with code 3001 that StorageAccessActivity
 * handles. Most failures are printed and reported as null or false instead of being thrown.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SafUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Covers API 21 to 23, where requestStorageAccess shows the tree picker dialog instead of a
     * per-volume access intent.
     */
    public static boolean isApi21To23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Releases read and write together; persistUriPermission takes the same pair.
     */
    public static void releaseUriPermission(Context context, Uri uri) {
        final int flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().releasePersistableUriPermission(uri, flags);
    }

    public static void persistUriPermission(Context context, Uri uri) {
        final int flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(uri, flags);
    }

    /**
     * True when document.canWrite() holds, or when a persisted grant's URI is a string prefix of the
     * document URI. The prefix test also accepts documents reached through a granted tree URI.
     */
    public static boolean hasPersistedPermission(Context context, DocumentFile document) {
        // The direct write check comes first; the stored grants are scanned only when it fails.
        if (document.canWrite()) {
            return true;
        }

        Uri documentUri = document.getUri();
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : list) {
            Uri grantedUri = permission.getUri();
            if (documentUri.toString().startsWith(grantedUri.toString())) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasRemovableStorage(Context context) {
        final List<String> volumeRoots = getRemovableStorageRoots(context);
        // A removable dir whose root cannot be told gives null: no root to offer.
        return volumeRoots != null && volumeRoots.size() > 0;
    }

    /**
     * Wraps uri as a single document, then lets its canWrite() result or the grant list decide.
     */
    public static boolean hasPermissionForUri(Context context, Uri uri) {
        DocumentFile document = DocumentFile.fromSingleUri(context, uri);
        return hasPersistedPermission(context, document);
    }

    /**
     * Returns null when DocumentsContract does not treat the URI as a document URI.
     */
    public static String getDocumentId(Context context, DocumentFile document) {
        Uri uri = document.getUri();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return DocumentsContract.getDocumentId(uri);
        }
        return null;
    }

    /**
     * Rebuilds file from its URI through resolveUri, giving a tree-backed document. copyFile
     * relies on this because it calls getParentFile() on the result.
     */
    public static DocumentFile getDocumentFile(Context context, DocumentFile file) {
        return resolveUri(context, file.getUri());
    }

    /**
     * Returns the first persisted grant whose tree passes exists(), or null when none does.
     */
    public static DocumentFile findFirstGrantedDocument(Context context) {
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : list) {
            Uri treeUri = permission.getUri();
            // Grants are tried in the order the resolver lists them.
            DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
            if (document.exists()) {
                return document;
            }
        }
        return null;
    }

    /**
     * Returns file on success. It returns null when file is null, when canWrite() is false, or when
     * opening or writing fails. Errors are printed, not thrown.
     */
    public static DocumentFile writeFile(Context context, DocumentFile file, byte[] data) {
        DocumentFile result = null;

        if (file == null) {
            return result;
        }

        if (!file.canWrite()) {
            return result;
        }

        OutputStream fos = null;
        try {
            // Mode "wt" truncates the document, so shorter new data leaves no tail of the old
            // content.
            fos = context.getContentResolver().openOutputStream(file.getUri(), "wt");
            fos.write(data);
            // Set only after write() returns, so a failed write leaves result null.
            result = file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Only grants whose tree passes exists() are listed.
     */
    public static List<Uri> getPersistedUris(Context context) {
        // Returns tree URIs rather than DocumentFiles; the list is empty when no granted tree
        // exists.
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        ArrayList<Uri> uris = new ArrayList<>();
        for (UriPermission permission : list) {
            Uri treeUri = permission.getUri();
            DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
            if (document.exists()) {
                uris.add(treeUri);
            }
        }

        return uris;
    }

    /**
     * Walks from the tree down to the target document. The path split on ':' gives the tree part
     * and the target part. Target segments that differ from the tree's segment at the same
     * position are looked up one by one through findFile(); e.g. /tree/V:docs/document/V:docs/csv/a.csv
     * looks up csv, then a.csv.
     */
    public static DocumentFile resolveUri(Context context, Uri documentUri) {
        DocumentFile volumeFile = DocumentFile.fromTreeUri(context, documentUri);
        if (volumeFile == null) {
            return null;
        }

        String uriPath = documentUri.getPath();
        // For /tree/V:docs/document/V:docs/csv/a.csv, the pieces are /tree/V, docs/document/V and
        // docs/csv/a.csv. Exactly one colon, as in /tree/V:docs, means a bare tree URI, which is
        // returned as it is.
        String[] volumePathDocuments = uriPath.split(":");
        if (volumePathDocuments.length == 2) {
            return volumeFile;
        }

        // With no colon at all, the split leaves a single piece and the result is null.
        if (volumePathDocuments.length < 3) {
            return null;
        }

        // Piece 1 is the tree path followed by the document marker, and piece 2 is the target
        // path. They are compared position by position: in the example, docs matches at position
        // 0, while csv and a.csv differ from document and V.
        String[] volumePaths = volumePathDocuments[1].split("/");
        String[] targetPaths = volumePathDocuments[2].split("/");

        List<String> differences = new ArrayList<>();
        for (int i = 0; i < targetPaths.length; i++) {
            if (i < volumePaths.length) {
                if (!volumePaths[i].equals(targetPaths[i])) {
                    differences.add(targetPaths[i]);
                }
            } else {
                differences.add(targetPaths[i]);
            }
        }

        DocumentFile lastFile = volumeFile;
        for (int i = 0; i < differences.size(); i++) {
            // Each findFile searches the previous level's children by name; one missing name makes
            // the whole lookup null.
            lastFile = lastFile.findFile(differences.get(i));
            if (lastFile == null) {
                return null;
            }
        }

        return lastFile;
    }

    /**
     * Only documents from the platform's external storage provider pass; both directory helpers
     * refuse all others.
     */
    private static boolean isExternalStorageDocument(DocumentFile file) {
        return "com.android.externalstorage.documents".equals(file.getUri().getAuthority());
    }

    /**
     * Every guard failure returns null rather than throwing. An existing child is returned only
     * when isDirectory() holds for it, and a missing one comes from parent.createDirectory(fileName).
     */
    public static DocumentFile createDirectory(
            Context context, DocumentFile parent, String fileName) {
        // The guards run in order: provider, directory, then write access. Each one that fails
        // returns null.
        if (!isExternalStorageDocument(parent)) {
            return null;
        }

        if (!parent.isDirectory()) {
            return null;
        }

        if (!parent.canWrite()) {
            return null;
        }

        // A plain file with the same name blocks the name, so null is returned rather than
        // creating a second entry.
        DocumentFile existingFile = parent.findFile(fileName);
        if (existingFile != null) {
            if (existingFile.isDirectory()) {
                return existingFile;
            } else {
                return null;
            }
        } else {
            DocumentFile childFile = parent.createDirectory(fileName);
            if (childFile != null) {
                return childFile;
            } else {
                return null;
            }
        }
    }

    /**
     * Reuses an existing child only when canWrite() holds for it, and otherwise creates one with a null
     * type. A null result means some step failed, including the write.
     */
    public static DocumentFile writeChildFile(
            Context context, DocumentFile parent, String fileName, byte[] data) {
        if (!isExternalStorageDocument(parent)) {
            return null;
        }

        if (!parent.isDirectory()) {
            return null;
        }

        if (!parent.canWrite()) {
            return null;
        }

        // An existing child is overwritten in place through writeFile's truncating mode.
        DocumentFile childFile = parent.findFile(fileName);
        if (childFile == null) {
            childFile = parent.createFile(null, fileName);
        } else {
            if (!childFile.canWrite()) {
                return null;
            }
        }

        // Catches a failed createFile; an existing child cannot be null at this point.
        if (childFile == null) {
            return null;
        }

        return writeFile(context, childFile, data);
    }

    /**
     * Copies the document source into fileName in its own directory. An existing destination is rejected
     * when isDirectory() holds or canWrite() fails. The destination is returned only after the copy succeeds.
     */
    public static DocumentFile copyFile(
            Context context, DocumentFile source, String fileName) {
        // Resolved through the tree so that getParentFile() below can return the directory.
        DocumentFile sourceDocument = SafUtils.getDocumentFile(context, source);
        if (sourceDocument == null) {
            return null;
        }

        DocumentFile documentDirectory = sourceDocument.getParentFile();
        if (documentDirectory == null) {
            return null;
        }

        DocumentFile destination = documentDirectory.findFile(fileName);
        if (destination != null) {
            if (destination.isDirectory() || !destination.canWrite()) {
                return null;
            }
        } else {
            // The destination is created before any byte is copied.
            destination = documentDirectory.createFile(null, fileName);
            if (destination == null) {
                return null;
            }
        }

        if (copyFile(context, source, destination)) {
            return destination;
        } else {
            return null;
        }
    }

    public static boolean copyFile(Context context, DocumentFile source, DocumentFile destination) {
        InputStream in = null;
        OutputStream out = null;

        // The input opens first; if the output then fails to open, the input is closed before
        // returning false.
        try {
            in = context.getContentResolver().openInputStream(source.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            out = context.getContentResolver().openOutputStream(destination.getUri(), "wt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }

        // Copies one byte at a time; the buffered wrappers keep the underlying streams from being
        // called for every byte.
        BufferedInputStream bufferedIn = new BufferedInputStream(in);
        BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
        try {
            while (true) {
                int c = bufferedIn.read();
                if (c != -1) {
                    bufferedOut.write(c);
                } else {
                    break;
                }
            }
            // Flushed inside the try so that a write error returns false rather than only being
            // printed during close().
            bufferedOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {

            try {
                bufferedIn.close();
                bufferedOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static boolean isContentUri(String path) {
        if (path == null) {
            return false;
        }

        return path.startsWith("content://");
    }

    public static void persistIntentPermission(Context context, Intent data) {
        Uri documentTree = data.getData();
        int flags = data.getFlags();
        // Keeps only the read and write bits the result intent actually carries, so the take call
        // asks for no more than was granted.
        final int takeFlags = flags &
                (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(documentTree, takeFlags);
    }

    public static byte[] readFile(Context context, DocumentFile file) {
        Uri uri = file.getUri();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks until read() returns -1; a zero-length read just loops again.
        byte[] buffer = new byte[1024];

        int len = 0;
        InputStream fis = null;
        try {
            fis = context.getContentResolver().openInputStream(uri);
            while ((len = fis.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while opening or reading returns null instead of partial data.
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        byte[] data = os.toByteArray();
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Collects the root path of each removable volume from the app's external files directories.
     */
    public static List<String> getRemovableStorageRoots(Context context) {
        List<String> volumeRoots = new ArrayList<>();
        File[] storageDirectories = context.getExternalFilesDirs(null);
        for (File file : storageDirectories) {
            // Entries are null for volumes that are not currently available.
            if (file == null) {
                continue;
            }

            try {
                if (Environment.isExternalStorageRemovable(file)) {
                    String fileAbsPath;

                    try {
                        // The canonical path resolves links when it can, with the absolute path as
                        // the fallback.
                        fileAbsPath = file.getCanonicalPath();
                    } catch (IOException e) {
                        fileAbsPath = file.getAbsolutePath();
                    }

                    // Get volume root path
                    // - e.g. /storage/8807-2441/Android/data/jp.garbetia.halnablue.csveditor/files
                    int pos = fileAbsPath.indexOf("/" + "Android/data");
                    if (pos >= 0) {
                        // Keeps everything before /Android/data as the volume root.
                        String rootAbsPath = fileAbsPath.substring(0, pos);
                        volumeRoots.add(rootAbsPath);
                    } else {
                        // A removable directory without that marker ends the whole scan and
                        // discards the roots found so far, so hasRemovableStorage reports false.
                        return null;
                    }
                }
            } catch (IllegalArgumentException e) {
                // Let ignore the case where it is not a storage volume.
                e.printStackTrace();
            }
        }
        return volumeRoots;
    }

    /**
     * API 24 and later ask for a whole removable volume, and API 21 to 23 show a dialog that opens
     * the tree picker. Older versions do nothing, so no activity result follows.
     */
    public static void requestStorageAccess(final Activity activity) {
        if (isNougatOrLater()) {
            requestStorageVolume(activity);
        } else if (isApi21To23()) {
            showLollipopDialog(activity);
        }
    }

    private static void requestStorageVolume(final Activity activity) {
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = sm.getStorageVolumes();

        StorageVolume removableVolume = null;
        // There is no break, so when several volumes are not primary, the last one in the list is
        // chosen.
        for (StorageVolume volume : storageVolumes) {
            if (!volume.isPrimary()) {
                removableVolume = volume;
            }
        }

        if (removableVolume != null) {
            // A null directory asks for access to the whole volume.
            Intent intent = removableVolume.createAccessIntent(null);
            try {
                // Request code 3001 is the one StorageAccessActivity.onActivityResult waits for.
                activity.startActivityForResult(intent, 3001);
            } catch (ActivityNotFoundException e) {
                // No activity handles the access request.
                e.printStackTrace();
            }
        }
    }

    private static void showLollipopDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.safhelper_lollipop_message);
        builder.setPositiveButton(activity.getString(R.string.file_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(intent, 3001);
            }
        });
        // Not cancelable, so the dialog ends only through OK, which always launches the picker.
        builder.setCancelable(false);
        builder.show();
    }
}
