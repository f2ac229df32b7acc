/*
 * Hosts two pages in a ViewPager, a ListFragment at index 0 and a ChartFragment at index 1, linked
 * to a bottom navigation bar whose item order matches the page order. Both fragments start at
 * today. Each page switch copies the date from the page being left into the page being shown and
 * refreshes that page; the list holds a full date and the chart a year-month. The add button opens
 * EditorActivity with request code 1, and a result flagged with EXTRA_NEED_REFRESH reloads both
 * pages.
 */
package site.lorbevan.bodydiary.xuezhi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.FragmentAdapter;
import site.lorbevan.bodydiary.R;

public class XueZhiActivity extends AppCompatActivity {
    /**
     * Result extra read from EditorActivity; only the string "1" triggers a reload of both pages.
     */
    public static final String EXTRA_NEED_REFRESH = "need_refresh";
    ViewPager viewPager;
    /**
     * Fixed order: the casts below take index 0 as the list and index 1 as the chart.
     */
    ArrayList<Fragment> fragments;
    BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuezhi);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        viewPager = findViewById(R.id.xuezhi_view_pager);
        bottomNav = findViewById(R.id.xuezhi_bottom_nav);
        fragments = new ArrayList<>(2);
        fragments.add(new ListFragment());
        ((ListFragment)fragments.get(0)).initEndDate(Common.today());
        fragments.add(new ChartFragment());
        ((ChartFragment)fragments.get(1)).initEndDate(Common.today());

        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar in step when the page changes by swiping.
                bottomNav.getMenu().getItem(position).setChecked(true);

                // Going to the list turns the chart's year-month into a full date. Going to the
                // chart keeps the year-month part of the list's date.
                if (position == 0) {
                    // refresh list data
                    String endDate = XueZhiActivity.this.makeEndDateFromEndMonth(((ChartFragment)fragments.get(1)).getEndDate());
                    ((ListFragment)fragments.get(0)).setEndDate(endDate);
                    ((ListFragment)fragments.get(0)).refresh();
                } else if (position == 1) {
                    // refresh chart data
                    String endDate = ((ListFragment)fragments.get(0)).getEndDate();
                    // Keeps the first seven characters, the year and month that
                    // makeEndDateFromEndMonth reads back; the list date must be at least that
                    // long.
                    endDate = endDate.substring(0, 7);
                    ((ChartFragment)fragments.get(1)).setEndDate(endDate);
                    ((ChartFragment)fragments.get(1)).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.xuezhi_list:
                        // setCurrentItem also fires onPageSelected when the page really changes,
                        // so the same date copy and refresh can run there too.
                        XueZhiActivity.this.viewPager.setCurrentItem(0);
                        // refresh list data
                        String endDate = XueZhiActivity.this.makeEndDateFromEndMonth(((ChartFragment)fragments.get(1)).getEndDate());
                        ((ListFragment)fragments.get(0)).setEndDate(endDate);
                        ((ListFragment)fragments.get(0)).refresh();
                        return true;
                    case R.id.xuezhi_chart:
                        XueZhiActivity.this.viewPager.setCurrentItem(1);
                        // refresh chart data
                        String endDate1 = ((ListFragment)fragments.get(0)).getEndDate();
                        endDate1 = endDate1.substring(0, 7);
                        ((ChartFragment)fragments.get(1)).setEndDate(endDate1);
                        ((ChartFragment)fragments.get(1)).refresh();
                        return true;
                }

                // Returning false leaves any other item unselected.
                return false;
            }
        });

        ImageView add = findViewById(R.id.xuezhi_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(XueZhiActivity.this, EditorActivity.class);
                intent.putExtra("mode", "add");
                // Request code 1 is what onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result from the add screen with the flag set to "1" reloads; a cancel or any
        // other flag leaves both pages as they are.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if ("1".equals(data.getStringExtra(EXTRA_NEED_REFRESH))){
                refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads both pages with the dates they already show. ListFragment.refresh reads its date
     * field, so its view must exist.
     */
    public void refresh() {
        ((ListFragment)this.fragments.get(0)).refresh();
        ((ChartFragment)this.fragments.get(1)).refresh();
    }

    /**
     * Turns a year-month string into a full date. The current month maps to today; any other month
     * maps to its last day.
     */
    private String makeEndDateFromEndMonth(String endMonth) {
        // The year is the first four characters and the month is everything from index 5.
        // thisMonth adds 1 because Calendar.MONTH counts from 0.
        int year = Integer.parseInt(endMonth.substring(0, 4));
        int month = Integer.parseInt(endMonth.substring(5));

        int thisYear, thisMonth;
        Calendar calendar = Calendar.getInstance();
        thisYear = calendar.get(Calendar.YEAR);
        thisMonth = calendar.get(Calendar.MONTH) + 1; // 0 - 11

        // For the current month the result is today, so the list never ends after today.
        if (year == thisYear && month == thisMonth) {
            return Common.fmtDate.format(calendar.getTime());
        } else {
            try {
                // Parses the first day of the month, then moves to its last day; for month 2,
                // getActualMaximum gives 29 in a leap year and 28 otherwise. If parsing fails, the
                // calendar keeps the present time and today is returned.
                calendar.setTime(Common.fmtDate.parse(endMonth + "-01"));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }catch(ParseException e) {}
        }

        return Common.fmtDate.format(calendar.getTime());
    }
}
