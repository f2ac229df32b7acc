/*
 * Builds old-version "bodydiary" databases by hand with raw SQL, then opens them through
 * DatabaseHelper or through the app's screens and checks that they come out as version 3 with
 * their rows kept. oldDatabase has to run before anything else opens the file, because it creates
 * the tables and stamps the version the helper upgrades from. rows flattens any query into
 * space-joined strings, so each expectation is a single list. The version 1 cases check that each
 * filled column of a per-day xuetang row becomes its own timed, typed row in xuetang2; the version
 * 2 case also checks that tizhong and xuezhi are carried over.
 */
package site.lorbevan.bodydiary.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.MainActivity;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.xuetang.XueTangActivity;
import stubserver.StubServer;

/**
 * Databases of versions 1 and 2, in the schemas DatabaseHelper's onCreate and upgrade1to2
 * build, open as version 3 with their rows kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DatabaseUpgradeTest {
    /**
     * The same application context is handed to DatabaseHelper, so the path written here is the
     * one the helper opens.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Writes a version 1 database (xueya and the per-day xuetang), plus tizhong and xuezhi for 2. */
    private void oldDatabase(int version, String... inserts) {
        // openOrCreateDatabase needs the databases directory to exist, and on a fresh test run it
        // may not.
        app.getDatabasePath("bodydiary").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bodydiary"), null);
        db.execSQL("create table xueya (record_date text not null, record_time text not null,"
                + " high integer, low integer, rate intger, primary key(record_date, record_time))");
        db.execSQL("create table xuetang (record_date text not null primary key, kongfu real,"
                + " zaocanhou real, wucanqian real, wucanhou real, wancanqian real, wancanhou real,"
                + " shuiqian real, lingchen real)");
        // Only version 2 had tizhong and xuezhi, so opening a version 1 file must create them
        // empty, which the count query checks.
        if (version == 2) {
            db.execSQL("create table tizhong (record_date text not null, record_time text not null,"
                    + " tizhong real, primary key(record_date, record_time))");
            db.execSQL("create table xuezhi (record_date text not null primary key, danguchun real,"
                    + " ganyousanzhi real, gaomidu real, dimidu real)");
        }
        for (String sql : inserts) {
            db.execSQL(sql);
        }
        // This is the user_version that SQLiteOpenHelper compares with the current version to
        // choose the upgrade path.
        db.setVersion(version);
        db.close();
    }

    /**
     * A null column comes back from getString as null, and StringBuilder appends it as "null",
     * which is why the expected xuetang2 rows end in "null".
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Values are separated by single spaces, with none before the first.
                row.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void oldBloodSugarShowsInTheList() throws Exception {
        // The row is dated today and is expected back under today's date in the list.
        String today = Common.today();
        oldDatabase(1, "insert into xuetang(record_date, kongfu, wucanhou) values('" + today + "', 5.6, 7.8)");

        StubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tiles = main.findViewById(R.id.main_menu);
        // Tile 2 opens the blood sugar screen, which is built from the intent it started.
        tiles.getChildAt(2).findViewById(R.id.main_menu_item).performClick();
        Activity xuetang = Robolectric.buildActivity(XueTangActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = xuetang.findViewById(R.id.xuetang_recycler);
        // The list fills from background work, so this polls up to 200 times with 20 ms sleeps,
        // about 4 s, until three children appear.
        for (int i = 0; i < 200 && list.getChildCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, list.getChildCount()); // two rows and the end line
        // kongfu 5.6 comes back at 07:00 as 空腹, and wucanhou 7.8 at 14:00 as 餐后2小时; the later time
        // is listed first.
        String[][] shown = {{today + " 14:00", "7.8", "餐后2小时"}, {today + " 07:00", "5.6", "空腹"}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(list, i, R.id.txtXueTangRecordDateTime));
            assertEquals(shown[i][1], text(list, i, R.id.txtXueTangValue));
            assertEquals(shown[i][2], text(list, i, R.id.txtXueTangTimeType));
        }
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void version1BecomesVersion3() {
        // The first xuetang row fills all eight columns; the second fills only wancanhou.
        oldDatabase(1,
                "insert into xueya values('2020-01-02', '08:00', 130, 85, 70)",
                "insert into xuetang values('2020-01-02', 5.5, 8.5, 5.25, 7.5, 5.75, 8.25, 6.5, 4.5)",
                "insert into xuetang(record_date, wancanhou) values('2020-01-03', 9.5)");
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(3, db.getVersion());
        assertEquals(List.of("2020-01-02 08:00 130 85 70"), rows(db, "select * from xueya"));
        // Traced from the first day: lingchen 4.5 maps to 01:00 type 5, kongfu 5.5 to 07:00 type
        // 1, zaocanhou 8.5 to 09:00 type 3, wucanqian 5.25 to 12:00 type 5, wucanhou to 14:00 type
        // 3, wancanqian to 18:00 type 5, wancanhou to 20:00 type 3 and shuiqian to 22:00 type 5.
        // The second day yields only its 20:00 row, because empty columns give no rows.
        assertEquals(List.of(
                "2020-01-02 01:00 4.5 5 null",
                "2020-01-02 07:00 5.5 1 null",
                "2020-01-02 09:00 8.5 3 null",
                "2020-01-02 12:00 5.25 5 null",
                "2020-01-02 14:00 7.5 3 null",
                "2020-01-02 18:00 5.75 5 null",
                "2020-01-02 20:00 8.25 3 null",
                "2020-01-02 22:00 6.5 5 null",
                "2020-01-03 20:00 9.5 3 null"),
                rows(db, "select * from xuetang2 order by record_date, record_time"));
        // Both counts come from a single query, so they read as one row, "0 0".
        assertEquals(List.of("0 0"), rows(db, "select (select count(*) from tizhong), (select count(*) from xuezhi)"));
        db.close();
    }

    @Test
    public void version2BecomesVersion3() {
        // The version 2 file has rows in all four old tables, with only kongfu and shuiqian filled
        // in xuetang.
        oldDatabase(2,
                "insert into xueya values('2020-01-02', '08:00', 130, 85, 70)",
                "insert into xuetang(record_date, kongfu, shuiqian) values('2020-01-02', 5.5, 6.5)",
                "insert into tizhong values('2020-01-02', '07:00', 70.5)",
                "insert into xuezhi values('2020-01-02', 4.5, 1.25, 1.5, 2.5)");
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(3, db.getVersion());
        assertEquals(List.of("2020-01-02 08:00 130 85 70"), rows(db, "select * from xueya"));
        assertEquals(List.of("2020-01-02 07:00 70.5"), rows(db, "select * from tizhong"));
        assertEquals(List.of("2020-01-02 4.5 1.25 1.5 2.5"), rows(db, "select * from xuezhi"));
        // Two filled columns give exactly two xuetang2 rows, 07:00 type 1 and 22:00 type 5.
        assertEquals(List.of("2020-01-02 07:00 5.5 1 null", "2020-01-02 22:00 6.5 5 null"),
                rows(db, "select * from xuetang2 order by record_date, record_time"));
        db.close();
    }
}
