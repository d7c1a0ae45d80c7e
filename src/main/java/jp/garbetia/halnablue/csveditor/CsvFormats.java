package jp.garbetia.halnablue.csveditor;

import org.supercsv.prefs.CsvPreference;

public class CsvFormats {
    public static CsvPreference getFormat(char delimiter) {
        CsvPreference.Builder builder;
        switch (delimiter) {
            case '\t':
                builder = new CsvPreference.Builder(CsvPreference.TAB_PREFERENCE);
                break;
            // '\0' is CsvFile's unset delimiter, which the toasts show as a comma.
            case '\0':
            case ',':
                builder = new CsvPreference.Builder(CsvPreference.STANDARD_PREFERENCE);
                break;
            case ';':
                builder = new CsvPreference.Builder(CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                break;
            // Any other delimiter builds its format directly and skips the ignoreEmptyLines(false) step used for
            // the three known delimiters.
            default:
                return new CsvPreference.Builder('"', delimiter, "\n").build();
        }
        return builder.ignoreEmptyLines(false).build();
    }
}
