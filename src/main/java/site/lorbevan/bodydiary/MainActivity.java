/*
 * Runs the home screen. onCreate fires a background counter call and sets up a toolbar whose home
 * button opens a navigation drawer. It also fills a two-column grid of four menu cards and copies
 * saved limit and colour settings from the "setting" preferences into Setting. The drawer's sync
 * item reads the stored session id: if one is present, GetLoginStatusTask checks it with the
 * server and opens SyncActivity or LoginActivity; otherwise LoginActivity opens directly. The
 * PREF_ constants name the preference file and keys that LoginActivity also reads. onDestroy
 * blanks the stored session and user ids.
 */
package site.lorbevan.bodydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import site.lorbevan.bodydiary.net.NetUtil;
import site.lorbevan.bodydiary.sync.SyncActivity;

public class MainActivity extends AppCompatActivity {

    private ArrayList<MainMenuItem> mainMenu;
    private DrawerLayout mDrawerLayout;
    NavigationView navView;
    /**
     * Set while a status check runs; onPostExecute and onCancelled both clear it.
     */
    private GetLoginStatusTask getLoginStatusTask = null;

    /**
     * Shared preference file and key names; LoginActivity reads PREF_LAST_EMAIL from this same
     * file.
     */
    public static final String PREF_DATA = "data";
    public static final String PREF_LAST_EMAIL = "last_email";
    public static final String PREF_DATA_USERID = "userid";
    public static final String PREF_DATA_SESSIONID = "sessionid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The counter call runs on a plain thread so the network work stays off the UI thread;
        // nothing uses its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUtil.addCounter(MainActivity.this, "B");
            }
        }).start();

        Toolbar toolbar = findViewById(R.id.app_title);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The home button shows the menu icon instead of an up arrow; onOptionsItemSelected
            // turns its press into opening the drawer.
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu);
        }

        initMainMenu();
        RecyclerView recyclerView = findViewById(R.id.main_menu);
        // Two columns, so the four items from initMainMenu lay out as two rows of two.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        MainMenuAdapter adapter = new MainMenuAdapter(mainMenu);
        recyclerView.setAdapter(adapter);

        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_about:
                        startActivity(new Intent(MainActivity.this, AboutActivity.class));
                        break;
                    case R.id.nav_setting:
                        startActivity(new Intent(MainActivity.this, SettingActivity.class));
                        break;
                    case R.id.nav_sync:
                        SharedPreferences data = getSharedPreferences(PREF_DATA, MODE_PRIVATE);
                        // "" is the default when no session was ever stored, and onDestroy also
                        // writes "" there. Either way the user is sent straight to LoginActivity
                        // without a network call.
                        String sessionId = data.getString(PREF_DATA_SESSIONID, "");
                        if(!"".equals(sessionId)) {
                            // GetLoginStatusTask dismisses this dialog in both of its callbacks.
                            ProgressDialogUtil.showProgressDialog(MainActivity.this);
                            getLoginStatusTask = new GetLoginStatusTask();
                            getLoginStatusTask.execute();
                        } else {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        }
                        break;
                    case R.id.nav_yinsi:
                        startActivity(new Intent(MainActivity.this, YinSiActivity.class));
                        break;
                    case R.id.nav_yonghuxieyi:
                        startActivity(new Intent(MainActivity.this, YongHuXieYiActivity.class));
                        break;
                }
                // The drawer closes for every selection, including ids not listed above. Returning
                // true marks the item as handled.
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        // This reads a separate "setting" preference file, not PREF_DATA.
        SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
        // max_gaoya acts as a marker. Its default of -1 means the settings were never saved, and
        // only a value above 0 triggers loading; otherwise none of the Setting setters below is
        // called.
        int maxGaoYa = sp.getInt("max_gaoya", -1);
        if(maxGaoYa > 0) {
            // Each second argument applies only when its key is missing. For example, with no
            // "height" entry the height becomes 170.
            Setting.setHeight(sp.getInt("height", 170));
            Setting.setMaxTiZhong(sp.getFloat("max_tizhong", 100.0f));
            Setting.setUpperLimTiZhong(sp.getFloat("upper_tizhong", 80.0f));
            Setting.setLowerLimTiZhong(sp.getFloat("lower_tizhong", 50.0f));

            Setting.setMaxBMI(sp.getFloat("max_bmi", 35.0f));
            Setting.setUpperLimBMI(sp.getFloat("upper_bmi", 24.0f));
            Setting.setLowerLimBMI(sp.getFloat("lower_bmi", 18.5f));

            Setting.setMaxGaoYa(maxGaoYa);
            Setting.setUpperLimGaoYa(sp.getInt("upper_gaoya", 0));
            Setting.setLowerLimGaoYa(sp.getInt("lower_gaoya", 0));
            Setting.setMaxDiYa(sp.getInt("max_diya", 0));
            Setting.setUpperLimDiYa(sp.getInt("upper_diya", 0));
            Setting.setLowerLimDiYa(sp.getInt("lower_diya", 0));
            Setting.setMaxXinLv(sp.getInt("max_xinlv", 0));
            Setting.setUpperLimXinLv(sp.getInt("upper_xinlv", 0));
            Setting.setLowerLimXinLv(sp.getInt("lower_xinlv", 0));

            Setting.setMaxKongFu(sp.getFloat("max_kongfu", 0.0f));
            Setting.setUpperLimKongFu(sp.getFloat("upper_kongfu", 0.0f));
            Setting.setLowerLimKongFu(sp.getFloat("lower_kongfu", 0.0f));
            Setting.setMaxCanHou1H(sp.getFloat("max_canhou1h", 15.0f));
            Setting.setUpperLimCanHou1H(sp.getFloat("upper_canhou1h", 12.7f));
            Setting.setLowerLimCanHou1H(sp.getFloat("lower_canhou1h", 6.7f));
            Setting.setMaxCanHou2H(sp.getFloat("max_canhou2h", 15.0f));
            Setting.setUpperLimCanHou2H(sp.getFloat("upper_canhou2h", 11.0f));
            Setting.setLowerLimCanHou2H(sp.getFloat("lower_canhou2h", 5.0f));
            Setting.setMaxCanHou3H(sp.getFloat("max_canhou3h", 12.0f));
            Setting.setUpperLimCanHou3H(sp.getFloat("upper_canhou3h", 9.9f));
            Setting.setLowerLimCanHou3H(sp.getFloat("lower_canhou3h", 4.4f));
            Setting.setMaxXueTangQiTa(sp.getFloat("max_xuetangqita", 15.0f));
            Setting.setUpperLimXueTangQiTa(sp.getFloat("upper_xuetangqita", 12.7f));
            Setting.setLowerLimXueTangQiTa(sp.getFloat("lower_xuetangqita", 3.89f));
            Setting.setMaxDanGuChun(sp.getFloat("max_danguchun", 7.0f));
            Setting.setUpperLimDanGuChun(sp.getFloat("upper_danguchun", 5.17f));
            Setting.setLowerLimDanGuChun(sp.getFloat("lower_danguchun", 2.80f));

            Setting.setMaxGanYouSanZhi(sp.getFloat("max_ganyousanzhi", 3.0f));
            Setting.setUpperLimGanYouSanZhi(sp.getFloat("upper_ganyousanzhi", 1.7f));
            Setting.setLowerLimGanYouSanZhi(sp.getFloat("lower_ganyousanzhi", 0.56f));
            Setting.setMaxGaoMiDu(sp.getFloat("max_gaomidu", 3.0f));
            Setting.setUpperLimGaoMiDu(sp.getFloat("upper_gaomidu", 1.55f));
            Setting.setLowerLimGaoMiDu(sp.getFloat("lower_gaomidu", 0.91f));
            Setting.setMaxDiMiDu(sp.getFloat("max_dimidu", 4.0f));
            Setting.setUpperLimDiMiDu(sp.getFloat("upper_dimidu", 3.12f));
            Setting.setLowerLimDiMiDu(sp.getFloat("lower_dimidu", 0.0f));

            // Both colours fall back to Color.WHITE when unset.
            Setting.setWarningAreaColor(sp.getInt("warning_area_color", Color.WHITE));
            Setting.setWarningTextColor(sp.getInt("warning_text_color", Color.WHITE));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button opens the drawer, but true is returned for every item, so no other
        // option item reaches default handling.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the session and user ids on destroy means the next launch treats the user as
        // logged out. The nav_sync branch then goes directly to LoginActivity.
        SharedPreferences data = getSharedPreferences(PREF_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString(PREF_DATA_SESSIONID, "");
        editor.putString(PREF_DATA_USERID, "");
        editor.apply();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back does not close the screen on its own. Only the confirm button calls finish(), and
        // the cancel button just lets the dialog close.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setMessage("是否要退出程序？")
                .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                }).show();
        }
        // true is returned for every key, so no key-up event is passed on to the default handling.
        return true;
    }

    /**
     * The order of the add calls sets the grid positions. MainMenuAdapter maps positions 0 to 3 to
     * fixed activities, so reordering here needs the same change in its switch.
     */
    private void initMainMenu() {
        mainMenu = new ArrayList<MainMenuItem>(3);

        MainMenuItem tiZhongMenuItem = new MainMenuItem();
        tiZhongMenuItem.setName("体重");
        tiZhongMenuItem.setImageId(R.mipmap.ti_zhong);
        mainMenu.add(tiZhongMenuItem);

        MainMenuItem xueYaMenuItem = new MainMenuItem();
        xueYaMenuItem.setName("血压");
        xueYaMenuItem.setImageId(R.mipmap.xue_ya);
        mainMenu.add(xueYaMenuItem);

        MainMenuItem xueTangMenuItem = new MainMenuItem();
        xueTangMenuItem.setName("血糖");
        xueTangMenuItem.setImageId(R.mipmap.xue_tang);
        mainMenu.add(xueTangMenuItem);

        MainMenuItem xueZhiMenuItem = new MainMenuItem();
        xueZhiMenuItem.setName("血脂");
        xueZhiMenuItem.setImageId(R.mipmap.xue_zhi);
        mainMenu.add(xueZhiMenuItem);
    }

    /**
     * Confirms with the server that the stored session is still valid before opening the sync
     * screen.
     */
    protected class GetLoginStatusTask extends AsyncTask<Void, Void, Void> {
        private boolean failed = false;
        private String errorMsg = "";

        public GetLoginStatusTask() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A SystemException from the status check counts as a failure, and a failure sends
                // the user to the login screen.
                NetUtil.getLoginStatus(MainActivity.this);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The field is cleared before starting the next screen. MainActivity itself is not
            // finished, so back returns here.
            getLoginStatusTask = null;
            ProgressDialogUtil.dismiss();
            if(!failed) {
                startActivity(new Intent(MainActivity.this, SyncActivity.class));
            } else {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        }

        @Override
        protected void onCancelled() {
            // If cancelled, no screen is started; the dialog is only dismissed and the field
            // cleared.
            super.onCancelled();
            getLoginStatusTask = null;
            ProgressDialogUtil.dismiss();
        }
    }
}
