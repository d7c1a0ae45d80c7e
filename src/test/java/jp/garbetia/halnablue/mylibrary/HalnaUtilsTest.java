/*
 * Checks two HalnaUtils helpers under Robolectric. applySpans must turn "[#key:label#]" markup
 * into plain text carrying the span paired with each key. readRawResource must return the whole of
 * a raw resource even when the stream hands out only a few bytes per read.
 */
package jp.garbetia.halnablue.mylibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The markup and raw text helpers that the licence, release note and premium dialogs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HalnaUtilsTest {

    @Test
    public void eachTagOnALineGetsItsOwnSpan() {
        ClickableSpan first = new URLSpan("a");
        ClickableSpan second = new URLSpan("b");
        // The markup is dropped and only the label stays: "[#a:One#]" becomes "One", tied to first
        // by the pair whose key is "a".
        SpannableStringBuilder text = HalnaUtils.applySpans("See [#a:One#] and [#b:Two#].",
                new Pair[] {new Pair<>("a", first), new Pair<>("b", second)});
        assertEquals("See One and Two.", text.toString());
        // Bounds are read back through subSequence; in "See One and Two." One spans 4 to 7 and Two
        // spans 12 to 15.
        assertEquals("One", text.subSequence(text.getSpanStart(first), text.getSpanEnd(first)).toString());
        assertEquals("Two", text.subSequence(text.getSpanStart(second), text.getSpanEnd(second)).toString());
    }

    @Test
    public void aRawResourceIsReadWholeWhenItArrivesInPieces() {
        final byte[] bytes = "release note text".getBytes(StandardCharsets.UTF_8);
        final Context app = RuntimeEnvironment.getApplication();
        // Built on the app's own assets, metrics and configuration, so only openRawResource
        // differs from the real Resources.
        final Resources pieces = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // A stream may hand out fewer bytes than asked: here four at a time.
                return new ByteArrayInputStream(bytes) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // Caps each read at 4 bytes, so the 17-byte text arrives as 4, 4, 4, 4 and
                        // 1 before the end of the stream.
                        return super.read(b, off, Math.min(len, 4));
                    }
                };
            }
        };
        // Wraps the application so that HalnaUtils reaches the capped Resources through
        // getResources.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return pieces;
            }
        };
        // The override ignores the id, so any value reaches the same bytes.
        assertEquals("release note text", HalnaUtils.readRawResource(context, 1));
    }
}
