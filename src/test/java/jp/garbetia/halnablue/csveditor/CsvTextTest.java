/*
 * Round-trip tests: CsvWriter.toCsvString output must parse back through CsvParser.parse to the
 * same nested lists for comma, tab and semicolon, and the parser pads short rows and keeps blank
 * lines.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CsvTextTest {

    private static ArrayList<ArrayList<String>> table(String[]... rows) {
        ArrayList<ArrayList<String>> t = new ArrayList<>();
        for (String[] row : rows) {
            t.add(new ArrayList<>(Arrays.asList(row)));
        }
        return t;
    }

    @Test
    public void writtenTextParsesBackForEachDelimiter() {
        for (char delimiter : new char[] { ',', '\t', ';' }) {
            ArrayList<ArrayList<String>> original = table(
                    new String[] { "plain", "with" + delimiter + "delimiter", "" },
                    new String[] { "say \"hi\"", "two\nlines", "end" });
            String text = CsvWriter.toCsvString(original, delimiter);
            // The message carries the delimiter's character code, so a failure names the delimiter
            // that broke.
            assertEquals("delimiter " + (int) delimiter, original, CsvParser.parse(text, delimiter));
        }
    }

    @Test
    public void raggedRowsArePaddedAndBlankLinesKept() {
        // The blank line becomes a row of three empty cells and the short row "d" is padded to the
        // widest row's three cells.
        assertEquals(table(new String[] { "a", "b", "c" }, new String[] { "", "", "" }, new String[] { "d", "", "" }),
                CsvParser.parse("a,b,c\n\nd\n", ','));
    }
}
