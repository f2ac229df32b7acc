/*
 * Covers the blood pressure list and editor, its high, low and rate charts, and the limits and
 * input checks behind them. The list and editor tests go through Screens helpers, while the chart
 * and paging tests insert rows directly through the database handle opened in setUp and closed
 * afterwards. setUp fixes each chart maximum and each limit so the tests can predict which values
 * show in the warning colour. The last test holds AsyncTasks with RecordUi so that loads still
 * pending can be overtaken by newer requests or by closing the screen.
 */
package site.lorbevan.bodydiary.xueya;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static site.lorbevan.bodydiary.tizhong.Screens.*;
import static site.lorbevan.bodydiary.xuetang.RecordUi.holdTasks;
import static site.lorbevan.bodydiary.xuetang.RecordUi.runHeld;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueYaDBUtil;

/** The blood pressure list and editor, the blood pressure charts, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class XueYaTest {
    /**
     * END is the footer text shown after the last loaded record, and also counted as a row. EMPTY
     * is shown alone when there are no records.
     */
    private static final String END = "没有更多记录了", EMPTY = "没有记录";
    private SQLiteDatabase db;

    @Before
    public void open() {
        Setting.setMaxGaoYa(200);
        Setting.setMaxDiYa(140);
        Setting.setMaxXinLv(150);
        // The limits are: high 89–141, low 59–91, rate 59–101. So 150, 110 and 58 are marked,
        // while 120, 80 and 70 are not.
        Setting.setUpperLimGaoYa(141);
        Setting.setLowerLimGaoYa(89);
        Setting.setUpperLimDiYa(91);
        Setting.setLowerLimDiYa(59);
        Setting.setUpperLimXinLv(101);
        Setting.setLowerLimXinLv(59);
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void close() {
        db.close();
    }

    private XueYaActivity start() {
        return Robolectric.buildActivity(XueYaActivity.class).setup().visible().get();
    }

    /**
     * The editor is returned without being closed, so callers can check the toast or dialog before
     * back.
     */
    private EditorActivity add(XueYaActivity a, String date, int hour, int minute, String high, String low, String rate) {
        a.findViewById(R.id.xueya_add).performClick();
        EditorActivity e = editor(a, EditorActivity.class);
        e.findViewById(R.id.modify_date).performClick();
        pickDate(date);
        e.findViewById(R.id.modify_time).performClick();
        pickTime(hour, minute);
        ((EditText) e.findViewById(R.id.xueya_high)).setText(high);
        ((EditText) e.findViewById(R.id.xueya_low)).setText(low);
        ((EditText) e.findViewById(R.id.xueya_rate)).setText(rate);
        e.findViewById(R.id.btnOK).performClick();
        return e;
    }

    /** The row's three values, "!" marking one in the warning text colour. */
    private static List<String> marked(RecyclerView list, int row) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.txtXueYaHigh, R.id.txtXueYaLow, R.id.txtXueYaRate}) {
            TextView t = list.getChildAt(row).findViewById(id);
            // This compares against whatever warning colour Setting holds, since this class never
            // sets one.
            out.add(t.getText() + (t.getCurrentTextColor() == Setting.getWarningTextColor() ? "!" : ""));
        }
        return out;
    }

    @Test
    public void addModifyDeleteWithOutOfLimitValuesInTheWarningColour() throws Exception {
        XueYaActivity a = start();
        RecyclerView list = a.findViewById(R.id.xueya_recycler);
        assertEquals(asList(EMPTY), await(() -> rows(list), asList(EMPTY)));
        back(a, add(a, day(-2), 8, 45, "120", "80", "70"));
        // The low value is left blank, and the row shows it as "-".
        back(a, add(a, day(-1), 20, 10, "150", "", "110"));
        List<String> shown = asList(day(-1) + " 20:10 150 - 110", day(-2) + " 08:45 120 80 70", END);
        assertEquals(shown, await(() -> rows(list), shown));
        // 150 exceeds 141 and 110 exceeds 101. The blank low shows as an unmarked "-".
        assertEquals(asList("150!", "-", "110!"), marked(list, 0));
        assertEquals(asList("120", "80", "70"), marked(list, 1));

        // Row 1 is the older day(−2) reading, because the list runs newest first.
        list.getChildAt(1).performClick();
        EditorActivity e = editor(a, EditorActivity.class);
        assertEquals("80", ((EditText) e.findViewById(R.id.xueya_low)).getText().toString());
        ((EditText) e.findViewById(R.id.xueya_low)).setText("58");
        e.findViewById(R.id.btnOK).performClick();
        back(a, e);
        // Only that row's low value changes, to 58.
        assertEquals(day(-2) + " 08:45 120 58 70", await(() -> rows(list).get(1), day(-2) + " 08:45 120 58 70"));
        // 58 falls below the lower low limit of 59.
        assertEquals(asList("120", "58!", "70"), marked(list, 1));

        list.getChildAt(0).performClick();
        e = editor(a, EditorActivity.class);
        e.findViewById(R.id.btnDelete).performClick();
        assertEquals("是否删除该条记录？", answerAlert(DialogInterface.BUTTON_POSITIVE));
        back(a, e);
        List<String> left = asList(day(-2) + " 08:45 120 58 70", END);
        assertEquals(left, await(() -> rows(list), left));
        // the row that showed 58 in the warning colour now shows a missing value: "-" in the normal colour
        back(a, add(a, day(-1), 9, 0, "", "", "70"));
        List<String> withDash = asList(day(-1) + " 09:00 - - 70", day(-2) + " 08:45 120 58 70", END);
        assertEquals(withDash, await(() -> rows(list), withDash));
        // A missing value never gets the warning colour.
        assertEquals(asList("-", "-", "70"), marked(list, 0));
    }

    @Test
    public void highLowAndRateChartsOverOneSevenAndThirtyDays() throws Exception {
        // The day(−1) reading has no low value and the day(−3) reading has no rate. The day(−20)
        // reading falls outside seven days but inside thirty.
        XueYaDBUtil.insert(db, day(0), "08:45", 120, 80, 70);
        XueYaDBUtil.insert(db, day(0), "18:15", 150, 95, 105);
        XueYaDBUtil.insert(db, day(-1), "20:00", 130, null, 80);
        XueYaDBUtil.insert(db, day(-3), "12:00", 110, 70, null);
        XueYaDBUtil.insert(db, day(-20), "06:30", 160, 100, 90);
        XueYaActivity a = start();
        a.findViewById(R.id.xueya_chart).performClick();
        View high = a.findViewById(R.id.chartGaoYa), low = a.findViewById(R.id.chartDiYa);
        View rate = a.findViewById(R.id.chartXinLv);
        // On a seven-day chart ending today, day(n) lands in column 6 + n: day(−3) in 3, day(−1)
        // in 5, and both of today's readings in 6. The null low leaves day(−1) off the low chart,
        // and the null rate leaves day(−3) off the rate chart.
        assertEquals(asList(3, 5, 6, 6), await(() -> columns(high, 7), asList(3, 5, 6, 6)));
        assertEquals(asList(3, 6, 6), columns(low, 7));
        assertEquals(asList(5, 6, 6), columns(rate, 7));
        // The highs in column order, oldest first: 110, 130, then today's 120 and 150.
        assertEquals(asList(110f, 130f, 120f, 150f), values(high, 200, 1));

        a.findViewById(R.id.txtOneDay).performClick();
        // Only today's two lows remain on the one-day chart.
        assertEquals(asList(80f, 95f), await(() -> values(low, 140, 1), asList(80f, 95f)));
        a.findViewById(R.id.txtThirtyDay).performClick();
        // On thirty days, day(n) lands in column 29 + n, so day(−20) is in 9, day(−1) in 28, and
        // today is in 29.
        assertEquals(asList(9, 28, 29, 29), await(() -> columns(rate, 30), asList(9, 28, 29, 29)));
        assertEquals(asList(90f, 80f, 70f, 105f), values(rate, 150, 1));
    }

    @Test
    public void addingAtATimeThatHasARecordOrWithNoValueWritesNothing() throws Exception {
        XueYaDBUtil.insert(db, day(-1), "08:45", 120, 80, 70);
        XueYaActivity a = start();
        // Adding at an existing date and time is refused even with different values, and the
        // editor stays open.
        EditorActivity e = add(a, day(-1), 8, 45, "130", "", "");
        assertEquals("该时间点的数据已经存在，请在列表中点击该数据进行修改。", answerAlert(DialogInterface.BUTTON_POSITIVE));
        assertFalse(e.isFinishing());
        e = add(a, day(-1), 9, 0, "", "", "");
        assertEquals("至少要输入一项数值", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        // An eleven-digit value is refused as bad data.
        e = add(a, day(-1), 9, 0, "12345678901", "", "");
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        List<String> stored = new ArrayList<>();
        // Reading the table directly confirms that none of the three refused attempts was written.
        for (XueYaItem i : XueYaDBUtil.getInitBeforeRecords(db, day(0), 10)) {
            stored.add(i.getRecordDateTime() + " " + i.getHigh() + " " + i.getLow() + " " + i.getRate());
        }
        assertEquals(asList(day(-1) + " 08:45 120 80 70"), stored);
    }

    @Test
    public void listLoadsTenThenOlderOnesAtTheBottom() throws Exception {
        // 25 records, from day(−5) back to day(−29), one per day.
        for (int i = 5; i < 30; i++) XueYaDBUtil.insert(db, day(-i), "08:00", 120, 80, 70);
        XueYaActivity a = start();
        RecyclerView list = a.findViewById(R.id.xueya_recycler);
        // The first load gives ten records plus the footer item. Each later load at the bottom
        // adds up to ten more: 21, then 26 with all 25 records.
        assertEquals(11, (int) await(() -> list.getAdapter().getItemCount(), 11));
        for (int count : new int[]{21, 26}) {
            // Up to five drags are tried per step before the count is asserted.
            for (int i = 0; i < 5 && list.getAdapter().getItemCount() < count; i++) {
                drag(list, true);
                await(() -> list.getAdapter().getItemCount(), count);
            }
            assertEquals(count, list.getAdapter().getItemCount());
        }
        // Item 24 is the 25th record, the oldest one.
        assertEquals(day(-29), ((ListAdapter) list.getAdapter()).getItem(24).getRecordDate());
    }

    @Test
    public void chartEndDateStepsStayBetween2000AndToday() throws Exception {
        XueYaActivity a = start();
        a.findViewById(R.id.xueya_chart).performClick();
        // Fragment 1 is the chart page, whose end date steps are checked.
        TextView end = a.fragments.get(1).getView().findViewById(R.id.txtEndDate);
        stepEndDateWithinBounds(a, end);
    }

    @Test
    public void aLoadStillRunningGivesWayToTheNewDateOrRangeAndIsDroppedWhenTheScreenCloses() throws Exception {
        XueYaDBUtil.insert(db, day(0), "08:45", 120, 80, 70);
        XueYaDBUtil.insert(db, day(-20), "06:30", 160, 100, 90);
        // Held before the screen starts, so its first load waits in the list too.
        List<Runnable> held = holdTasks();
        ActivityController<XueYaActivity> c = Robolectric.buildActivity(XueYaActivity.class).setup().visible();
        XueYaActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.xueya_recycler);
        a.findViewById(R.id.txtEndDate).performClick();
        pickDate(day(-1));
        a.findViewById(R.id.txtThirtyDay).performClick();
        runHeld(held);
        // The list, now ending at day(−1), leaves out today's reading. The thirty-day high chart
        // shows day(−20) in column 9 and today in column 29.
        assertEquals(asList(day(-20) + " 06:30 160 100 90", END), rows(list));
        assertEquals(asList(9, 29), columns(a.findViewById(R.id.chartGaoYa), 30));

        // No assertion follows. Delivering these held results after destroy must throw nothing.
        held = holdTasks();
        a.findViewById(R.id.txtEndDate).performClick();
        pickDate(day(0));
        a.findViewById(R.id.txtSevenDay).performClick();
        c.pause().stop().destroy();
        runHeld(held);
    }
}
