/*
 * Builds the list of charset names for choosing a file encoding. Names from the app's
 * support_encodings array that this runtime offers come first, followed by every other available
 * charset. All comparisons use the canonical names from Charset.availableCharsets.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class Encodings {

    public static List<String> getAvailableCharsets()
    {
        // The map is sorted by canonical name, so the list comes out in that order.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        List<String> result = new ArrayList<>();

        for (Charset nextCharset : charsets.values())
        {
            result.add(nextCharset.name());
        }

        return result;
    }

    public static List<String> filterSupported(String[] source) {
        List<String> supported = getAvailableCharsets();
        List<String> result = new ArrayList<>();

        for (String nextName : source) {
            // Matches canonical names exactly, so an alias in source is dropped.
            if (supported.contains(nextName))
                result.add(nextName);
        }

        return result;
    }

    public static String[] getEncodingNames(Context context) {
        String[] supported = context.getResources().getStringArray(R.array.support_encodings);
        List<String> available = new ArrayList<>();

        available.addAll(filterSupported(supported));

        List<String> allCharsets = getAvailableCharsets();

        // Appends the remaining charsets after the preferred ones, skipping names already added.
        for (String nextCharset : allCharsets)
        {
            if (available.contains(nextCharset))
                continue;
            available.add(nextCharset);
        }

        String[] result = new String[available.size()];
        return available.toArray(result);
    }

}
