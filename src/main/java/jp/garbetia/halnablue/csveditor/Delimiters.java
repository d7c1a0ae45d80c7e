/*
 * Maps between delimiter characters, their positions and their display names; a position is the
 * index into the fixed list of comma, tab and semicolon.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;

public class Delimiters {
    private static char[] delimiters = { ',', '\t', ';' };

    public static char getDelimiter(int position) {
        if (position < 0 || delimiters.length <= position)
            return 0;

        return delimiters[position];
    }

    public static int indexOfDelimiter(char delimiter) {
        for (int i = 0; i < delimiters.length; i++)
        {
            if (delimiters[i] == delimiter)
                return i;
        }

        return -1;
    }

    public static String getDelimiterName(Context context, char delimiter) {

        int position = indexOfDelimiter(delimiter);

        if (position < 0)
            return "";

        String[] names = getDelimiterNames(context);
        // Relies on support_delimiters listing its names in the same order as the delimiters
        // array.
        return names[position];
    }

    public static String[] getDelimiterNames(Context context) {
        return context.getResources().getStringArray(R.array.support_delimiters);
    }

}
