/*
 * Robolectric tests drive XueZhiActivity end to end. Records are either written straight to the
 * database through XueZhiDBUtil or entered through EditorActivity. The list and chart pages are
 * then read back as strings and compared. setUp calls runTasksInline before each test. Most tests
 * then call open, which fills the shared screen and list fields that the helpers below read. The
 * last test switches to holdTasks, so loads started by two quick changes only finish after both
 * changes have been made.
 */
package site.lorbevan.bodydiary.xuezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static site.lorbevan.bodydiary.xuetang.RecordUi.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class XueZhiTest {
    /**
     * The order here matches the order of the values passed to add and the column order in
     * shown(). add reads exactly four entries, so passing fewer values throws.
     */
    private static final int[] FIELDS = {R.id.xuezhi_danguchun, R.id.xuezhi_ganyousanzhi, R.id.xuezhi_gaomidu,
            R.id.xuezhi_dimidu};
    private XueZhiActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        runTasksInline();
    }

    private void open() {
        // The RecyclerView is looked up only after idle(), so that work posted while the activity
        // came up has been processed.
        screen = Robolectric.buildActivity(XueZhiActivity.class).setup().visible().get();
        idle();
        list = screen.findViewById(R.id.xuezhi_recycler);
    }

    /**
     * Rows bypass the editor, and each one gets the same values 4.5, 1.2, 1.3 and 2.5. That is why
     * every point on the first chart is expected as "=4.5".
     */
    private static void stored(String... dates) {
        DatabaseHelper h = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = h.getWritableDatabase();
        for (String d : dates) {
            XueZhiDBUtil.insert(db, d, 4.5f, 1.2f, 1.3f, 2.5f);
        }
        db.close();
        h.close();
    }

    /**
     * The controller is returned while the editor is still open, so the caller can check a toast
     * or dialog first and then call closeEditor. An empty string leaves that field blank.
     */
    private ActivityController<EditorActivity> add(String date, String... values) throws Exception {
        screen.findViewById(R.id.xuezhi_add).performClick();
        ActivityController<EditorActivity> c = startedEditor(screen);
        pickDate(c.get().findViewById(R.id.modify_date), date);
        for (int i = 0; i < 4; i++) {
            ((EditText) c.get().findViewById(FIELDS[i])).setText(values[i]);
        }
        c.get().findViewById(R.id.btnOK).performClick();
        return c;
    }

    /**
     * Each column prints as a list, so two rows give, for example, "[2024-03-10, 2024-01-15] [4.5,
     * 5.0] ...", with dates in list order; in these tests that is newest first.
     */
    private String shown() {
        return column(list, R.id.txtXueZhiRecordDate) + " " + column(list, R.id.txtXueZhiDanGuChun) + " "
                + column(list, R.id.txtXueZhiGanYouSanZhi) + " " + column(list, R.id.txtXueZhiGaoMiDu) + " "
                + column(list, R.id.txtXueZhiDiMiDu);
    }

    private View charts() {
        return page(screen, ChartFragment.class);
    }

    /**
     * The rows are picked by index: the year is year minus 2000 (2024 gives 24) and the month is
     * month minus 1 ("05" gives 4). This relies on the year spinner starting at 2000 with one
     * entry per year.
     */
    private void pickMonth(String year, String month) {
        charts().findViewById(R.id.txtEndMonth).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner y = d.findViewById(R.id.spinner_year), m = d.findViewById(R.id.spinner_month);
        y.setSelection(Integer.parseInt(year) - 2000);
        m.setSelection(Integer.parseInt(month) - 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void j9AddModifyDeleteOneRecordADay() throws Exception {
        open();
        // With all four fields empty, the save is refused with a toast and the editor stays open,
        // so it is closed by hand.
        ActivityController<EditorActivity> c = add("2024-03-10", "", "", "", "");
        assertEquals("至少要输入一项数值", ShadowToast.getTextOfLatestToast());
        closeEditor(screen, c);
        // Only two of the four values are given; the missing ones appear as "-" in the list.
        closeEditor(screen, add("2024-03-10", "4.5", "", "0.8", ""));
        closeEditor(screen, add("2024-01-15", "5.0", "1.2", "1.3", "2.5"));
        assertEquals("[2024-03-10, 2024-01-15] [4.5, 5.0] [-, 1.2] [0.8, 1.3] [-, 2.5]", shown());

        // Clicking a row opens the editor prefilled. Only the second field is changed, so the
        // other three must keep 4.5, 0.8 and blank.
        row(list, R.id.txtXueZhiRecordDate, "2024-03-10").performClick();
        c = startedEditor(screen);
        assertEquals("4.5", ((EditText) c.get().findViewById(R.id.xuezhi_danguchun)).getText().toString());
        ((EditText) c.get().findViewById(R.id.xuezhi_ganyousanzhi)).setText("1.5");
        c.get().findViewById(R.id.btnOK).performClick();
        closeEditor(screen, c);
        assertEquals("[2024-03-10, 2024-01-15] [4.5, 5.0] [1.5, 1.2] [0.8, 1.3] [-, 2.5]", shown());

        row(list, R.id.txtXueZhiRecordDate, "2024-01-15").performClick();
        c = startedEditor(screen);
        // Deleting asks for confirmation in an androidx AlertDialog, unlike the month picker's
        // android.app one; the positive button confirms the delete.
        c.get().findViewById(R.id.btnDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        closeEditor(screen, c);
        assertEquals("[2024-03-10] [4.5] [1.5] [0.8] [-]", shown());
    }

    @Test
    public void aSecondRecordOnTheSameDateIsRefused() throws Exception {
        // The stored row takes the date first, so the editor's save runs into the same-date check.
        stored("2024-03-10");
        open();
        ActivityController<EditorActivity> c = add("2024-03-10", "6.0", "2.0", "1.0", "3.0");
        assertEquals("该时间点的数据已经存在，请在列表中点击该数据进行修改。", dialogMessage());
        // After the refusal the editor stays open. The list keeps the stored 4.5/1.2/1.3/2.5
        // rather than the new 6.0/2.0/1.0/3.0.
        assertFalse(c.get().isFinishing());
        closeEditor(screen, c);
        assertEquals("[2024-03-10] [4.5] [1.2] [1.3] [2.5]", shown());
    }

    @Test
    public void j10ChartsEndAtThePickedMonth() throws Exception {
        stored("2024-03-10");
        open();
        screen.findViewById(R.id.xuezhi_chart).performClick();
        idle();
        // With 2024-05 as the end month, the one March record falls inside the default range on
        // all four charts, one value per field.
        pickMonth("2024", "05");
        assertEquals("2024-05", ((TextView) charts().findViewById(R.id.txtEndMonth)).getText().toString());
        assertEquals("[2024-03-10=4.5]", plotted(charts().findViewById(R.id.chartDanGuChun)).toString());
        assertEquals("[2024-03-10=1.2]", plotted(charts().findViewById(R.id.chartGanYouSanZhi)).toString());
        assertEquals("[2024-03-10=1.3]", plotted(charts().findViewById(R.id.chartGaoMiDu)).toString());
        assertEquals("[2024-03-10=2.5]", plotted(charts().findViewById(R.id.chartDiMiDu)).toString());
        // Stepping back six months turns 2024-05 into 2023-11. March 2024 then lies after the end
        // month, so nothing is plotted.
        charts().findViewById(R.id.txtBeforeSixMonth).performClick();
        idle();
        assertEquals("2023-11", ((TextView) charts().findViewById(R.id.txtEndMonth)).getText().toString());
        assertEquals("[]", plotted(charts().findViewById(R.id.chartDanGuChun)).toString());
    }

    @Test
    public void chartsCoverWholeMonthsEndingAtTheEndMonth() throws Exception {
        // The dates sit on month edges, including 2024-02-29, so an off-by-one error at either
        // bound of a range would change the plotted set.
        stored("2023-06-30", "2023-07-01", "2023-12-31", "2024-01-01", "2024-02-29", "2024-03-01",
                "2024-05-31", "2024-06-01", "2024-06-30", "2024-07-01");
        open();
        screen.findViewById(R.id.xuezhi_chart).performClick();
        idle();
        View chart = charts().findViewById(R.id.chartDanGuChun);
        pickMonth("2024", "06");
        // The default range ending 2024-06 is six whole months, January to June 2024. 2023-12-31
        // falls just before it and 2024-07-01 just after.
        assertEquals("[2024-01-01=4.5, 2024-02-29=4.5, 2024-03-01=4.5, 2024-05-31=4.5, 2024-06-01=4.5, "
                + "2024-06-30=4.5]", plotted(chart).toString());
        charts().findViewById(R.id.txtOneYear).performClick();
        idle();
        // One year ending 2024-06 starts at 2023-07-01, so 2023-06-30 stays out.
        assertEquals("[2023-07-01=4.5, 2023-12-31=4.5, 2024-01-01=4.5, 2024-02-29=4.5, 2024-03-01=4.5, "
                + "2024-05-31=4.5, 2024-06-01=4.5, 2024-06-30=4.5]", plotted(chart).toString());
        charts().findViewById(R.id.txtOneMonth).performClick();
        idle();
        // One month keeps only June's first and last day.
        assertEquals("[2024-06-01=4.5, 2024-06-30=4.5]", plotted(chart).toString());
        pickMonth("2024", "02");
        // Changing the end month keeps the one-month range, and February 2024 holds only the 29th.
        assertEquals("[2024-02-29=4.5]", plotted(chart).toString());
    }

    @Test
    public void aLoadStillRunningGivesWayToTheNewDateOrMonthAndIsDroppedWhenTheScreenCloses() throws Exception {
        stored("2024-01-15", "2024-03-10");
        // From here tasks are queued rather than run, so the date pick and the month pick both
        // happen before any load completes.
        List<Runnable> held = holdTasks();
        ActivityController<XueZhiActivity> c = Robolectric.buildActivity(XueZhiActivity.class).setup().visible();
        screen = c.get();
        list = screen.findViewById(R.id.xuezhi_recycler);
        pickDate(screen.findViewById(R.id.txtEndDate), "2024-02-01");
        pickMonth("2024", "03");
        // Once the held tasks run, the list reflects end date 2024-02-01 (only 2024-01-15) and the
        // chart reflects month 2024-03, including 2024-03-10.
        runHeld(held);
        assertEquals("[2024-01-15]", column(list, R.id.txtXueZhiRecordDate).toString());
        assertEquals("[2024-01-15=4.5, 2024-03-10=4.5]", plotted(charts().findViewById(R.id.chartDanGuChun)).toString());

        held = holdTasks();
        pickDate(screen.findViewById(R.id.txtEndDate), "2024-03-31");
        charts().findViewById(R.id.txtOneYear).performClick();
        // The screen is destroyed while loads are still held. With no assertion after it, the test
        // passes as long as running them afterwards throws nothing.
        c.pause().stop().destroy();
        runHeld(held);
    }
}
