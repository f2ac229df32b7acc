/*
 * Reads and writes rows of xuetang2. Each row is keyed by date and time and carries a real value,
 * an integer time_type and an optional memo. The three paging queries take a timeType argument: 0
 * means no filter, and any other value keeps only rows with exactly that type. Every query hands
 * its cursor to retrieveItems, which builds XueTangItem objects and closes the cursor.
 */
package site.lorbevan.bodydiary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import site.lorbevan.bodydiary.xuetang.XueTangItem;

public class XueTangDBUtil {

    public static void insert(SQLiteDatabase db, String date, String time, Float xueTang, int timeType, String memo){

        ContentValues values = new ContentValues();
        values.put("record_date", date);
        values.put("record_time", time);
        values.put("xuetang", xueTang);
        values.put("time_type", timeType);
        values.put("memo", memo);

        // Throws when the date and time pair already exists, because that pair is the table's
        // primary key.
        db.insertOrThrow("xuetang2", null, values);

    }

    public static ArrayList<XueTangItem> getInitBeforeRecords(SQLiteDatabase db
            , String date, int timeType, int count){

        // The unfiltered string is built first. A nonzero timeType replaces it with the same query
        // plus a time_type condition, so the two strings must change together.
        String queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date <= ?"
                    + " order by record_date desc, record_time desc limit 0, " + count;

        if(timeType != 0){
            queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date <= ?"
                    + " and time_type = " + timeType + " order by record_date desc, record_time desc limit 0, " + count;
        }

        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(date)});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueTangItem> getBeforeRecords(SQLiteDatabase db, String date, String time, int timeType, int count){
        // The bound is date followed by time as one string, compared as text with each row's
        // joined columns. Rows strictly earlier come back newest first. This matches time order
        // only while stored dates and times have a fixed width.
        String queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date || record_time < ?"
                + " order by record_date desc, record_time desc limit 0, " + count;

        if(timeType != 0){
            queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date || record_time < ?"
                    + " and time_type = " + timeType + " order by record_date desc, record_time desc limit 0, " + count;
        }

        Cursor cursor = db.rawQuery(queryStr, new String[]{date + time});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueTangItem> getAfterRecords(SQLiteDatabase db, String date, String time, int timeType, int count){

        // Results come oldest first, so the limit keeps the nearest count rows after the point.
        String queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date || record_time > ?"
                + " order by record_date asc, record_time asc limit 0, " + count;

        if(timeType != 0){
            queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date || record_time > ?"
                    + " and time_type = " + timeType + " order by record_date asc, record_time asc limit 0, " + count;
        }

        // Binding date plus time as one argument keeps the same join order on both sides of the
        // comparison.
        Cursor cursor = db.rawQuery(queryStr, new String[]{date + time});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueTangItem> getBetweenRecords(SQLiteDatabase db, String start, String end){

        // Inclusive on both dates and ignores time_type, so every row on those days comes back in
        // date and time order.
        String queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 where record_date between ? and ?"
                + " order by record_date asc, record_time asc";

        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(start), String.valueOf(end)});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueTangItem> getSomeRecords(SQLiteDatabase db, int offset, int count){
        // No sort is given, so offset and count page through SQLite's own row order.
        String queryStr = "select record_date, record_time, xuetang, time_type, memo from xuetang2 limit "
                + offset + ", " + count;

        Cursor cursor = db.rawQuery(queryStr, null);
        return retrieveItems(cursor);
    }

    private static ArrayList<XueTangItem> retrieveItems(Cursor cursor){
        ArrayList<XueTangItem> items = new ArrayList<>();
        if(cursor.moveToFirst()){
            do {
                XueTangItem item = new XueTangItem();
                item.setRecordDate(cursor.getString(cursor.getColumnIndex("record_date")));
                item.setRecordTime(cursor.getString(cursor.getColumnIndex("record_time")));
                item.setXueTang(cursor.getFloat(cursor.getColumnIndex("xuetang")));
                item.setTimeType(cursor.getInt(cursor.getColumnIndex("time_type")));
                // Only memo is tested for null before it is read. A null memo leaves the item's
                // memo unset.
                if(!cursor.isNull(cursor.getColumnIndex("memo"))) {
                    item.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
                }

                items.add(item);
            }while (cursor.moveToNext());
        }

        cursor.close();

        return  items;
    }

    public static boolean isExists(SQLiteDatabase db, String dateStr, String timeStr){
        String queryStr = "select * from xuetang2 where record_date = ? and record_time = ?";
        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(dateStr), String.valueOf(timeStr)});
        // Any matching row makes moveToFirst return true. Because the key is unique, at most one
        // row can match.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public static int count(SQLiteDatabase db){
        String queryStr = "select count(*) from xuetang2";
        Cursor cursor = db.rawQuery(queryStr, null);
        // count(*) always returns one row, so moveToFirst succeeds even on an empty table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static void update(SQLiteDatabase db, String recordDate, String recordTime
            , Float xueTang, int timeType, String memo){

        ContentValues values = new ContentValues();

        // All three columns are rewritten, so a null memo clears any memo already stored for that
        // key.
        values.put("xuetang", xueTang);
        values.put("time_type", timeType);
        values.put("memo", memo);

        // A date and time pair that does not exist matches no row and changes nothing.
        db.update("xuetang2", values, "record_date=? and record_time=?", new String[]{recordDate, recordTime});
    }

    public static void delete(SQLiteDatabase db, String recordDate, String recordTime){
        db.execSQL("delete from xuetang2 where record_date = ? and record_time = ?", new Object[]{recordDate, recordTime});
    }

    public static void clear(SQLiteDatabase db){
        // Deletes every row in xuetang2 but leaves the old xuetang table untouched.
        db.execSQL("delete from xuetang2");
    }
}
