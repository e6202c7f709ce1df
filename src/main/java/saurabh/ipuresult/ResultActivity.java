/*
 * Builds a tabbed results screen for one roll. The roll's own SharedPreferences file gives the
 * first semester and the semester count, and a FragmentPagerAdapter turns these into an Overview
 * page followed by one Sem page per semester, with titles that follow the same numbering. Each
 * page change recolours the toolbar, the tab strip and the status bar from two parallel colour
 * arrays indexed by page position. The search menu item passes the roll and that position on to
 * SearchActivity.
 */
package saurabh.ipuresult;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import saurabh.ipuresult.tabs.Overview;
import saurabh.ipuresult.tabs.Sem;
import saurabh.ipuresult.util.SharedPreferenceKeys;

/**
 * Shows the results of the roll in the "roll" extra: an Overview tab, then one tab per semester
 * saved by FetchData, from start_sem for sems semesters.
 */
public class ResultActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Indexed by pager position, so entry 0 is the Overview's colour and entry n belongs to the
     * n-th semester tab.
     */
    private int[] colors;
    /**
     * Uses the same positions as colors, but only for the status bar.
     */
    private int[] darkColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        toolbar = (Toolbar) findViewById(R.id.result_toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        colors = getResources().getIntArray(R.array.tab_colors);
        darkColors = getResources().getIntArray(R.array.tab_colors_dark);
        // Overview reads its header colour when its view is made, so it is set before the tabs.
        Overview.primary_color = colors[0];

        SharedPreferences preferences = getSharedPreferences(getIntent().getStringExtra("roll"), MODE_PRIVATE);
        // With nothing saved for the roll, these defaults show only the Overview tab: sems 0 gives
        // a page count of 1, and start_sem 1 would number any tabs from Sem 1.
        final int startSem = preferences.getInt(SharedPreferenceKeys.STUDENT_START_SEM, 1);
        final int sems = preferences.getInt(SharedPreferenceKeys.STUDENT_SEMS, 0);

        // Tab 0 is the overview; tab i after it is semester start_sem + i - 1.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // For example, with startSem 3, position 2 gives Sem.getInstance(4) and the title
                // Sem 4.
                return position == 0 ? new Overview() : Sem.getInstance(startSem + position - 1);
            }

            @Override
            public int getCount() {
                return sems + 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Overview" : "Sem " + (startSem + position - 1);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabColor(position);
            }
        });
        // onPageSelected is not called for the page shown first, so the first page's colours are
        // applied here by hand.
        setTabColor(0);
    }

    private void setTabColor(int position) {
        toolbar.setBackgroundColor(colors[position]);
        tabLayout.setBackgroundColor(colors[position]);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their existing
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(darkColors[position]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("roll", getIntent().getStringExtra("roll"));
            // SearchActivity colours itself with the current tab's colour.
            intent.putExtra("color", viewPager.getCurrentItem());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
