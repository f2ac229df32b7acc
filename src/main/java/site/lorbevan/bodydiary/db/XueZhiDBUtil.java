/*
 * Reads and writes rows of the xuezhi table, which holds at most one row per record_date, with
 * four optional real values. This table has no time column, so every lookup, update and delete
 * takes a date alone, and paging compares plain date text. Each query hands its cursor to
 * retrieveItems, which maps rows into XueZhiItem, skips null columns and closes the cursor.
 */
package site.lorbevan.bodydiary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import site.lorbevan.bodydiary.xuezhi.XueZhiItem;

public class XueZhiDBUtil {

    public static void insert(SQLiteDatabase db, String date, Float danGuChun, Float ganYouSanZhi, Float gaoMiDu, Float diMiDu){

        ContentValues values = new ContentValues();
        values.put("record_date", date);

        values.put("danguchun", danGuChun);
        values.put("ganyousanzhi", ganYouSanZhi);
        values.put("gaomidu", gaoMiDu);
        values.put("dimidu", diMiDu);

        // record_date is the only key, so a second insert for the same date throws. update changes
        // an existing date instead.
        db.insertOrThrow("xuezhi", null, values);
    }

    public static ArrayList<XueZhiItem> getInitBeforeRecords(SQLiteDatabase db, String date, int count){
        // The bound is the date with one space appended. A stored date equal to the given one is a
        // prefix of the bound, so it compares as smaller text and is included, newest first.
        String queryStr = "select record_date, danguchun, ganyousanzhi, gaomidu, dimidu from xuezhi where record_date <= ?"
                + " order by record_date desc limit 0, " + count;

        Cursor cursor = db.rawQuery(queryStr, new String[]{date + " "});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueZhiItem> getBeforeRecords(SQLiteDatabase db, String date, int count){
        // Strictly before the given date, newest first, so the limit keeps the count closest
        // earlier dates.
        String queryStr = "select record_date, danguchun, ganyousanzhi, gaomidu, dimidu from xuezhi where record_date < ?"
                + " order by record_date desc limit 0, " + count;

        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(date)});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueZhiItem> getAfterRecords(SQLiteDatabase db, String date, int count){
        // Strictly after the given date, oldest first, so the limit keeps the count closest later
        // dates.
        String queryStr = "select record_date, danguchun, ganyousanzhi, gaomidu, dimidu  from xuezhi where record_date > ?"
                + " order by record_date asc limit 0, " + count;

        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(date)});
        return retrieveItems(cursor);
    }

    public static ArrayList<XueZhiItem> getBetweenRecords(SQLiteDatabase db, String start, String end){

        // Logs the requested range at warning level on every call.
        Log.w("start-end-date", start + " - " + end);

        // between is inclusive, so rows on both the start and end dates are returned.
        String queryStr = "select record_date, danguchun, ganyousanzhi, gaomidu, dimidu  from xuezhi where record_date between ? and ?"
                + " order by record_date asc";
        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(start), String.valueOf(end)});

        return retrieveItems(cursor);
    }

    public static ArrayList<XueZhiItem> getSomeRecords(SQLiteDatabase db, int offset, int count){
        // No order is given, so offset and count page through SQLite's own row order.
        String queryStr = "select record_date, danguchun, ganyousanzhi, gaomidu, dimidu from xuezhi limit "
                + offset + ", " + count;

        Cursor cursor = db.rawQuery(queryStr, null);
        return retrieveItems(cursor);
    }

    private static ArrayList<XueZhiItem> retrieveItems(Cursor cursor){
        ArrayList<XueZhiItem> items = new ArrayList<>();

        if(cursor.moveToFirst()){
            do{
                XueZhiItem item = new XueZhiItem();

                item.setRecordDate(cursor.getString(cursor.getColumnIndex("record_date")));
                // A null column skips its setter, so that value stays unset on the item while the
                // others are still read.
                if(!cursor.isNull(cursor.getColumnIndex("danguchun"))) {
                    item.setDanGuChun(cursor.getFloat(cursor.getColumnIndex("danguchun")));
                }
                if(!cursor.isNull(cursor.getColumnIndex("ganyousanzhi"))) {
                    item.setGanYouSanZhi(cursor.getFloat(cursor.getColumnIndex("ganyousanzhi")));
                }
                if(!cursor.isNull(cursor.getColumnIndex("gaomidu"))) {
                    item.setGaoMiDu(cursor.getFloat(cursor.getColumnIndex("gaomidu")));
                }
                if(!cursor.isNull(cursor.getColumnIndex("dimidu"))) {
                    item.setDiMiDu(cursor.getFloat(cursor.getColumnIndex("dimidu")));
                }

                items.add(item);
            }while (cursor.moveToNext());
        }

        cursor.close();
        return items;
    }

    public static boolean isExists(SQLiteDatabase db, String recordDate){
        String queryStr = "select * from xuezhi where record_date = ?";
        Cursor cursor = db.rawQuery(queryStr, new String[]{String.valueOf(recordDate)});
        // Because record_date is the key, at most one row can match.
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    public static int count(SQLiteDatabase db){
        String queryStr = "select count(*) from xuezhi";
        Cursor cursor = db.rawQuery(queryStr, null);
        // count(*) always yields a single row, so moveToFirst succeeds even when the table is
        // empty.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static void update(SQLiteDatabase db, String recordDate, Float danGuChun, Float ganYouSanZhi, Float gaoMiDu,Float diMiDu){

        ContentValues values = new ContentValues();

        // All four columns are overwritten, so null for any argument clears that value for the
        // date.
        values.put("danguchun", danGuChun);
        values.put("ganyousanzhi", ganYouSanZhi);
        values.put("gaomidu", gaoMiDu);
        values.put("dimidu", diMiDu);

        // A date with no row matches nothing and leaves the table unchanged.
        db.update("xuezhi", values, "record_date=?", new String[]{recordDate});
    }

    public static void delete(SQLiteDatabase db, String recordDate){
        // Removes the single row for that date, if any.
        db.execSQL("delete from xuezhi where record_date = ?", new Object[]{recordDate});
    }

    public static void clear(SQLiteDatabase db){
        // Deletes every row but keeps the table.
        db.execSQL("delete from xuezhi");
    }
}
