/*
 * Starts MainActivity against StubServer, fires drawer menu items and builds the activity each one
 * started. It then checks the about screen's title, app name and version text, and the address
 * each of the two document WebViews loaded.
 */
package site.lorbevan.bodydiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.StubServer;

/** 关于, 隐私声明 and 用户协议 from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndDocumentPagesTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        // Started before MainActivity, whose start posts a usage count to the server.
        StubServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds screen from the intent MainActivity started; the intent's target component is not
     * compared with screen here.
     */
    private <T extends Activity> T open(int item, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aboutNamesTheAppAndItsVersion() {
        AboutActivity about = open(R.id.nav_about, AboutActivity.class);
        assertEquals("关于", about.getTitle().toString());
        ArrayList<View> name = new ArrayList<>();
        // Exactly one view in the about window may show the app name.
        about.getWindow().getDecorView().findViewsWithText(name, "身体日记", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, name.size());
        // Expects versionName 1.0 in the build under test.
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void documentPagesLoadTheirAddresses() {
        YinSiActivity yinsi = open(R.id.nav_yinsi, YinSiActivity.class);
        assertEquals("http://www.app-docs.example/pages/yinsishengming.html",
                shadowOf((WebView) yinsi.findViewById(R.id.webview_yinsi)).getLastLoadedUrl());
        YongHuXieYiActivity xieyi = open(R.id.nav_yonghuxieyi, YongHuXieYiActivity.class);
        assertEquals("http://www.app-docs.example/pages/yonghuxieyi.html",
                shadowOf((WebView) xieyi.findViewById(R.id.webview_yonghuxieyi)).getLastLoadedUrl());
    }
}
