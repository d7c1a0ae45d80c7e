/*
 * Turns a table of rows back into CSV text, using the same CsvFormats preference that the parser
 * uses, so text read with one delimiter is written back with it. An I/O error is printed, and the
 * text written up to that point is still returned.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvWriter {
    public static String toCsvString(ArrayList<ArrayList<String>> table, char delimiter) {
        StringWriter stringWriter = new StringWriter();
        CsvPreference format = CsvFormats.getFormat(delimiter);
        CsvListWriter writer = null;
        try {
            writer = new CsvListWriter(stringWriter, format);
            for (List<String> rec :
                    table) {
                writer.write(rec);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the writer's buffered output into the StringWriter, so the string is
            // only read after this block.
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
