/*
 * Reads and writes rows of the tizhong table, keyed by date and time, through a database handle
 * that the caller opens and owns. Every query passes its cursor to retrieveItems, which maps the
 * rows to TiZhongItem and closes the cursor, so callers get plain lists. The before and after
 * queries page outward from one moment, newest first and oldest first. The between query covers
 * whole dates.
 */
package site.lorbevan.bodydiary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import site.lorbevan.bodydiary.tizhong.TiZhongItem;

public class TiZhongDBUtil {

    public static void insert(SQLiteDatabase db, String date, String time, Float tiZhong){
        ContentValues values = new ContentValues();
        values.put("record_date", date);
        values.put("record_time", time);
        values.put("tizhong", tiZhong);
        // insertOrThrow throws when the date and time pair already exists, because that pair is
        // the primary key. isExists can check first.
        db.insertOrThrow("tizhong", null, values);
    }

    public static ArrayList<TiZhongItem> getInitBeforeRecords(SQLiteDatabase db, String date, int count){
        // Includes every time on the given date itself, unlike getBeforeRecords, which starts
        // strictly before a moment.
        String queryStr = "select record_date, record_time, tizhong from tizhong where record_date <= ?"
                + " order by record_date desc, record_time desc limit 0, " + count;
        Cursor result = db.rawQuery(queryStr, new String[]{String.valueOf(date)});
        return retrieveItems(result);
    }

    public static ArrayList<TiZhongItem> getBeforeRecords(SQLiteDatabase db, String date, String time, int count){
        // Each row's date and time are joined into one string and compared as text against date
        // followed by time. This follows time order only while every stored date and time has one
        // fixed width.
        String queryStr = "select record_date, record_time, tizhong from tizhong where record_date || record_time < ?"
                + " order by record_date desc, record_time desc limit 0, " + count;

        Cursor result = db.rawQuery(queryStr, new String[]{date + time});
        return retrieveItems(result);
    }

    public static ArrayList<TiZhongItem> getAfterRecords(SQLiteDatabase db, String date, String time, int count){
        String queryStr = "select record_date, record_time, tizhong from tizhong where record_date || record_time > ?"
                + " order by record_date asc, record_time asc limit 0, " + count;
        Cursor result = db.rawQuery(queryStr, new String[]{date + time});
        return  retrieveItems(result);
    }

    public static ArrayList<TiZhongItem> getBetweenRecords(SQLiteDatabase db, String start, String end){
        // between is inclusive at both ends and compares only the date text, so all times on the
        // start and end dates are returned.
        String queryStr = "select record_date, record_time, tizhong from tizhong where record_date between ? and ?"
                + " order by record_date asc, record_time asc";
        Cursor result = db.rawQuery(queryStr, new String[]{String.valueOf(start), String.valueOf(end)});

        return retrieveItems(result);
    }

    public static ArrayList<TiZhongItem> getSomeRecords(SQLiteDatabase db, int offset, int count){
        // No order is given, so rows come in SQLite's own order. offset is the number of rows
        // skipped.
        String queryStr = "select record_date, record_time, tizhong from tizhong limit "
                + offset + ", " + count;
        Cursor result = db.rawQuery(queryStr, null);

        return retrieveItems(result);
    }

    private static ArrayList<TiZhongItem> retrieveItems(Cursor result){
        ArrayList<TiZhongItem> items = new ArrayList<>();
        if(result.moveToFirst()){
            do{
                TiZhongItem item = new TiZhongItem();
                item.setRecordDate(result.getString(result.getColumnIndex("record_date")));
                item.setRecordTime(result.getString(result.getColumnIndex("record_time")));

                // A null value skips the setter, so the item's tizhong stays unset.
                if(!result.isNull(result.getColumnIndex("tizhong"))) {
                    item.setTiZhong(result.getFloat(result.getColumnIndex("tizhong")));
                }

                items.add(item);
            }while (result.moveToNext());
        }

        // Closing the cursor here means every query returns with it released, even when no rows
        // matched and the list is empty.
        result.close();
        return items;
    }

    public static boolean isExists(SQLiteDatabase db, String recordDate, String recordTime){

        String queryStr = "select record_date, record_time, tizhong from tizhong where record_date = ?"
                + " and record_time = ?";
        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(recordDate), String.valueOf(recordTime)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    public static int count(SQLiteDatabase db){
        String queryStr = "select count(*) from tizhong";
        Cursor cursor = db.rawQuery(queryStr, null);
        // count(*) always yields one row, so moveToFirst succeeds even on an empty table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static void update(SQLiteDatabase db, String recordDate, String recordTime
            , Float tiZhong){

        ContentValues values = new ContentValues();
        values.put("tizhong", tiZhong);
        // Only the value changes; the date and time select the row. A pair that does not exist
        // updates nothing.
        db.update("tizhong", values, "record_date=? and record_time=?",
                new String[]{recordDate, recordTime});
    }

    public static void delete(SQLiteDatabase db, String recordDate, String recordTime){
        db.execSQL("delete from tizhong where record_date = ? and record_time = ?", new Object[]{recordDate, recordTime});
    }

    public static void clear(SQLiteDatabase db){
        // Deletes every row but keeps the table.
        db.execSQL("delete from tizhong");
    }
}
