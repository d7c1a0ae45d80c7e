package jp.garbetia.halnablue.csveditor;

import org.b.e.a;

public class CsvFormats {
    public static a getFormat(char delimiter) {
        a.a_2 builder;
        switch (delimiter) {
            case '\t':
                builder = new a.a_2(a.d);
                break;
            case ',':
                builder = new a.a_2(a.a_4);
                break;
            case ';':
                builder = new a.a_2(a.c);
                break;
            // Any other delimiter builds its format directly and skips the a(false) step used for
            // the three known delimiters.
            default:
                return new a.a_2('"', delimiter, "\n").a();
        }
        return builder.a(false).a();
    }
}
