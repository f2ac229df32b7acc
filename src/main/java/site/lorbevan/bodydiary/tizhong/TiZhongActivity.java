/*
 * Hosts a two-page ViewPager, with a ListFragment at index 0 and a ChartFragment at index 1, and
 * keeps a bottom navigation bar in step with the pages. Both pages start with today as their end
 * date. Whenever a page is shown, by swiping or by tapping the bar, it takes the end date from the
 * other page and refreshes, so both views cover the same range. An add button opens EditorActivity
 * with request code 1, and a result whose EXTRA_NEED_REFRESH is "1" reloads both pages.
 */
package site.lorbevan.bodydiary.tizhong;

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

public class TiZhongActivity extends AppCompatActivity {
    /**
     * Extra key read from the editor's result; only the value "1" triggers a reload in
     * onActivityResult.
     */
    public final static String EXTRA_NEED_REFRESH = "need_refresh";

    /**
     * Filled in onCreate and handed to FragmentAdapter; its indexes double as ViewPager page
     * numbers and as bottom menu item positions.
     */
    ArrayList<Fragment> fragments;
    ViewPager viewPager;
    BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tizhong);

        //标题栏背景
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        viewPager = findViewById(R.id.tizhong_view_pager);
        bottomNav = findViewById(R.id.tizhong_bottom_nav);

        fragments = new ArrayList<>(2);
        ListFragment listPage = new ListFragment();
        // Both pages get the same starting end date, so they agree before either one is synced
        // from the other.
        listPage.initEndDate(Common.today());
        fragments.add(listPage);
        ChartFragment chartPage = new ChartFragment();
        chartPage.initEndDate(Common.today());
        fragments.add(chartPage);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The menu item is checked by position, so the bottom menu's item order has to
                // match the page order.
                bottomNav.getMenu().getItem(position).setChecked(true);
                switch (position) {
                    // Before the list page is refreshed it takes the chart's current end date, so
                    // a range change made on the chart carries over; case 1 does the same in the
                    // other direction.
                    case 0: {
                        //列表
                        String endDate = ((ChartFragment) fragments.get(1)).getEndDate();
                        ((ListFragment) fragments.get(0)).setEndDate(endDate);
                        ((ListFragment)fragments.get(0)).refresh();
                        break;
                    }
                    case 1: {
                        //图表
                        String endDate = ((ListFragment) fragments.get(0)).getEndDate();
                        ((ChartFragment) fragments.get(1)).setEndDate(endDate);
                        ((ChartFragment) fragments.get(1)).refresh();
                        break;
                    }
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
                    // A tap moves the pager to the matching page, then copies the other page's end
                    // date into the page now shown and refreshes it.
                    case R.id.tizhong_list: {
                        //列表
                        viewPager.setCurrentItem(0);
                        String endDate = ((ChartFragment) fragments.get(1)).getEndDate();
                        ((ListFragment) fragments.get(0)).setEndDate(endDate);
                        ((ListFragment)fragments.get(0)).refresh();
                        return true;
                    }
                    case R.id.tizhong_chart: {
                        //图表
                        viewPager.setCurrentItem(1);
                        String endDate = ((ListFragment) fragments.get(0)).getEndDate();
                        ((ChartFragment) fragments.get(1)).setEndDate(endDate);
                        ((ChartFragment) fragments.get(1)).refresh();
                        return true;
                    }
                }
                // Returning false for an unknown item means the bar does not mark it as selected.
                return false;
            }
        });

        //添加数据按钮
        ImageView addData = findViewById(R.id.xueya_add);
        // Starts the editor in add mode; request code 1 is what onActivityResult checks to
        // recognise this result.
        addData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TiZhongActivity.this, EditorActivity.class);
                intent.putExtra("mode", "add");
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Only a confirmed result is considered, and even then the reload waits for the
            // refresh flag.
            if (resultCode == RESULT_OK) {
                //重新加载数据
                if ("1".equals(data.getStringExtra(EXTRA_NEED_REFRESH))) {
                    refresh();
                }
            }
        }
        // Passed on to the superclass so that results meant for fragments still reach them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Relies on the same fixed order as fragments: list at 0, chart at 1.
     */
    public void refresh() {
        ((ListFragment) fragments.get(0)).refresh();
        ((ChartFragment) fragments.get(1)).refresh();
    }

}
