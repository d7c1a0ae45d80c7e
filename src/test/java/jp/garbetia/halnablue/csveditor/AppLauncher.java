/*
 * Starts MainActivity inside Robolectric the way the system would, optionally with a CSV file
 * handed over as a VIEW intent whose content URI the nested DocumentProvider serves straight from
 * the local disk. start() registers the provider only when a file is given, builds and sets up the
 * activity, then calls settle() so work the app began on other threads can post back to the main
 * looper. It then prints the title and the table as comma-separated text, and renders the decor
 * view into a PNG after endAnimations has cleared every view animation. The provider's document id
 * is the file's absolute path, so uriOf and fileOf are exact inverses.
 */
package jp.garbetia.halnablue.csveditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: {@code mvn -q test -Dtest=AppLauncher [-Dcsv=FILE]}. It does
 * what Android does: starts MainActivity, with FILE as an Android 10+ VIEW intent carrying a content URI
 * (served by {@link DocumentProvider}, standing in for the system's document provider), lets it settle,
 * prints the title and the table's text and writes target/screen.png of the window. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * The one authority shared by the provider registration, by uriOf, and by tests that build
     * tree URIs against the same provider.
     */
    static final String AUTHORITY = "jp.garbetia.halnablue.csveditor.documents";

    @Test
    public void start() throws Exception {
        // An empty default means no file: the intent then carries no action or data, and
        // MainActivity starts as it does from the launcher.
        String csv = System.getProperty("csv", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!csv.isEmpty()) {
            // The provider must be registered before setup(), because the activity resolves the
            // URI while it is being created.
            Robolectric.setupContentProvider(DocumentProvider.class, AUTHORITY);
            // Made absolute so the document id is a full path, which fileOf can turn back into a
            // File without depending on the working directory.
            File file = new File(csv).getAbsoluteFile();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(DocumentProvider.uriOf(file), "text/csv");
            // Read and write grants are set as an app sharing a document would set them, so the
            // activity may also save back through the same URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // setup() drives the activity through create, start, resume and visible, so views exist
        // and are laid out before the table is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        settle();
        System.out.println("Title: " + activity.getTitle());
        // Always written with a comma, whatever delimiter the file itself used.
        System.out.println(activity.getCsvFragment().getCsvView().getCsvText(','));
        writeScreen(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /** Runs the main looper until the work that the app started on other threads has come back. */
    static void settle() throws InterruptedException {
        // Forty rounds of idle plus a 50 ms sleep give other threads about two seconds to post
        // results; each idle runs only what was posted before it, so the closing idle picks up
        // anything posted during the last sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void writeScreen(View view, File png) throws Exception {
        endAnimations(view);
        // Sized to the decor view's laid-out width and height, which is why the activity must
        // already be set up.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Robolectric's window draws no frames, so a view animation (the ad banner's fade-in) would be
     * drawn at its first frame, transparent; the screen shows the views as they are once it has run.
     */
    private static void endAnimations(View view) {
        // Each view's animation is cleared before its children are visited, so the whole tree is
        // drawn in its end state.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Serves files of this machine as single documents, the way the system's document provider
     * serves the file another app hands over: content://AUTHORITY/document/&lt;path&gt;.
     */
    public static class DocumentProvider extends ContentProvider {
        static Uri uriOf(File file) {
            return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
        }

        private static File fileOf(Uri uri) {
            // Reverses uriOf: the decoded document id is used directly as the file path.
            return new File(DocumentsContract.getDocumentId(uri));
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = fileOf(uri);
            // A missing file gives a null cursor rather than an empty one.
            if (!file.exists()) return null;
            // With no projection, only the display name and the size are returned.
            String[] columns = projection != null ? projection : new String[] {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Fills a single row column by column from the file; any column it does not know
                // is set to null.
                switch (columns[i]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = file.getPath(); break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case DocumentsContract.Document.COLUMN_SIZE: row[i] = file.length(); break;
                    case DocumentsContract.Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE: row[i] = getType(uri); break;
                    case DocumentsContract.Document.COLUMN_FLAGS:
                        // Every document claims write and delete support, so a caller reading the
                        // flags treats the file as writable.
                        row[i] = DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
                        break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/csv";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns mode strings such as "r", "w", "wt" or "rw" into open flags; open
            // throws FileNotFoundException when the file cannot be opened in that mode.
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is ever inserted: null means no new row.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletion removes nothing and reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }
}
