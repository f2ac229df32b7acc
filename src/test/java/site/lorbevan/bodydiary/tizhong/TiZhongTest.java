/*
 * Exercises the weight screens against the real DatabaseHelper database: rows are seeded with
 * TiZhongDBUtil and then read through the list page, the editor and the chart page. Each test
 * first fixes the height and the two chart maxima in Setting, so BMI values and dot positions can
 * be worked out in advance. The Screens helpers wait for the background loads, read the shown rows
 * and turn drawn dots back into day columns and values. Editors are reached through the intent the
 * screen started with request code 1, and their result is handed back with back, after which the
 * screen reloads.
 */
package site.lorbevan.bodydiary.tizhong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.SettingActivity;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;

/** The weight list, the weight editor, the weight charts, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TiZhongTest {
    /**
     * END is the footer shown once no older records remain; EMPTY is the only row when there are
     * none.
     */
    private static final String END = "没有更多记录了", EMPTY = "没有记录";
    private SQLiteDatabase db;

    @Before
    public void open() {
        // With a height of 170, BMI is kg / 1.7² = kg / 2.89; for example 66 / 2.89 = 22.84, shown
        // as 22.8.
        Setting.setHeight(170);
        // 100 and 35 are the axis tops that the values calls below are given.
        Setting.setMaxTiZhong(100);
        Setting.setMaxBMI(35);
        // Opened on the same application context the activity uses, so rows inserted here are the
        // ones the screens read; it is closed after every test.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void close() {
        db.close();
    }

    private TiZhongActivity start() {
        // visible() gives the views a real size, which the chart dot helpers and the drag steps
        // need.
        return Robolectric.buildActivity(TiZhongActivity.class).setup().visible().get();
    }

    /** + on the list page, the date and time picked, the weight typed, 保存 pressed. */
    private static EditorActivity add(TiZhongActivity a, String date, int hour, int minute, String weight) {
        // The date is picked first, then the time, then the weight, then 保存 is pressed; the editor
        // is returned so the caller can check whether it finished or hand its result back.
        a.findViewById(R.id.xueya_add).performClick();
        EditorActivity e = editor(a, EditorActivity.class);
        e.findViewById(R.id.modify_date).performClick();
        pickDate(date);
        e.findViewById(R.id.modify_time).performClick();
        pickTime(hour, minute);
        ((EditText) e.findViewById(R.id.tizhong)).setText(weight);
        e.findViewById(R.id.btnOK).performClick();
        return e;
    }

    private static TextView chartEndDate(TiZhongActivity a) {
        // The chart page is fragment 1, and its own end-date view is searched for here, because
        // findViewById on the activity finds the list page's one.
        return a.fragments.get(1).getView().findViewById(R.id.txtEndDate);
    }

    private List<String> stored() {
        List<String> out = new ArrayList<>();
        // "9999" and 100 are chosen to take in every row these tests store.
        for (TiZhongItem i : TiZhongDBUtil.getInitBeforeRecords(db, "9999", 100)) {
            out.add(i.getRecordDateTime() + " " + i.getTiZhong());
        }
        return out;
    }

    @Test
    public void listShowsRecordsNewestFirstWithBmiUpToThePickedEndDate() throws Exception {
        TiZhongDBUtil.insert(db, day(-2), "07:00", 64.2f);
        TiZhongDBUtil.insert(db, day(-1), "08:45", 65.5f);
        TiZhongDBUtil.insert(db, day(-1), "20:10", 66f);
        TiZhongActivity a = start();
        RecyclerView list = a.findViewById(R.id.tizhong_recycler);
        // Newest first, with BMI worked out from the fixed height: 65.5 gives 22.7 and 64.2 gives
        // 22.2.
        List<String> all = asList(day(-1) + " 20:10 66.0 22.8", day(-1) + " 08:45 65.5 22.7",
                day(-2) + " 07:00 64.2 22.2", END);
        assertEquals(all, await(() -> rows(list), all));
        assertEquals("身高：170（cm）", ((TextView) a.findViewById(R.id.txtShenGao)).getText().toString());

        TextView endDate = a.findViewById(R.id.txtEndDate);
        assertEquals(day(0), endDate.getText().toString());
        endDate.performClick();
        // Moving the list's end date back to day(-2) drops the later rows from the list.
        pickDate(day(-2));
        List<String> older = asList(day(-2) + " 07:00 64.2 22.2", END);
        assertEquals(older, await(() -> rows(list), older));

        // The modify button opens the settings screen and closes this one.
        a.findViewById(R.id.btnModify).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editorAddsModifiesAndDeletesAndBothPagesReload() throws Exception {
        TiZhongActivity a = start();
        RecyclerView list = a.findViewById(R.id.tizhong_recycler);
        View chart = a.findViewById(R.id.chartTiZhong);
        assertEquals(asList(EMPTY), await(() -> rows(list), asList(EMPTY)));

        EditorActivity e = add(a, day(-1), 8, 45, "65.5");
        back(a, e);
        List<String> added = asList(day(-1) + " 08:45 65.5 22.7", END);
        assertEquals(added, await(() -> rows(list), added));
        // The chart page has reloaded too, showing a single dot at 65.5.
        assertEquals(asList(65.5f), await(() -> values(chart, 100, 10), asList(65.5f)));

        list.getChildAt(0).performClick();
        e = editor(a, EditorActivity.class);
        assertEquals("65.5", ((EditText) e.findViewById(R.id.tizhong)).getText().toString());
        // The date cannot be changed while an existing record is being edited.
        assertFalse(e.findViewById(R.id.modify_date).isEnabled());
        ((EditText) e.findViewById(R.id.tizhong)).setText("67.3");
        e.findViewById(R.id.btnOK).performClick();
        back(a, e);
        // 67.3 / 2.89 = 23.29, shown as 23.3.
        List<String> modified = asList(day(-1) + " 08:45 67.3 23.3", END);
        assertEquals(modified, await(() -> rows(list), modified));

        list.getChildAt(0).performClick();
        e = editor(a, EditorActivity.class);
        e.findViewById(R.id.btnDelete).performClick();
        assertEquals("是否删除该条记录？", answerAlert(DialogInterface.BUTTON_POSITIVE));
        back(a, e);
        assertEquals(asList(EMPTY), await(() -> rows(list), asList(EMPTY)));
        // The delete reached the database as well as the list.
        assertEquals(asList(), stored());
    }

    @Test
    public void chartsPlotWeightAndBmiOverOneSevenAndThirtyDaysEndingAtTheEndDate() throws Exception {
        TiZhongDBUtil.insert(db, day(0), "08:45", 70f);
        TiZhongDBUtil.insert(db, day(0), "18:15", 72f);
        TiZhongDBUtil.insert(db, day(-1), "20:00", 65f);
        TiZhongDBUtil.insert(db, day(-3), "12:00", 60f);
        TiZhongDBUtil.insert(db, day(-20), "06:30", 85f);
        TiZhongActivity a = start();
        a.findViewById(R.id.txtEndDate).performClick();
        // An end date picked on the list page carries over to the chart page, as the next
        // assertion checks.
        pickDate(day(-1));
        a.findViewById(R.id.tizhong_chart).performClick();
        assertEquals(day(-1), chartEndDate(a).getText().toString());
        View weight = a.findViewById(R.id.chartTiZhong), bmi = a.findViewById(R.id.chartBMI);
        // Seven days ending day(-1) span day(-7) to day(-1), so day(-3) lands in column 4 and
        // day(-1) in column 6; day(0) and day(-20) fall outside.
        assertEquals(asList(4, 6), await(() -> columns(weight, 7), asList(4, 6)));

        a.findViewById(R.id.txtAfterOneDay).performClick();
        // The window is now day(-6) to today: day(-3) lands in column 3, day(-1) in column 5, and
        // both of today's readings in column 6.
        assertEquals(asList(3, 5, 6, 6), await(() -> columns(weight, 7), asList(3, 5, 6, 6)));
        assertEquals(asList(60f, 65f, 70f, 72f), values(weight, 100, 10));
        // 60, 65, 70 and 72 divided by 2.89 give 20.76, 22.49, 24.22 and 24.91, which round to the
        // listed values.
        assertEquals(asList(20.8f, 22.5f, 24.2f, 24.9f), values(bmi, 35, 10));

        a.findViewById(R.id.txtOneDay).performClick();
        assertEquals(asList(70f, 72f), await(() -> values(weight, 100, 10), asList(70f, 72f)));
        a.findViewById(R.id.txtThirtyDay).performClick();
        // Thirty days ending today start at day(-29), so day(-20) lands in column 9, and its 85 kg
        // gives a BMI of 29.4.
        assertEquals(asList(9, 26, 28, 29, 29), await(() -> columns(weight, 30), asList(9, 26, 28, 29, 29)));
        assertEquals(asList(29.4f, 20.8f, 22.5f, 24.2f, 24.9f), values(bmi, 35, 10));
    }

    @Test
    public void addingAtATimeThatHasARecordOrWithoutWeightWritesNothing() throws Exception {
        TiZhongDBUtil.insert(db, day(-1), "08:45", 65.5f);
        TiZhongActivity a = start();
        EditorActivity e = add(a, day(-1), 8, 45, "70");
        // A second record at the same date and time is refused with an alert, and the editor stays
        // open.
        assertEquals("该时间点的数据已经存在，请在列表中点击该数据进行修改。", answerAlert(DialogInterface.BUTTON_POSITIVE));
        assertFalse(e.isFinishing());

        e.findViewById(R.id.modify_time).performClick();
        // The time is moved off the existing one, so only the missing weight is left to be
        // refused.
        pickTime(9, 0);
        ((EditText) e.findViewById(R.id.tizhong)).setText("");
        e.findViewById(R.id.btnOK).performClick();
        assertEquals("请输入体重", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        // Neither attempt wrote anything.
        assertEquals(asList(day(-1) + " 08:45 65.5"), stored());
    }

    @Test
    public void listLoadsTenThenOlderOnesAtTheBottomAndOneNewerAtTheTop() throws Exception {
        // Twenty-five rows, one a day, from day(-5) back to day(-29).
        for (int i = 5; i < 30; i++) TiZhongDBUtil.insert(db, day(-i), "08:00", 60f);
        TiZhongActivity a = start();
        RecyclerView list = a.findViewById(R.id.tizhong_recycler);
        // The first load gives ten rows plus the loading footer.
        assertEquals(11, (int) await(() -> list.getAdapter().getItemCount(), 11));
        assertEquals("正在加载…", rows(list).get(rows(list).size() - 1));
        // Each upward drag should bring ten more, then the last five, with the footer counted: 21,
        // then 26. Each step allows up to five drags.
        int[] expected = {21, 26};
        for (int count : expected) {
            for (int i = 0; i < 5 && list.getAdapter().getItemCount() < count; i++) {
                drag(list, true);
                await(() -> list.getAdapter().getItemCount(), count);
            }
            assertEquals(count, list.getAdapter().getItemCount());
        }
        // Item 24 is the oldest record.
        assertEquals(day(-29), ((ListAdapter) list.getAdapter()).getItem(24).getRecordDate());
        drag(list, true);
        // A further drag finds nothing older, so the footer changes to END and the count stays at
        // 26.
        assertEquals(END, await(() -> rows(list).get(rows(list).size() - 1), END));
        assertEquals(26, list.getAdapter().getItemCount());

        a.findViewById(R.id.txtEndDate).performClick();
        pickDate(day(-10));
        // The list now starts at the picked end date.
        assertEquals(day(-10) + " 08:00 60.0 20.8", await(() -> rows(list).get(0), day(-10) + " 08:00 60.0 20.8"));
        drag(list, false);
        assertEquals(day(-9) + " 08:00 60.0 20.8", await(() -> rows(list).get(0), day(-9) + " 08:00 60.0 20.8"));
        // Twelve items: ten loaded from day(-10), the one newer row pulled in by the downward
        // drag, and the footer.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void chartEndDateStepsStayBetween2000AndToday() throws Exception {
        TiZhongActivity a = start();
        a.findViewById(R.id.tizhong_chart).performClick();
        TextView end = chartEndDate(a);
        stepEndDateWithinBounds(a, end);
    }

    /**
     * The loads are held back while the screen is created and destroyed, then run afterwards; the
     * test passes when finishing them after the screen is gone throws nothing.
     */
    @Test
    public void loadsStillRunningWhenTheScreenClosesAreDropped() throws Exception {
        TiZhongDBUtil.insert(db, day(-1), "07:00", 64.2f);
        List<Runnable> held = holdTasks();
        Robolectric.buildActivity(TiZhongActivity.class).setup().visible().pause().stop().destroy();
        runHeld(held);
    }
}
