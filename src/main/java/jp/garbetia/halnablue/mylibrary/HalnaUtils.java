/*
 * Static helpers: suffix trimming used by HalnaSpinner's size parsing, a multi-argument null
 * check, package version lookup, unit conversions, line-break flattening, turning [#name:text#]
 * markup into spans, and reading a raw resource as UTF-8 text. The helpers keep no static state.
 */
package jp.garbetia.halnablue.mylibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HalnaUtils {

    /**
     * length is clamped to 0..source.length(), so ("24dp", 2) gives "dp" and ("x", 3) gives "x".
     */
    public static String takeLast(String source, int length) {
        int len = (length < 0) ? 0 : length;
        len = (len > source.length()) ? source.length() : len;
        return source.substring(source.length() - len, source.length());
    }

    /**
     * ("24dp", 2) gives "24"; a length at least the string's size removes everything, and zero or
     * negative removes nothing.
     */
    public static String dropLast(String source, int length) {
        if (length >= source.length()) return "";
        if (length <= 0) return source;
        return source.substring(0, source.length() - length);
    }

    /**
     * Reports every null argument by 1-based position in one exception; (a, null, null) throws
     * with "2, 3 are null".
     */
    public static void checkNotNull(Object ... objects) {
        boolean anyNull = false;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                if (sb.length() != 0) sb.append(", ");
                sb.append((i + 1));
                anyNull = true;
            }
        }
        if (anyNull) {
            throw new NullPointerException(sb.toString() + " are null");
        }
    }

    /**
     * A failed lookup gives "0.0.0"; getVersionCode likewise falls back to 0.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = null;
        try { info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA); }
        catch (PackageManager.NameNotFoundException e) {}
        return (info == null) ? "0.0.0" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {}
        return info != null ? info.versionCode : 0;
    }

    /** 入力値が既にpxの場合は考慮していない */
    public static int dpToPx(Context context, float dp) {
        // The cast truncates toward zero: 1.7 dp at density 1.5 is 2.55, giving 2 px.
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float dpToSp(Context context, float dp) {
        // Goes through whole pixels and truncates again: 15 dp at density 1.5 and scaledDensity
        // 1.5 is 22 px, then 14.67, returned as 14.0.
        int dpx = dpToPx(context, dp);
        return (int)(dpx / context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static float pxToSp(Context context, float px) {
        // Unlike dpToSp, the result is not truncated.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static String normalizeWhitespace(String text) {
        // CRLF pairs are replaced first so each becomes one space rather than two; CR, LF and
        // slashes then become spaces. Example: "a\r\nb/c " gives "a b c".
        String s = text.replaceAll("\r\n", " ");
        s = s.replaceAll("[\n\r/]", " ");
        return s.trim();
    }

    /**
     * start and end are the tag's positions in the original text, including the [# and #]
     * delimiters.
     */
    private static class MarkupTag {
        String name, text;
        int start, end;
        public MarkupTag(String name, String text, int start, int end) {
            this.name = name; this.text = text; this.start = start; this.end = end;
        }
    }

    /**
     [#span:SomeText#] => SomeText(spanned)
     */
    public static SpannableStringBuilder applySpans(CharSequence source, Pair<String, ClickableSpan>[] spans) {
        SpannableStringBuilder dest = new SpannableStringBuilder();
        dest.append(source);
        String input = source.toString();
        // Reluctant groups, so each tag on a line is matched by itself.
        Pattern pattern = Pattern.compile("\\[#(.*?):(.*?)#\\]");
        Matcher matcher = pattern.matcher(input);
        Deque<MarkupTag> tags = new ArrayDeque<MarkupTag>();
        // 置き換えによって位置が変わるので後ろから処理
        while (matcher.find()) {
            String name = matcher.group(1);
            String tagText = matcher.group(2);
            int start = matcher.start();
            int end = matcher.end();
            tags.add(new MarkupTag(name, tagText, start, end));
        }
        // Example: "[#a:xy#]z" gives a tag at 0..8 that becomes "xy", with the span for name a
        // over 0..2. Names with no entry in spans keep their text but get no span, and only the
        // first matching pair is used.
        for (;;) {
            MarkupTag tag = tags.pollLast();
            if (tag == null) break;
            dest.replace(tag.start, tag.end, tag.text);
            for (int i = 0; i < spans.length; i++) {
                if (tag.name.equals(spans[i].first)) {
                    dest.setSpan(spans[i].second, tag.start, tag.start + tag.text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                }
            }
        }
        return dest;
    }

    /** rawリソースをUTF-8の文字列として読み込む */
    public static String readRawResource(Context context, int rawId) {
        String text = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(rawId);
            // The buffer is sized by available() at open time; the loop stops when it is full or
            // at end of stream, and only the bytes read are decoded. An IOException leaves the
            // result null.
            byte[] buf = new byte[is.available()];
            // Each read continues where the last one stopped, until the buffer is full.
            int length = 0;
            int count;
            while (length < buf.length && (count = is.read(buf, length, buf.length - length)) != -1) {
                length += count;
            }
            text = new String(buf, 0, length, "UTF-8");
        } catch (IOException e) {
        } finally {
            try { is.close(); } catch (IOException e) {}
        }
        return text;
    }
}
