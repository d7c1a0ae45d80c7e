/*
 * Parses CSV text into a rectangular table of strings, using the Super CSV format that CsvFormats
 * picks for the delimiter. A read error is printed and the rows read before it are kept. Null
 * fields then become empty strings, and shorter rows are padded so each row is as wide as the
 * widest.
 */
package jp.garbetia.halnablue.csveditor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CsvParser {
    public static ArrayList<ArrayList<String>> parse(String data, char delimiter) {
        ArrayList<ArrayList<String>> table = new ArrayList<>();
        StringReader stringReader = new StringReader(data);
        CsvPreference format = CsvFormats.getFormat(delimiter);
        CsvListReader reader = null;
        try {
            reader = new CsvListReader(stringReader, format);
            List<String> rec;
            // read() returns null at end of input. Each record is copied into a new ArrayList so
            // the cleanup passes below can change the rows.
            while ((rec = reader.read()) != null) {
                table.add(new ArrayList<>(rec));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Super CSV reads an empty unquoted field as null. Replacing it with "" lets callers use
        // every cell without a null check.
        for (ArrayList<String> row: table){
            for (int i=0; i<row.size(); i++) {
                if (row.get(i) == null) {
                    row.set(i, "");
                }
            }
        }
        // Pad every row with empty fields up to the widest row
        int maxCnt = 0;
        for(List row: table){
            if (maxCnt < row.size()) {
                maxCnt = row.size();
            }
        }
        for(ArrayList fields: table){
            int diffCnt = maxCnt - fields.size();
            // Example: rows of widths 3 and 1 give maxCnt 3, so the short row gets diffCnt 2 empty
            // fields and the other gets none. An empty table stays empty.
            for(int i=0; i<diffCnt; i++){
                fields.add("");
            }
        }
        return table;
    }
}
