/*
 * Reads and writes rows of the xueya table. Each row is keyed by date and time and holds three
 * optional integers: high, low and rate. Insert, update and delete act on one key pair. The
 * queries build an ordered SQL string, bind the date bounds and pass the cursor to retrieveItems,
 * which turns the rows into XueYaItem objects and closes the cursor. Paging moves back from a date
 * or moment newest first and forward oldest first.
 */
package site.lorbevan.bodydiary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import site.lorbevan.bodydiary.xueya.XueYaItem;

public class XueYaDBUtil {

    public static void insert(SQLiteDatabase db, String recordDate, String recordTime, Integer high, Integer low, Integer rate){
        ContentValues values = new ContentValues();
        values.put("record_date", recordDate);
        values.put("record_time", recordTime);
        values.put("high", high);
        values.put("low", low);
        values.put("rate", rate);

        // Throws when the date and time pair is already stored, because it is the primary key.
        db.insertOrThrow("xueya", null, values);
    }

    public static ArrayList<XueYaItem> getInitBeforeRecords(SQLiteDatabase db, String date, int count){

        // Uses <= on the date alone, so every time on the given date is included, newest first.
        String queryStr = "select record_date, record_time, high, low, rate from xueya where record_date <= ?"
                   + " order by record_date desc, record_time desc limit 0, " + count;


        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(date)});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueYaItem> getBeforeRecords(SQLiteDatabase db, String date, String time, int count){

        // Date and time are joined into one string and compared as text with each row's joined
        // columns, so only rows strictly before that moment match. This holds as time order only
        // while all stored values share one width.
        String queryStr = "select record_date, record_time, high, low, rate from xueya where record_date || record_time < ?"
                + " order by record_date desc, record_time desc limit 0, " + count;

        Cursor cursor = db.rawQuery(queryStr, new String[]{date + time});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueYaItem> getAfterRecords(SQLiteDatabase db, String date, String time, int count){

        // Sorted ascending so that the limit keeps the count rows nearest after the moment.
        String queryStr = "select record_date, record_time, high, low, rate from xueya where record_date || record_time > ?"
                    + " order by record_date asc, record_time asc limit 0, " + count;

        Cursor cursor = db.rawQuery(queryStr, new String[]{date + time});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueYaItem> getBetweenRecords(SQLiteDatabase db, String start, String end){

        // Inclusive at both dates, with rows in date and time order.
        String queryStr = "select record_date, record_time, high, low, rate from xueya where record_date between ? and ?"
                + " order by record_date asc, record_time asc";

        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(start), String.valueOf(end)});

        return retrieveItems(cursor);
    }

    public static ArrayList<XueYaItem> getSomeRecords(SQLiteDatabase db, int offset, int count){
        // Without an order clause, offset and count page through SQLite's own row order.
        String queryStr = "select record_date, record_time, high, low, rate from xueya limit "
                + offset + ", " + count;
        Cursor cursor = db.rawQuery(queryStr, null);

        return retrieveItems(cursor);
    }

    private static ArrayList<XueYaItem> retrieveItems(Cursor cursor){
        ArrayList<XueYaItem> items = new ArrayList<>();

        if(cursor.moveToFirst()){
            do {
                XueYaItem item = new XueYaItem();
                item.setRecordDate(cursor.getString(cursor.getColumnIndex("record_date")));
                item.setRecordTime(cursor.getString(cursor.getColumnIndex("record_time")));

                // Each of the three values is checked on its own, so a row with only high set
                // gives an item whose low and rate stay unset.
                if(!cursor.isNull(cursor.getColumnIndex("high"))) {
                    item.setHigh(cursor.getInt(cursor.getColumnIndex("high")));
                }
                if(!cursor.isNull(cursor.getColumnIndex("low"))) {
                    item.setLow(cursor.getInt(cursor.getColumnIndex("low")));
                }
                if(!cursor.isNull(cursor.getColumnIndex("rate"))) {
                    item.setRate(cursor.getInt(cursor.getColumnIndex("rate")));
                }

                items.add(item);
            }while (cursor.moveToNext());
        }

        cursor.close();
        return items;
    }

    public static boolean isExists(SQLiteDatabase db, String recordDate, String recordTime){
        String queryStr = "select record_date, record_time, high, low, rate from xueya where record_date = ?"
                + " and record_time = ?";
        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(recordDate), String.valueOf(recordTime)});
        // moveToFirst is true only when the key pair matched a row.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public static int count(SQLiteDatabase db){
        String queryStr = "select count(*) from xueya";
        Cursor cursor = db.rawQuery(queryStr, null);
        // count(*) returns exactly one row, even for an empty table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static void update(SQLiteDatabase db, String recordDate, String recordTime
            , Integer high, Integer low, Integer rate){

        ContentValues values = new ContentValues();

        // All three columns are overwritten, so null for any argument clears that column in the
        // stored row.
        values.put("high", high);
        values.put("low", low);
        values.put("rate", rate);

        // Changes nothing when no row has this date and time.
        db.update("xueya", values, "record_date=? and record_time=?", new String[]{recordDate, recordTime});
    }

    public static void delete(SQLiteDatabase db, String recordDate, String recordTime){
        db.execSQL("delete from xueya where record_date = ? and record_time = ?", new Object[]{recordDate, recordTime});
    }

    public static void clear(SQLiteDatabase db){
        // Deletes every row but keeps the table.
        db.execSQL("delete from xueya");
    }
}
