/*
 * Reads, writes, copies and names text files given either as plain file-system paths or as content
 * URIs, branching on isContentUri in each entry point. Plain paths are handled directly with
 * java.io streams, and their callback fires before the method returns. Content URIs are handed to
 * the hosting StorageAccessActivity (readFile, writeFile, writeChildFile), so those routes report
 * failure at once unless the stored context is that activity. Both routes end the same way: text
 * plus a FileInfo (path, charset used, modification time) through ReadCallback, or a FileInfo
 * through WriteCallback, with nulls signalling failure. Static helpers detect charsets and line
 * endings, convert line endings and split names into base name and extension.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class FileIo {

    /**
     * Used to resolve document URIs; content-URI reads and writes go through it only when it is a
     * StorageAccessActivity, and otherwise report failure.
     */
    private Context context;

    public FileIo(Context context) {
        this.context = context;
    }

    public static boolean isDocumentApiAvailable() {
        return SafUtils.isLollipopOrLater();
    }

    public static boolean isContentUri(String uri) {
        return SafUtils.isContentUri(uri);
    }

    /**
     * Returns the parent as a URI string for content URIs and as a path for plain files, or null
     * when the document cannot be resolved, has no parent, or the file does not exist.
     */
    public static String getParentDirectory(Context context, String path) {
        if (isContentUri(path)) {
            DocumentFile documentFile = SafUtils.resolveUri(context, Uri.parse(path));
            if (documentFile == null) return null;
            DocumentFile parent = documentFile.getParentFile();
            if (parent == null) return null;
            return parent.getUri().toString();
        } else {
            File file = new File(path);
            if (!file.exists()) return null;
            return file.getParent();
        }
    }

    /**
     * Writes text to a plain file path, creating missing parent directories, and reports a
     * FileInfo or null on any I/O failure. A null encoding becomes UTF-8, so a successful report
     * always carries a charset name. An existing file is truncated and replaced.
     */
    private void writeFile(String newPath, String text, String encoding, WriteCallback callback) {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        File dir = new File(newPath).getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // stream throws and the failure is reported through the callback.
            dir.mkdirs();
        }
        BufferedWriter writer = null;
        try {
            // An unknown encoding name throws UnsupportedEncodingException, a subclass of
            // IOException, so it ends in the same null report as an open or write failure. It is
            // checked before the file is opened, which would truncate it.
            "".getBytes(encoding);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newPath),
                    encoding));
            writer.write(text);
            // Closing flushes the buffered text, so a failure here is a failed write too.
            writer.close();
        } catch (IOException e) {
            if (callback != null) {
                callback.onSaved(null);
                return;
            }
        } finally {
            // Closes after a failure; closing again after the close above does nothing.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException unused) {
            }
        }
        // With a callback given, this runs only after a successful write; lastModified is read
        // after the close, so it reflects the new contents.
        if (callback != null) {
            FileInfo info = new FileInfo();
            File file = new File(newPath);
            info.path = newPath;
            info.encoding = encoding;
            info.lastModified = file.lastModified();
            callback.onSaved(info);
        }
    }

    public static boolean fileExists(Context context, String path) {
        if (isContentUri(path)) {
            return DocumentFile.fromSingleUri(context, Uri.parse(path)).exists();
        } else {
            return new File(path).exists();
        }
    }

    /**
     * Plain paths are returned unchanged; for a content URI the document id from SafUtils is
     * returned on API 19 and later, and an empty string on older versions.
     */
    public static String getDisplayPath(Context context, String uri) {
        if (isContentUri(uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(uri));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return SafUtils.getDocumentId(context, documentFile);
            }
        } else {
            return uri;
        }
        return "";
    }

    /**
     * Drops the last dot and what follows it in the file name, e.g. "data.tar.csv" gives
     * "data.tar", "README" stays "README" and ".csv" gives an empty string.
     */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int index = -1;
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                index = i;
                break;
            }
        }
        if (index < 0) return name;
        return name.substring(0, index);
    }

    /**
     * Returns the text after the last dot of the file name, e.g. "data.tar.csv" gives "csv"; a
     * name with no dot gives "", and "a." gives "" because the substring starts at the end.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int index = -1;
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                index = i;
                break;
            }
        }
        if (index < 0 || index == name.length()) {
            return "";
        } else {
            return name.substring(index + 1, name.length());
        }
    }

    /**
     * Rejects an empty name and any name containing a slash, a NUL character ("\000" is an octal
     * escape) or a newline; every other character, including backslash and colon, passes.
     */
    static boolean isValidFileName(String filename) {
        if (filename.length() == 0) return false;
        if (filename.indexOf("/") >= 0) return false;
        if (filename.indexOf("\000") >= 0) return false;
        return filename.indexOf("\n") < 0;
    }

    public static String getFileName(String uri) {
        int index = -1;
        if (isContentUri(uri)) {
            // Decoding comes first because encoded separators such as %2F and %3A would otherwise
            // stay inside the name.
            uri = Uri.decode(uri);
            for (int i = uri.length() - 1; i >= 0; i--) {
                char ch = uri.charAt(i);
                if (ch == '/' || ch == ':') {
                    index = i;
                    break;
                }
            }
        } else {
            for (int i = uri.length() - 1; i >= 0; i--) {
                if (uri.charAt(i) == '/') {
                    index = i;
                    break;
                }
            }
        }

        if (index < 0) return uri;
        if (index == uri.length()) return "";
        return uri.substring(index + 1, uri.length());
    }

    /**
     * Creates filename inside basePath. A plain directory gets basePath + "/" + filename through
     * writeFile. For a content URI the directory is resolved to a DocumentFile and the encoded
     * bytes go to the activity's writeChildFile, whose result reaches the callback through
     * docCallback.
     */
    public void saveTextToDocument(String basePath, String filename, final String text,
                                   final String encoding, final WriteCallback callback) {
        if (isContentUri(basePath)) {
            if (!isDocumentApiAvailable()) {
                if (callback != null) {
                    callback.onSaved(null);
                }
                return;
            }
            // Contexts that are not a StorageAccessActivity cannot reach the document writes, so
            // the else branch reports failure immediately.
            if (context instanceof StorageAccessActivity) {
                StorageAccessActivity.DocumentCallback docCallback =
                        new StorageAccessActivity.DocumentCallback() {
                            @Override
                            public void onWritten(DocumentFile written) {
                                if (written != null) {
                                    if (callback != null) {
                                        FileInfo info = new FileInfo();
                                        info.path = written.getUri().toString();
                                        info.encoding = encoding;
                                        info.lastModified = written.lastModified();
                                        callback.onSaved(info);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onSaved(null);
                                    }
                                }
                            }
                        };
                Uri uri = Uri.parse(basePath);
                // An unresolvable directory URI ends the save with a null report before any bytes
                // are encoded.
                DocumentFile parentFile = SafUtils.resolveUri(context, uri);
                if (parentFile == null) {
                    if (callback != null) {
                        callback.onSaved(null);
                    }
                    return;
                }
                byte[] data;
                try {
                    // Encoding here means an unknown charset name is reported as a failure before
                    // anything is handed to the activity.
                    data = text.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onSaved(null);
                    }
                    return;
                }
                // The write is only started on API 19 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((StorageAccessActivity) context).writeChildFile(parentFile, filename, data, docCallback);
                }
            } else {
                if (callback != null) {
                    callback.onSaved(null);
                }
            }
        } else {
            String newPath = basePath + "/" + filename;
            writeFile(newPath, text, encoding, callback);
        }
    }

    /**
     * Overwrites the file or document at path. Unlike saveTextToDocument, the content URI is
     * wrapped directly with DocumentFile.fromSingleUri rather than resolved through SafUtils, and
     * the bytes are passed to the activity's writeFile; plain paths go to writeFile here.
     */
    public void saveText(String path, final String text, final String encoding,
                         final WriteCallback callback) {
        if (isContentUri(path)) {
            if (!isDocumentApiAvailable()) {
                if (callback != null) {
                    callback.onSaved(null);
                }
                return;
            }
            if (context instanceof StorageAccessActivity) {
                final Uri uri = Uri.parse(path);
                // Turns the activity's result into a FileInfo with the written document's URI, its
                // modification time and the encoding passed in, or into a null report when no
                // document came back.
                StorageAccessActivity.DocumentCallback docCallback = new StorageAccessActivity.DocumentCallback() {
                    @Override
                    public void onWritten(DocumentFile written) {
                        if (written != null) {
                            if (callback != null) {
                                FileInfo info = new FileInfo();
                                info.path = written.getUri().toString();
                                info.encoding = encoding;
                                info.lastModified = written.lastModified();
                                callback.onSaved(info);
                            }
                        } else {
                            if (callback != null) {
                                callback.onSaved(null);
                            }
                        }
                    }
                };
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                byte[] data;
                try {
                    data = text.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onSaved(null);
                    }
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((StorageAccessActivity) context).writeFile(documentFile, data, docCallback);
                }
            } else {
                if (callback != null) {
                    callback.onSaved(null);
                }
            }
        } else {
            writeFile(path, text, encoding, callback);
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns the bytes, or null if the
     * file cannot be opened or read; both streams are closed in finally.
     */
    private byte[] readBytes(String path) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int size = 1024;
        byte[] buf = new byte[size];
        int length;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // read returns -1 at end of file; a zero-byte file therefore gives an empty array, not
            // null.
            while ((length = fileInputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, length);
            }
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the charset name found by UniversalDetector, or "US-ASCII" when the detector reports
     * none. E.g. for 10,000 bytes only bytes 0 to 4095 are passed; for 100 bytes all 100 are.
     */
    public static String detectCharset(byte[] data) {
        // only the first 4096 bytes are examined
        int size = 4096;
        int dataLength = data.length;
        if (size >= dataLength) size = dataLength;
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, size);
        // dataEnd follows handleData so the detector settles on a result before getDetectedCharset
        // is read.
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        return encoding == null ? "US-ASCII" : encoding;
    }

    /**
     * Decodes with the named charset and returns null when the runtime does not support that name.
     */
    private String decodeText(byte[] data, String encoding) {
        String text;
        try {
            text = new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // strip a leading byte order mark
        if ("UTF-8".equalsIgnoreCase(encoding) && text.length() > 0 && text.codePointAt(0) == 65279) {
            return text.substring(1, text.length());
        }
        return text;
    }

    /**
     * Loads text from a path or content URI, decoding with encoding, or with detectCharset when
     * encoding is null. The FileInfo reports the charset actually used, given or detected. Every
     * failure, including an unsupported charset name, is reported as (null, null).
     */
    public void loadText(String path, final String encoding, final ReadCallback callback) {
        if (isContentUri(path)) {
            if (!isDocumentApiAvailable()) {
                if (callback != null) {
                    callback.onLoaded(null, null);
                }
                return;
            }
            if (context instanceof StorageAccessActivity) {
                Uri uri = Uri.parse(path);
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);

                // Decoding runs inside onBytes, once the activity delivers the document's bytes; a
                // null byte array is treated as a failed read.
                StorageAccessActivity.BytesCallback bytesCallback =
                        new StorageAccessActivity.BytesCallback() {
                            @Override
                            public void onBytes(DocumentFile document, byte[] data) {
                                if (data == null) {
                                    if (callback != null) callback.onLoaded(null, null);
                                    return;
                                }

                                String charset = encoding;
                                if (charset == null) {
                                    charset = detectCharset(data);
                                }
                                String text = decodeText(data, charset);
                                if (text == null) {
                                    if (callback != null) callback.onLoaded(null, null);
                                    return;
                                }

                                FileInfo info = new FileInfo();
                                info.encoding = charset;
                                info.path = document.getUri().toString();
                                info.lastModified = document.lastModified();

                                if (callback != null) callback.onLoaded(text, info);
                            }
                        };
                // The read is only started on API 19 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((StorageAccessActivity) context).readFile(documentFile, bytesCallback);
                }
            } else {
                if (callback != null) {
                    callback.onLoaded(null, null);
                }
            }
        } else {
            // The plain-path branch reads, detects and decodes inline, in the same order as
            // onBytes above.
            byte[] bytes = readBytes(path);
            if (bytes == null) {
                if (callback != null) callback.onLoaded(null, null);
                return;
            }

            String charset = encoding;
            if (charset == null) {
                charset = detectCharset(bytes);
            }
            String text = decodeText(bytes, charset);
            if (text == null) {
                if (callback != null) callback.onLoaded(null, null);
                return;
            }

            File file = new File(path);
            FileInfo info = new FileInfo();
            info.encoding = charset;
            info.path = path;
            info.lastModified = file.lastModified();

            if (callback != null) callback.onLoaded(text, info);
        }
    }

    /**
     * Copies into the same directory as uri under newFileName. For content URIs the result is only
     * whether SafUtils.copyFile returned an item.
     */
    public boolean copyFile(String uri, String newFileName) {
        // For content URIs nothing is checked beyond whether SafUtils.copyFile returned a
        // document.
        if (isContentUri(uri)) {
            DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(uri));
            DocumentFile newFile = SafUtils.copyFile(context, file, newFileName);
            return newFile != null;
        } else {
            File file = new File(uri);
            // The copy lands next to the source; an existing file with that name is truncated by
            // FileOutputStream and overwritten.
            String newPath = file.getParent() + "/" + newFileName;
            File newFile = new File(newPath);

            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            try {
                inputChannel = new FileInputStream(file).getChannel();
                outputChannel = new FileOutputStream(newFile).getChannel();
                // Copies from position 0 for the source's full size in a single transferTo call.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The nested finally closes the output channel even if closing the input channel
                // throws; close failures are only logged and do not change the true result.
                try {
                    if (inputChannel != null) inputChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (outputChannel != null) outputChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Names the codes used by detectLineEnding and convertLineEndings; any other value gives an
     * empty string.
     */
    public static String getLineEndingName(int lineEnding) {
        switch (lineEnding) {
            case 0:
                return "LF";
            case 1:
                return "CRLF";
            case 2:
                return "CR";
            default:
                return "";
        }
    }

    // 0 = LF, 1 = CRLF, 2 = CR; only the first 2000 characters are examined
    public static int detectLineEnding(String text) {
        String target = text;
        if (2000 < target.length()) {
            target = target.substring(0, 2000);
        }
        int crCount = 0;

        // Each pattern consumes the character next to the break, so a CR counted here is never
        // part of a CRLF, and a CR that ends the sample is not counted because nothing follows it.
        Pattern crPattern = Pattern.compile("\r[^\n]", Pattern.MULTILINE);
        Matcher crMatcher = crPattern.matcher(target);
        while (crMatcher.find()) {
            crCount++;
        }

        int crlfCount = 0;
        Pattern crlfPattern = Pattern.compile("\r\n", Pattern.MULTILINE);
        Matcher crlfMatcher = crlfPattern.matcher(target);
        while (crlfMatcher.find()) {
            crlfCount++;
        }

        int lfCount = 0;
        // A character must precede the LF, so an LF at index 0 is not counted, and in "a\n\n" the
        // second LF's preceding character was consumed by the first match, giving a count of 1.
        Pattern lfPattern = Pattern.compile("[^\r]\n", Pattern.MULTILINE);
        Matcher lfMatcher = lfPattern.matcher(target);
        while (lfMatcher.find()) {
            lfCount++;
        }

        // LF wins unless CR or CRLF outnumbers it; then CRLF is chosen only if it is at least as
        // common as both others. E.g. "a\r\nb\r\nc" gives CR 0, CRLF 2, LF 0 and returns 1;
        // "a\rb\rc" gives CR 2 and returns 2; text with no breaks gives all zeros and returns 0.
        if (crCount > lfCount || crlfCount > lfCount) {
            if (crCount > crlfCount || lfCount > crlfCount) {
                return 2;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Every CRLF and lone CR is normalised to LF before the target ending is produced, so mixed
     * input comes out uniform: with 1, "a\r\nb\rc\n" becomes "a\nb\nc\n" and then
     * "a\r\nb\r\nc\r\n". Unknown codes return the text unchanged.
     */
    public static String convertLineEndings(String text, int lineEnding) {
        switch (lineEnding) {
            case 0:
                return text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
            case 1:
                return text.replaceAll("\r\n", "\n").replaceAll("\r", "\n").replaceAll("\n", "\r\n");
            case 2:
                // CRLF is collapsed before LFs are replaced, so "a\r\nb" becomes "a\rb" rather
                // than "a\r\rb".
                return text.replaceAll("\r\n", "\r").replaceAll("\n", "\r");
            default:
                break;
        }
        return text;
    }

    /**
     * Result of a load or save: the path or URI string, the charset name used, and the
     * modification time in milliseconds as reported by File or DocumentFile.
     */
    public static class FileInfo {
        public String path;
        public String encoding;
        public long lastModified;
    }

    /**
     * Receives (null, null) on any load failure.
     */
    public interface ReadCallback {
        void onLoaded(String text, FileInfo info);
    }

    /**
     * Receives null on any save failure.
     */
    public interface WriteCallback {
        void onSaved(FileInfo info);
    }

}
