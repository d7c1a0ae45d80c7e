/*
 * Resolves a color type number to a color resource of the light or dark theme, using the theme
 * read from AppPreferences when the object is built. getColor picks the palette by theme (0 light,
 * 1 dark), and each palette method maps types 1 to 8 to the text, background, even row, divider,
 * selection, slider, editor background and hit-cell colors. Any other theme or type yields 0.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.content.res.Resources;

public class ThemeColors {
    private final Context context;
    /**
     * Read once in the constructor, so a later change to the preference takes effect only in a new
     * ThemeColors.
     */
    private final int theme;

    public ThemeColors(Context context) {
        this.context = context;

        AppPreferences preferences = new AppPreferences(context);
        theme = preferences.getTheme();
    }

    private int getLightColor(int type) {
        Resources resources = context.getResources();
        switch (type) {
            case 1:
                return resources.getColor(R.color.theme_white_text);
            case 2:
                return resources.getColor(R.color.theme_white_background);
            case 3:
                return resources.getColor(R.color.theme_white_evenrow);
            case 4:
                return resources.getColor(R.color.theme_white_divider);
            case 5:
                return resources.getColor(R.color.theme_white_selection);
            case 6:
                return resources.getColor(R.color.theme_white_slider);
            case 7:
                return resources.getColor(R.color.theme_white_editor_background);
            case 8:
                return resources.getColor(R.color.theme_white_hitcell);
        }

        // Unknown types fall through to 0, which as an ARGB color is fully transparent.
        return 0;
    }

    private int getDarkColor(int type) {
        Resources resources = context.getResources();
        switch (type) {
            case 1:
                return resources.getColor(R.color.theme_black_text);
            case 2:
                return resources.getColor(R.color.theme_black_background);
            case 3:
                return resources.getColor(R.color.theme_black_evenrow);
            case 4:
                return resources.getColor(R.color.theme_black_divider);
            case 5:
                return resources.getColor(R.color.theme_black_selection);
            case 6:
                return resources.getColor(R.color.theme_black_slider);
            case 7:
                return resources.getColor(R.color.theme_black_editor_background);
            case 8:
                return resources.getColor(R.color.theme_black_hitcell);
        }

        return 0;
    }

    /**
     * Theme first, then type: theme 1 with type 2 gives theme_black_background, which
     * CsvView.applyTheme sets as its background.
     */
    public int getColor(int type) {
        switch (theme) {
            case 0:
                return getLightColor(type);
            case 1:
                return getDarkColor(type);

        }

        return 0;
    }

}
