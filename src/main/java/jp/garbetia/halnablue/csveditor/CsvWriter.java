package jp.garbetia.halnablue.csveditor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.b.e.a;

public class CsvWriter {
    /**
     * Uses the same format as CsvParser for a given delimiter. On a write error, whatever was
     * written so far is returned.
     */
    public static String toCsvString(ArrayList<ArrayList<String>> table, char delimiter) {
        StringWriter stringWriter = new StringWriter();
        a format = CsvFormats.getFormat(delimiter);
        org.b.d.e writer = null;
        try {
            writer = new org.b.d.e(stringWriter, format);
            for (List<String> rec :
                    table) {
                writer.b(rec);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringWriter.toString();
    }
}
