/*
 * Drives the blood sugar screen through Robolectric: adding, editing and deleting in the editor,
 * the warning colour, the time-type filter tabs, the per-type charts, the pull-down that reaches
 * newer records, and loads that are still running when the user acts. setUp makes AsyncTasks run
 * inline and sets the warning colour and the fasting and one-hour-after-meal limits. Rows are
 * either written straight to the database with stored before open, or entered through the editor
 * with add and then closeEditor. What the list shows is read from its laid-out rows with column
 * and row from RecordUi.
 */
package site.lorbevan.bodydiary.xuetang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.lorbevan.bodydiary.xuetang.RecordUi.*;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueTangDBUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class XueTangTest {
    private static final int RED = Color.rgb(255, 34, 34);
    private XueTangActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Without this, load results would not arrive during idle, and the list would stay
        // unfilled.
        runTasksInline();
        Setting.setWarningTextColor(RED);
        // The fasting range is 3.89–6.19 and the one-hour range is 6.7–12.7. In the first test,
        // 13.2 one hour after a meal is above the range, and fasting 5.5 is within it.
        Setting.setUpperLimKongFu(6.19f);
        Setting.setLowerLimKongFu(3.89f);
        Setting.setUpperLimCanHou1H(12.7f);
        Setting.setLowerLimCanHou1H(6.7f);
    }

    /**
     * idle delivers the first load's result so that rows exist before the list is read.
     */
    private void open() {
        screen = Robolectric.buildActivity(XueTangActivity.class).setup().visible().get();
        idle();
        list = screen.findViewById(R.id.xuetang_recycler);
    }

    /** Rows of (date, time, value, time type) written straight to the table, as earlier saves left them. */
    private static void stored(Object[]... rows) {
        // This opens and closes its own helper. Callers run it before open, so the screen's first
        // load sees these rows.
        DatabaseHelper h = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = h.getWritableDatabase();
        for (Object[] r : rows) {
            // The memo is null. The type codes 1–5 map to fasting, one, two and three hours after
            // a meal, and other, as the chart and tab tests below show.
            XueTangDBUtil.insert(db, (String) r[0], (String) r[1], (Float) r[2], (Integer) r[3], null);
        }
        db.close();
        h.close();
    }

    /**
     * The editor is left open so the caller can check a toast or dialog first; closeEditor then
     * hands back any result and destroys it.
     */
    private ActivityController<EditorActivity> add(String date, String time, String value, int type, String memo)
            throws Exception {
        screen.findViewById(R.id.xuetang_add).performClick();
        ActivityController<EditorActivity> c = startedEditor(screen);
        EditorActivity e = c.get();
        pickDate(e.findViewById(R.id.modify_date), date);
        pickTime(e.findViewById(R.id.modify_time), time);
        ((EditText) e.findViewById(R.id.xuetang)).setText(value);
        ((RadioGroup) e.findViewById(R.id.time_type)).check(type);
        ((EditText) e.findViewById(R.id.memo)).setText(memo);
        e.findViewById(R.id.btnOK).performClick();
        return c;
    }

    /**
     * The dates, types and memos of the shown rows, each read top to bottom, joined by spaces.
     */
    private String shown() {
        return column(list, R.id.txtXueTangRecordDateTime) + " " + column(list, R.id.txtXueTangTimeType)
                + " " + column(list, R.id.txtXueTangMemo);
    }

    @Test
    public void j7AddModifyDeleteReadingsWithTypeAndMemo() throws Exception {
        open();
        // An empty value shows a toast and keeps the editor open. closeEditor still runs to
        // destroy it; since it is not finishing, no result reaches the host.
        ActivityController<EditorActivity> c = add("2024-03-01", "07:00", "", R.id.timeTypeKongFu, "a");
        assertEquals("请输入血糖值", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        closeEditor(screen, c);
        closeEditor(screen, add("2024-03-01", "07:00", "5.5", R.id.timeTypeKongFu, "before breakfast"));
        closeEditor(screen, add("2024-03-01", "09:00", "13.2", R.id.timeTypeCanHou1H, "after"));
        // This has the same date and time as the saved fasting record but a different type. It is
        // still refused, so the check matches on date and time only.
        c = add("2024-03-01", "07:00", "6.0", R.id.timeTypeQiTa, "again");
        assertEquals("该时间点的数据已经存在，请在列表中点击该数据进行修改。", dialogMessage());
        closeEditor(screen, c);
        // The list runs newest first and holds only the two saved readings.
        assertEquals("[2024-03-01 09:00, 2024-03-01 07:00] [餐后1小时, 空腹] [after, before breakfast]", shown());
        TextView high = row(list, R.id.txtXueTangRecordDateTime, "2024-03-01 09:00").findViewById(R.id.txtXueTangValue);
        TextView normal = row(list, R.id.txtXueTangRecordDateTime, "2024-03-01 07:00").findViewById(R.id.txtXueTangValue);
        // Only the reading above its type's upper limit gets the warning colour.
        assertEquals(RED, high.getCurrentTextColor());
        assertTrue(normal.getCurrentTextColor() != RED);

        // Tapping a row opens the editor filled with that record's stored value and type.
        row(list, R.id.txtXueTangRecordDateTime, "2024-03-01 07:00").performClick();
        c = startedEditor(screen);
        EditorActivity e = c.get();
        assertEquals("5.5", ((EditText) e.findViewById(R.id.xuetang)).getText().toString());
        assertEquals(R.id.timeTypeKongFu, ((RadioGroup) e.findViewById(R.id.time_type)).getCheckedRadioButtonId());
        ((RadioGroup) e.findViewById(R.id.time_type)).check(R.id.timeTypeQiTa);
        ((EditText) e.findViewById(R.id.memo)).setText("snack");
        e.findViewById(R.id.btnOK).performClick();
        closeEditor(screen, c);
        // The time and value stay the same; only the type and memo of the 07:00 row change.
        assertEquals("[2024-03-01 09:00, 2024-03-01 07:00] [餐后1小时, 其他] [after, snack]", shown());

        row(list, R.id.txtXueTangRecordDateTime, "2024-03-01 09:00").performClick();
        c = startedEditor(screen);
        // Deleting asks for confirmation, and the positive button confirms it.
        c.get().findViewById(R.id.btnDelete).performClick();
        assertEquals("是否删除该条记录？", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closeEditor(screen, c);
        assertEquals("[2024-03-01 07:00] [其他] [snack]", shown());
    }

    @Test
    public void j8EachReadingLandsOnItsTypeChart() throws Exception {
        // The 2024-02-20 fasting row must not reach the fasting chart that ends on 2024-03-07,
        // even though its type is 1.
        stored(new Object[]{"2024-03-05", "07:00", 5.1f, 1}, new Object[]{"2024-03-05", "09:00", 8.2f, 2},
                new Object[]{"2024-03-06", "10:00", 7.3f, 3}, new Object[]{"2024-03-06", "11:00", 6.4f, 4},
                new Object[]{"2024-03-07", "20:00", 9.5f, 5}, new Object[]{"2024-02-20", "07:00", 4.0f, 1});
        open();
        // The end date is picked on the list page; the chart page must then show the same date.
        pickDate(screen.findViewById(R.id.txtEndDate), "2024-03-07");
        screen.findViewById(R.id.xuetang_chart).performClick();
        idle();
        View charts = page(screen, ChartFragment.class);
        assertEquals("2024-03-07", ((TextView) charts.findViewById(R.id.txtEndDate)).getText().toString());
        // plotted reads the chart's xData and yData by reflection and skips entries whose y is
        // null.
        assertEquals("[2024-03-05 07:00=5.1]", plotted(charts.findViewById(R.id.chartKongFu)).toString());
        assertEquals("[2024-03-05 09:00=8.2]", plotted(charts.findViewById(R.id.chartCanHou1H)).toString());
        assertEquals("[2024-03-06 10:00=7.3]", plotted(charts.findViewById(R.id.chartCanHou2H)).toString());
        assertEquals("[2024-03-06 11:00=6.4]", plotted(charts.findViewById(R.id.chartCanHou3H)).toString());
        assertEquals("[2024-03-07 20:00=9.5]", plotted(charts.findViewById(R.id.chartQiTa)).toString());
    }

    @Test
    public void filterTabsShowOnlyTheirTimeType() throws Exception {
        // Six readings on one day, one per hour, with the last two both of type 5.
        stored(new Object[]{"2024-03-01", "07:00", 5f, 1}, new Object[]{"2024-03-01", "08:00", 8f, 2},
                new Object[]{"2024-03-01", "09:00", 7f, 3}, new Object[]{"2024-03-01", "10:00", 6f, 4},
                new Object[]{"2024-03-01", "11:00", 9f, 5}, new Object[]{"2024-03-01", "12:00", 9f, 5});
        open();
        View qiTa = screen.findViewById(R.id.txtQiTa);
        assertEquals(R.drawable.right_round_textview, shadowOf(qiTa.getBackground()).getCreatedFromResId());
        int[] tabs = {R.id.txtKongFu, R.id.txtCanHou1H, R.id.txtCanHou2H, R.id.txtCanHou3H, R.id.txtQiTa, R.id.txtAll};
        String[] expected = {"[空腹]", "[餐后1小时]", "[餐后2小时]", "[餐后3小时]", "[其他, 其他]",
                "[其他, 其他, 餐后3小时, 餐后2小时, 餐后1小时, 空腹]"};
        for (int i = 0; i < tabs.length; i++) {
            screen.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(expected[i], column(list, R.id.txtXueTangTimeType).toString());
        }
    }

    @Test
    public void pullDownAtTheTopLoadsTheNearestNewerRecord() throws Exception {
        stored(new Object[]{"2024-03-01", "07:00", 5f, 1}, new Object[]{"2024-03-02", "07:00", 5f, 1},
                new Object[]{"2024-03-03", "07:00", 5f, 2}, new Object[]{"2024-03-04", "07:00", 5f, 1},
                new Object[]{"2024-03-05", "07:00", 5f, 1});
        open();
        // With the end date at 03-02, the list holds 03-02 and 03-01.
        pickDate(screen.findViewById(R.id.txtEndDate), "2024-03-02");
        // Dragging down from near the top adds the nearest newer record of any type, here 03-03.
        drag(list, 50, 400);
        assertEquals("[2024-03-03 07:00, 2024-03-02 07:00, 2024-03-01 07:00]",
                column(list, R.id.txtXueTangRecordDateTime).toString());
        // On the fasting tab, the nearest newer fasting record skips 03-03 (type 2) and is 03-04.
        // The end date is picked again after the tab changes.
        screen.findViewById(R.id.txtKongFu).performClick();
        pickDate(screen.findViewById(R.id.txtEndDate), "2024-03-02");
        drag(list, 50, 400);
        assertEquals("[2024-03-04 07:00, 2024-03-02 07:00, 2024-03-01 07:00]",
                column(list, R.id.txtXueTangRecordDateTime).toString());
    }

    @Test
    public void aLoadStillRunningGivesWayToTheTabTappedAndIsDroppedWhenTheScreenCloses() throws Exception {
        stored(new Object[]{"2024-03-01", "07:00", 5f, 1}, new Object[]{"2024-03-01", "09:00", 8f, 2});
        // Holding starts before the screen is built, so its first load is held too.
        List<Runnable> held = holdTasks();
        ActivityController<XueTangActivity> c = Robolectric.buildActivity(XueTangActivity.class).setup().visible();
        screen = c.get();
        list = screen.findViewById(R.id.xuetang_recycler);
        screen.findViewById(R.id.txtKongFu).performClick();
        // Held tasks run in the order they were queued. The list ending with only fasting rows
        // shows that the tab's load wins over the earlier one.
        runHeld(held);
        assertEquals("[空腹]", column(list, R.id.txtXueTangTimeType).toString());

        // No assertion follows. The test passes if delivering these held results after the screen
        // is destroyed throws nothing.
        held = holdTasks();
        screen.findViewById(R.id.txtAll).performClick();
        page(screen, ChartFragment.class).findViewById(R.id.txtThirtyDay).performClick();
        c.pause().stop().destroy();
        runHeld(held);
    }

    @Test
    public void aRowTappedBeforeTheListLaysOutAgainOpensNothing() {
        stored(new Object[]{"2024-03-01", "07:00", 5f, 1});
        open();
        // There is no idle between the tab tap and the row tap, so the row tapped is still the one
        // from before the list laid out again.
        screen.findViewById(R.id.txtKongFu).performClick();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
