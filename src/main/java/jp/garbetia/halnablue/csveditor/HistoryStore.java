/*
 * Stores per-file settings (encoding, row heights, column widths, flags, delimiter and last access
 * time) in an SQLite History table, looked up by Path. Each public method opens its own helper and
 * database and closes it before returning, so no connection is held between calls. save() looks
 * for an existing row with the same path and updates it, or inserts a new one. getAll() returns
 * the rows with the most recent AccessTime first. HistoryItem is converted to a row by
 * toContentValues and read back by fromCursor.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HistoryStore {
    private class HistoryDbHelper extends SQLiteOpenHelper {
        public HistoryDbHelper(Context context) {
            // Database version 2. A device holding version 1 runs onUpgrade once when the database
            // is next opened.
            super(context, "history.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE History ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Path TEXT,"
                    + "Encode TEXT,"
                    + "RowHeight TEXT,"
                    + "ColumnWidth TEXT,"
                    + "Autolink INTEGER,"
                    + "AccessTime INTEGER,"
                    + "TitleFix INTEGER,"
                    + "Delimiter TEXT  DEFAULT '' NOT NULL"
                    + " )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 lacked Delimiter. The empty default gives older rows the unset delimiter,
            // which fromCursor reads as char 0.
            if (oldVersion < 2) {
                db.execSQL("alter table History add Delimiter TEXT  DEFAULT '' NOT NULL");
            }
        }
    }

    public static class HistoryItem implements Serializable {
        public String path = "";
        public String encode = "";
        public long id = 0;
        public long accessTime = 0;
        public String rowHeight = "";
        public String columnWidth = "";
        public int autolink = 0;
        public boolean titleFix = false;
        /**
         * 0 means no delimiter has been chosen. CsvFormats treats '\0' like a comma.
         */
        public char delimiter = 0;
        public HistoryItem() {}
    }

    private Context context;

    public HistoryStore(Context context) {
        this.context = context;
    }

    private HistoryItem fromCursor(Cursor cursor) {
        HistoryItem item = new HistoryItem();
        item.id = cursor.getLong(cursor.getColumnIndex("_id"));
        item.path = cursor.getString(cursor.getColumnIndex("Path"));
        item.encode = cursor.getString(cursor.getColumnIndex("Encode"));
        // A column left NULL by an insert reads back as "", the value that was saved.
        if (!cursor.isNull(cursor.getColumnIndex("RowHeight"))) {
            item.rowHeight = cursor.getString(cursor.getColumnIndex("RowHeight"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("ColumnWidth"))) {
            item.columnWidth = cursor.getString(cursor.getColumnIndex("ColumnWidth"));
        }
        item.autolink = cursor.getInt(cursor.getColumnIndex("Autolink"));
        item.accessTime = cursor.getLong(cursor.getColumnIndex("AccessTime"));
        item.titleFix = (cursor.getInt(cursor.getColumnIndex("TitleFix")) != 0);
        String delimiter = cursor.getString(cursor.getColumnIndex("Delimiter"));
        // Example: a stored "\t" gives '\t'. The '' default of an upgraded row gives 0. A saved
        // unset delimiter is the one-character string holding '\0', and it also reads back as 0.
        if (delimiter.length() > 0) {
            item.delimiter = delimiter.charAt(0);
        } else {
            item.delimiter = 0;
        }
        return item;
    }
    private ContentValues toContentValues(HistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("Path", item.path);
        values.put("Encode", item.encode);
        // Empty values are left out, so an insert leaves the column NULL. On an update, an omitted
        // column keeps the value it already held.
        if (item.rowHeight.length() > 0) {
            values.put("RowHeight", item.rowHeight);
        }
        if (item.columnWidth.length() > 0) {
            values.put("ColumnWidth", item.columnWidth);
        }
        values.put("Autolink", item.autolink);
        values.put("AccessTime", item.accessTime);
        values.put("TitleFix", (item.titleFix) ? 1 : 0);
        values.put("Delimiter", String.valueOf(item.delimiter));
        return values;
    }

    /**
     * Builds an SQL string literal by doubling single quotes, for example a/it's.csv becomes
     * 'a/it''s.csv'.
     */
    private String quote(String value) {
        value = value.replace("'", "''");
        value = "'" + value + "'";
        return value;
    }

    public List<HistoryItem> getAll() {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<HistoryItem> ret = new ArrayList<>();
        Cursor cursor;
        try {
            // If the query fails, the error is printed and an empty list is returned, not an
            // exception.
            cursor = db.query("History", null, null, null, null, null, "AccessTime DESC");
        } catch (Exception e) {
            e.printStackTrace();
            helper.close();
            return ret;
        }
        while (cursor.moveToNext()) {
            ret.add(fromCursor(cursor));
        }
        cursor.close();
        helper.close();
        return ret;
    }

    public HistoryItem findByPath(String path) {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        HistoryItem ret = null;
        Cursor cursor;
        try {
            // A failed query returns null, the same result as no match, so save() then inserts.
            // Only the first matching row is used.
            cursor = db.query("History", null, "Path = " + quote(path), null, null, null, null);
        } catch (Exception e) {
            helper.close();
            return null;
        }
        if (cursor.moveToNext()) {
            ret = fromCursor(cursor);
        }
        cursor.close();
        helper.close();
        return ret;
    }

    public boolean save(HistoryItem item) {
        ContentValues values = toContentValues(item);
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // findByPath opens and closes its own helper on the same database file while this writable
        // one stays open. An update targets the row's _id from that lookup.
        HistoryItem existentItem = findByPath(item.path);
        boolean ret = false;
        try {
            if (existentItem == null) {
                db.insert("History", null, values);
            } else {
                db.update("History",
                        values,
                        "_id = " + existentItem.id,
                        null);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        return ret;
    }

    public long count() {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts by running a full query and reading the cursor size. Any error yields 0.
        int ret = 0;
        Cursor cursor = null;
        try {
            cursor = db.query("History", null, null, null, null, null, null);
            ret = cursor.getCount();
        } catch (Exception e) {
            ret = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.close();
        }
        return ret;
    }

    public void deleteByPath(String path) {
        // Closes the database itself, not through a helper reference as the other methods do.
        SQLiteDatabase db = new HistoryDbHelper(context).getWritableDatabase();
        try {
            db.delete("History", "Path = " + quote(path), null);
        } finally {
            db.close();
        }
    }

    public void deleteAll() {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // A null where clause removes every row in the table.
            db.delete("History", null, null);
        } finally {
            helper.close();
        }
    }
}
