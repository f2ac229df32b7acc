/*
 * Hosts the XueTang list and chart as two pages of a ViewPager, paired with a bottom navigation
 * bar. Both fragments start with today as their end date. Changing pages, by swiping or by tapping
 * the nav bar, copies the end date from the page being left to the page shown and refreshes it.
 * The add button opens EditorActivity in add mode, and a result with need_refresh set to "1"
 * refreshes both pages. The fragments list must keep the list fragment at index 0 and the chart
 * fragment at index 1, because every cast depends on that order.
 */
package site.lorbevan.bodydiary.xuetang;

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

public class XueTangActivity extends AppCompatActivity {
    /**
     * Result extra read in onActivityResult. Only the value "1" triggers a refresh.
     */
    public static final String EXTRA_NEED_REFRESH = "need_refresh";

    ViewPager viewPager;
    BottomNavigationView bottomNav;
    ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuetang);
        //更换标题栏背景图片
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.mipmap.mintitle));

        viewPager = findViewById(R.id.xuetang_view_pager);
        bottomNav = findViewById(R.id.xuetang_bottom_nav);

        // Index order matters: the page positions, the menu item positions and the casts all
        // assume list first and chart second.
        fragments = new ArrayList<Fragment>(2);
        //list fragment
        fragments.add(new ListFragment());
        ((ListFragment) fragments.get(0)).initEndDate(Common.today());
        //chart fragment
        fragments.add(new ChartFragment());
        ((ChartFragment) fragments.get(1)).initEndDate(Common.today());

        //initialze viewPager
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the nav bar checked item matched to a swiped page. This relies on the menu
                // items following the page order.
                bottomNav.getMenu().getItem(position).setChecked(true);
                if(position == 0) {
                    // Entering the list page takes the chart's end date, so both pages show the
                    // same range.
                    String date = ((ChartFragment)fragments.get(1)).getEndDate();
                    ((ListFragment)fragments.get(0)).setEndDate(date);
                    ((ListFragment)fragments.get(0)).refresh();
                } else if(position == 1) {
                    // Entering the chart page takes the list's end date, which may have moved by
                    // scrolling.
                    String date = ((ListFragment)fragments.get(0)).getEndDate();
                    ((ChartFragment)fragments.get(1)).setEndDate(date);
                    ((ChartFragment)fragments.get(1)).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //initialize BottomNavigationView
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                //set the corresponding page when a menu item is selected
                switch (item.getItemId()) {
                    case R.id.xuetang_list: {
                        // setCurrentItem alone does not copy the date, so the date sync and
                        // refresh are done here as well.
                        viewPager.setCurrentItem(0);
                        String date = ((ChartFragment)fragments.get(1)).getEndDate();
                        ((ListFragment)fragments.get(0)).setEndDate(date);
                        ((ListFragment)fragments.get(0)).refresh();
                        return true;
                    }
                    case R.id.xuetang_chart: {
                        viewPager.setCurrentItem(1);
                        String date = ((ListFragment)fragments.get(0)).getEndDate();
                        ((ChartFragment)fragments.get(1)).setEndDate(date);
                        ((ChartFragment)fragments.get(1)).refresh();
                        return true;
                    }
                }
                // Menu ids other than the two pages are reported as not handled.
                return false;
            }
        });

        //add button click listener
        ImageView btnAdd = findViewById(R.id.xuetang_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(XueTangActivity.this, EditorActivity.class);
                intent.putExtra("mode", "add");
                // Request code 1 is the only one that onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refresh happens only for request 1, RESULT_OK, and the extra equal to "1".
        if(requestCode == 1 && resultCode == RESULT_OK && "1".equals(data.getStringExtra(EXTRA_NEED_REFRESH))) {
            this.refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads both fragments. This calls into their views, so it needs both views to have been
     * created.
     */
    public void refresh() {
        ((ListFragment)fragments.get(0)).refresh();
        ((ChartFragment)fragments.get(1)).refresh();
    }
}
