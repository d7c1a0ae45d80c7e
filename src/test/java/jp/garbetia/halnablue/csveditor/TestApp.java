/*
 * Each helper builds on the one before: file writes text in a chosen charset into the app's files
 * directory, and uri registers the document provider and maps the file to its Uri. view wraps that
 * Uri in a VIEW intent with read and write grants, and start builds and sets up MainActivity and
 * then drains the main looper. read always decodes as UTF-8, whatever charset file used.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: files served as documents by AppLauncher's provider, the intents Android 10+
 * sends for them, and waiting for the app's worker threads.
 */
final class TestApp {
    static File file(String name, String text, String charset) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static Uri uri(File file) {
        Robolectric.setupContentProvider(AppLauncher.DocumentProvider.class, AppLauncher.AUTHORITY);
        return AppLauncher.DocumentProvider.uriOf(file);
    }

    static Intent view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri(file), RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // A null intent means a plain start aimed at MainActivity.
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup runs the life cycle up to resumed, and the idle then runs the work the activity
        // posted along the way.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post back. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Waits at most 500 rounds of about 10 ms each. The final idle runs anything posted during
        // the last sleep before the condition is checked once more.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", condition.call());
    }

    static AppPreferences prefs() {
        // Creates a new instance on every call over the application context, so each one reflects
        // what the app has stored.
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private TestApp() {
    }
}
