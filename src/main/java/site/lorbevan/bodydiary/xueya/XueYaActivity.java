/*
 * Hosts two pages in a ViewPager, a record list at index 0 and a chart at index 1, with a bottom
 * navigation bar kept in step with the pager. Both pages start at today's date. Whenever one page
 * becomes current, it copies the end date from the other and reloads, so the two pages show the
 * same period. An add button opens EditorActivity, and a result flagged for refresh reloads both
 * pages.
 */
package site.lorbevan.bodydiary.xueya;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.FragmentAdapter;
import site.lorbevan.bodydiary.R;

public class XueYaActivity extends AppCompatActivity {

    public static final String EXTRA_NEED_REFRESH = "need_refresh";

    ViewPager viewPager;
    BottomNavigationView bottomNav;
    /**
     * The order is fixed: every cast below assumes the ListFragment at 0 and the ChartFragment at
     * 1, matching the positions of the bottom menu items.
     */
    ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xueya);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        viewPager = findViewById(R.id.xueya_view_pager);
        bottomNav = findViewById(R.id.xueya_bottom_nav);

        fragments = new ArrayList<>(2);
        fragments.add(new ListFragment());
        ((ListFragment)fragments.get(0)).initEndDate(Common.today());
        fragments.add(new ChartFragment());
        ((ChartFragment)fragments.get(1)).initEndDate(Common.today());

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping also checks the bottom menu item at the same position, so the menu order
                // must match the page index.
                bottomNav.getMenu().getItem(position).setChecked(true);
                switch (position) {
                    case 0:
                        // Entering a page copies the other page's end date and reloads, so both
                        // cover the same range.
                        String endDate = ((ChartFragment) fragments.get(1)).getEndDate();
                        ((ListFragment) fragments.get(0)).setEndDate(endDate);
                        ((ListFragment) fragments.get(0)).refresh();
                        break;
                    case 1:
                        endDate = ((ListFragment) fragments.get(0)).getEndDate();
                        ((ChartFragment) fragments.get(1)).setEndDate(endDate);
                        ((ChartFragment) fragments.get(1)).refresh();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.xueya_list:
                        // Tapping a tab moves the pager and makes the same date hand-off as
                        // swiping.
                        viewPager.setCurrentItem(0);
                        String endDate = ((ChartFragment)fragments.get(1)).getEndDate();
                        ((ListFragment)fragments.get(0)).setEndDate(endDate);
                        ((ListFragment)fragments.get(0)).refresh();
                        return true;
                    case R.id.xueya_chart:
                        viewPager.setCurrentItem(1);
                        endDate = ((ListFragment)fragments.get(0)).getEndDate();
                        ((ChartFragment)fragments.get(1)).setEndDate(endDate);
                        ((ChartFragment)fragments.get(1)).refresh();
                        return true;
                }
                return false;
            }
        });

        ImageView btnAdd = findViewById(R.id.xueya_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(XueYaActivity.this, EditorActivity.class);
                intent.putExtra("mode", "add");
                // Request code 1 identifies this editor launch in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The editor signals a change by putting "1" under EXTRA_NEED_REFRESH. Any other
            // value, or a result other than RESULT_OK, leaves both pages as they are.
            String needRefresh = data.getStringExtra(EXTRA_NEED_REFRESH);
            if ("1".equals(needRefresh)) {
                refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads both pages, each from its own current end date.
     */
    public void refresh() {
        ((ListFragment)fragments.get(0)).refresh();
        ((ChartFragment)fragments.get(1)).refresh();
    }
}
