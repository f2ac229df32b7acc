/*
 * Hosts two pages in a swipeable pager, the upload page at index 0 and the download page at index
 * 1, and keeps a bottom navigation bar in step with it in both directions. Swiping checks the menu
 * item at the new position, and tapping an item moves the pager to the page that matches the
 * item's id.
 */
package site.lorbevan.bodydiary.sync;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import site.lorbevan.bodydiary.FragmentAdapter;
import site.lorbevan.bodydiary.R;

public class SyncActivity extends AppCompatActivity {

    ViewPager viewPager;
    BottomNavigationView bottomNav;
    ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        viewPager = findViewById(R.id.sync_view_pager);
        bottomNav = findViewById(R.id.sync_bottom_nav);

        // The list order fixes the page indices the navigation listener relies on: 0 for upload, 1
        // for download.
        fragments = new ArrayList<Fragment>(2);
        fragments.add(new UploadFragment());
        fragments.add(new DownloadFragment());

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The menu item at the page's position is checked, so the menu items must be
                // ordered the same way as the pages.
                bottomNav.getMenu().getItem(position).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Returning true makes the tapped item show as selected; an unknown id returns false and
        // the pager stays on its current page.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sync_download:
                        viewPager.setCurrentItem(1);
                        return true;
                    case R.id.sync_upload:
                        viewPager.setCurrentItem(0);
                        return true;
                }
                return false;
            }
        });
    }
}
