/*
 * Launches MainActivity from the package's launch intent against StubServer and checks the main
 * screen. It checks that the four tiles open the four record screens, that each drawer item opens
 * its screen, that saved setting preferences reach Setting at start, and that the back key asks
 * before finishing.
 */
package site.lorbevan.bodydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import site.lorbevan.bodydiary.tizhong.TiZhongActivity;
import site.lorbevan.bodydiary.xuetang.XueTangActivity;
import site.lorbevan.bodydiary.xueya.XueYaActivity;
import site.lorbevan.bodydiary.xuezhi.XueZhiActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Setting is static, so without this rule the values loaded by savedSettingsAreLoadedAtStart
     * would carry into later tests.
     */
    @Rule
    public final KeepSetting keepSetting = new KeepSetting();

    @Before
    public void startServer() throws Exception {
        // MainActivity posts a usage count to the server when it starts.
        StubServer.start();
    }

    private MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry is MainActivity before building it from that
        // intent.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window so the RecyclerView lays out its tiles.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        // Lets work posted during start-up finish before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tilesOpenTheFourRecordScreens() {
        MainActivity activity = launch();
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        String[] names = {"体重", "血压", "血糖", "血脂"};
        Class<?>[] screens = {TiZhongActivity.class, XueYaActivity.class, XueTangActivity.class, XueZhiActivity.class};
        // Exactly four laid-out children; getChildAt(i) below relies on them being in tile order.
        assertEquals(4, menu.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) menu.getChildAt(i).findViewById(R.id.main_menu_title)).getText().toString());
            // The click goes to main_menu_item inside the tile, not to the tile's root view.
            menu.getChildAt(i).findViewById(R.id.main_menu_item).performClick();
            // getNextStartedActivity consumes each intent, so every pass sees only the start
            // caused by its own tile.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_about, R.id.nav_setting, R.id.nav_sync, R.id.nav_yinsi, R.id.nav_yonghuxieyi};
        // no stored session: 同步 goes to the login screen
        Class<?>[] screens = {AboutActivity.class, SettingActivity.class, LoginActivity.class,
                YinSiActivity.class, YongHuXieYiActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void savedSettingsAreLoadedAtStart() {
        // Written to the setting preferences before launch; the Setting getters below must return
        // these values after start.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putInt("max_gaoya", 190).putInt("height", 182).putFloat("upper_kongfu", 6.5f)
                .putFloat("lower_dimidu", 1.5f).putInt("warning_text_color", 0xFF0000FF).commit();
        launch();
        assertEquals(190, Setting.getMaxGaoYa());
        assertEquals(182, Setting.getHeight());
        // Delta 0: the float must come back exactly as stored.
        assertEquals(6.5f, Setting.getUpperLimKongFu(), 0f);
        assertEquals(1.5f, Setting.getLowerLimDiMiDu(), 0f);
        assertEquals(0xFF0000FF, Setting.getWarningTextColor());
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        MainActivity activity = launch();
        // The back key is delivered through onKeyUp, and that alone must bring up the exit dialog.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要退出程序？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming finishes the activity once the looper has run the handler.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
