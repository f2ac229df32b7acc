/*
 * Drives the settings screen, reached through MainActivity's navigation drawer under Robolectric,
 * and checks what ends up in the "setting" SharedPreferences and in the Setting getters. setUp
 * starts the stub server and a fresh MainActivity. openSettings then builds SettingActivity from
 * the intent the drawer item started, and page, field and pickColour move the ViewPager, reach its
 * fields and set colours through the picker dialog. The refusal and Cancel tests expect the store
 * to be empty, since nothing valid was saved. The first test calls the rule's restore before
 * building a second MainActivity, so the values read afterwards come from what was stored.
 */
package site.lorbevan.bodydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import site.lorbevan.bodydiary.tizhong.TiZhongActivity;
import stubserver.StubServer;

/** The settings screen from the drawer, its field checks, Cancel, and the restore at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public final KeepSetting keepSetting = new KeepSetting();
    /**
     * Rebuilt in setUp for every test; openSettings reads the intent this activity started.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before MainActivity is built.
        StubServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // Looked up again on each call, so each assertion sees what is stored at that moment.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private Activity openSettings() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Depth-first walk that adds SeekBars in layout order; pickColour depends on that order
     * putting red, green and blue at indices 0, 1 and 2.
     */
    private static void collect(View v, List<SeekBar> bars) {
        if (v instanceof SeekBar) {
            bars.add((SeekBar) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), bars);
            }
        }
    }

    /** Taps the swatch, sets the picker's red, green and blue sliders and presses 确定. */
    private static void pickColour(Activity settings, int swatch, int r, int g, int b) {
        settings.findViewById(swatch).performClick();
        // The latest dialog is the picker that the swatch click just opened.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        // The sliders live inside the dialog's own window, so the search starts from its decor
        // view, not the activity's.
        collect(dlg.getWindow().getDecorView(), bars);
        bars.get(0).setProgress(r);
        bars.get(1).setProgress(g);
        bars.get(2).setProgress(b);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the caller moves on, so the swatch
        // and pending colour are settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes to the page holding the field, as only the shown page and its neighbours are attached. */
    private static void page(Activity a, int page) {
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(Activity a, int page, int id) {
        // Without paging first, a field on a page that is not attached would not be found by the
        // activity's findViewById.
        page(a, page);
        return a.findViewById(id);
    }

    @Test
    public void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        Activity settings = openSettings();
        ViewPager pager = settings.findViewById(R.id.viewPager);
        // Both the count and the order of the five tabs are checked.
        String[] titles = {"身高/体重", "血压", "血糖", "血脂", "警告颜色"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // 170 is the height shown before anything is saved.
        assertEquals("170", ((TextView) settings.findViewById(R.id.etHeight)).getText().toString());

        // Three fields on pages 0, 1 and 2, so each call has to page before typing.
        field(settings, 0, R.id.etHeight).setText("182");
        field(settings, 1, R.id.etUpperGaoYa).setText("150");
        field(settings, 2, R.id.etUpperKongFu).setText("7.5");
        // The two colour swatches sit on the last page.
        page(settings, 4);
        // Progress 0, 0, 255 is expected back as opaque blue, 0xFF0000FF, at the assertions below.
        pickColour(settings, R.id.imgWarningText, 0, 0, 255);
        pickColour(settings, R.id.imgWarningArea, 0, 255, 0);
        settings.findViewById(R.id.btnOK).performClick();

        assertTrue(settings.isFinishing());
        SharedPreferences sp = prefs();
        assertEquals(182, sp.getInt("height", 0));
        assertEquals(150, sp.getInt("upper_gaoya", 0));
        assertEquals(7.5f, sp.getFloat("upper_kongfu", 0f), 0f);
        assertEquals(0xFF0000FF, sp.getInt("warning_text_color", 0));
        assertEquals(0xFF00FF00, sp.getInt("warning_area_color", 0));
        // max_kongfu was never edited, yet OK stores it as 12.0, so every field is written, not
        // only the changed ones.
        assertEquals(12.0f, sp.getFloat("max_kongfu", 0f), 0f);

        // A new process starts from Setting's initial values; MainActivity loads the saved ones.
        keepSetting.restore();
        // A second MainActivity, built after restore, is what loads the stored values into
        // Setting.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(182, Setting.getHeight());
        assertEquals(150, Setting.getUpperLimGaoYa());
        assertEquals(7.5f, Setting.getUpperLimKongFu(), 0f);
        assertEquals(0xFF0000FF, Setting.getWarningTextColor());
        assertEquals(0xFF00FF00, Setting.getWarningAreaColor());

        // Tile 0 opens the weight screen, whose height label shows that the loaded 182 reaches
        // another screen.
        RecyclerView tiles = next.findViewById(R.id.main_menu);
        tiles.getChildAt(0).findViewById(R.id.main_menu_item).performClick();
        Activity weight = Robolectric.buildActivity(TiZhongActivity.class,
                shadowOf(next).getNextStartedActivity()).setup().get();
        assertEquals("身高：182（cm）", ((TextView) weight.findViewById(R.id.txtShenGao)).getText().toString());
    }

    @Test
    public void emptyAndNonNumericFieldsAreRefusedOnTheField() {
        Activity settings = openSettings();
        // int fields (parseInt) and float fields (parseFloat), first and last in the check order
        Object[][] cases = {
                {0, R.id.etHeight, "", "请输入"},
                {1, R.id.etMaxGaoYa, "1.5", "数据错误"},
                {2, R.id.etUpperKongFu, "abc", "数据错误"},
                {3, R.id.etLowerDiMiDu, "", "请输入"},
        };
        // Each case puts one bad value in one field and presses OK. It expects the field's error
        // text, no finish and nothing stored, then restores the text and clears the error so the
        // next case meets only its own bad field.
        for (Object[] c : cases) {
            EditText field = field(settings, (Integer) c[0], (Integer) c[1]);
            String before = field.getText().toString();
            field.setText((String) c[2]);
            settings.findViewById(R.id.btnOK).performClick();
            // getError returns a CharSequence, so it is turned into a String for the comparison.
            assertEquals(c[3], String.valueOf(field.getError()));
            assertFalse(settings.isFinishing());
            assertTrue(prefs().getAll().isEmpty());
            field.setText(before);
            field.setError(null);
        }
        // With every field back to its starting text, OK succeeds and stores the default height
        // 170.
        settings.findViewById(R.id.btnOK).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(170, prefs().getInt("height", 0));
    }

    @Test
    public void cancelKeepsTheStoredValues() {
        Activity settings = openSettings();
        field(settings, 0, R.id.etHeight).setText("150");
        field(settings, 1, R.id.etUpperGaoYa).setText("120");
        page(settings, 4);
        pickColour(settings, R.id.imgWarningText, 0, 0, 255);
        // Cancel finishes after a height, a blood-pressure limit and a colour were all changed.
        settings.findViewById(R.id.btnCancel).performClick();

        assertTrue(settings.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
        // Setting keeps its initial values, 170, 141 and 0xFFFF2222, so Cancel leaves both the
        // store and the in-memory settings untouched.
        assertEquals(170, Setting.getHeight());
        assertEquals(141, Setting.getUpperLimGaoYa());
        assertEquals(0xFFFF2222, Setting.getWarningTextColor());
    }
}
