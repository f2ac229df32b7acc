/*
 * Creates and migrates the SQLite file behind the xueya, xuetang, tizhong, xuezhi and xuetang2
 * tables. A fresh install runs onCreate, which builds the first two tables and then replays both
 * upgrade steps, so a new database and an upgraded one end up with the same tables. An upgrade
 * from version 1 or 2 runs only the steps that version lacks. Version 3 adds xuetang2, keyed by
 * date and time, and copies the one-row-per-day xuetang data into it.
 */
package site.lorbevan.bodydiary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bodydiary";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. A new step must
     * also be called from onCreate and from each older branch in onUpgrade, or some databases will
     * miss it.
     */
    private static final int DB_VER = 3;
    public DatabaseHelper(Context context){
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keyed on date plus time, so one date can hold several rows, but a repeated date and time
        // pair is rejected.
        db.execSQL("create table xueya "
                + " ("
                + "  record_date text not null, "
                + "  record_time text not null, "
                + "  high integer, "
                + "  low integer, "
                + "  rate intger, "
                + "  primary key(record_date, record_time)"
                + ")");

        // One row per date, with a separate value column for each named slot. Version 3 copies
        // these values into xuetang2 and leaves this table in place.
        db.execSQL("create table xuetang "
                + " ("
                + "  record_date text not null primary key, "
                + "  kongfu real, "
                + "  zaocanhou real, "
                + "  wucanqian real, "
                + "  wucanhou real, "
                + "  wancanqian real, "
                + "  wancanhou real, "
                + "  shuiqian real, "
                + "  lingchen real "
                + ")");

        // Replaying the upgrades here keeps a fresh schema the same as an upgraded one. On a new
        // file the copy into xuetang2 finds no rows.
        upgrade1to2(db);
        upgrade2to3(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The first branch does not change oldVersion, so version 1 runs both steps here and then
        // skips the second branch.
        if(oldVersion == 1){
            upgrade1to2(db);
            upgrade2to3(db);
        }

        if(oldVersion == 2){
            upgrade2to3(db);
        }
    }

    private void upgrade1to2(SQLiteDatabase db){
        db.execSQL("create table tizhong "
                + " ("
                + "  record_date text not null, "
                + "  record_time text not null, "
                + "  tizhong real, "
                + "  primary key(record_date, record_time)"
                + ")");

        db.execSQL("create table xuezhi "
                + " ("
                + "  record_date text not null primary key, "
                + "  danguchun real, "
                + "  ganyousanzhi real, "
                + "  gaomidu real, "
                + "  dimidu real "
                + ")");
    }

    private void upgrade2to3(SQLiteDatabase db){

        // Keyed on date plus time, where the old xuetang table was keyed on date alone.
        db.execSQL("create table xuetang2 "
                + " ("
                + "  record_date text not null, "
                + "  record_time text not null, "
                + "  xuetang real, "
                + "  time_type integer, "
                + "  memo text, "
                + "  primary key(record_date, record_time)"
                + ")");

        // Each of these eight statements turns one slot column's non-null values into rows with a
        // fixed time and type code. The eight times differ, so rows copied from one old date never
        // clash on the key. For example, a date with only kongfu and wancanhou set yields two
        // rows: 07:00 with type 1 and 20:00 with type 3. Memo stays null.
        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '07:00', kongfu, 1 from xuetang where kongfu is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '09:00', zaocanhou, 3 from xuetang where zaocanhou is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '12:00', wucanqian, 5 from xuetang where wucanqian is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '14:00', wucanhou, 3 from xuetang where wucanhou is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '18:00', wancanqian, 5 from xuetang where wancanqian is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '20:00', wancanhou, 3 from xuetang where wancanhou is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '22:00', shuiqian, 5 from xuetang where shuiqian is not null");

        db.execSQL("insert into xuetang2(record_date, record_time, xuetang, time_type)" +
                "select record_date, '01:00', lingchen, 5 from xuetang where lingchen is not null");
    }

}
