/*
 * Drives ResultActivity, BacksActivity, SearchActivity and About on data saved before each test:
 * two semester tables built from HTML rows, and an overview written straight into the roll's
 * preferences file with the keys the fetch uses. Screens are opened with the roll extra and taken
 * through setup. Pager pages are reached through the fragment tags that FragmentPagerAdapter gives
 * them. List rows are made by binding the adapter directly, so every check reads real views.
 */
package saurabh.ipuresult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import saurabh.ipuresult.tabs.Overview;
import saurabh.ipuresult.util.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screens on data saved as FetchData saves it. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    private static final String ROLL = RollNoActivityTest.ROLL;
    /**
     * Each row holds id, code, name, internal, external, total and credits. The second paper has 0
     * credits, so together with the zero-credit paper of SEM_TABLE the roll has two backs.
     */
    private static final String SEM2_TABLE = "<table>"
            + "<tr><td>1101</td><td>ETMA-102</td><td>APPLIED MATHEMATICS-II</td><td>24</td><td>56</td><td>80</td><td>4</td></tr>"
            + "<tr><td>1102</td><td>ETCS-104</td><td>PROGRAMMING IN C</td><td>10</td><td>20</td><td>30</td><td>0</td></tr>"
            + "</table>";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void saveResults() {
        // Semester 1 has three papers, with totals 72, 50* and 38 and credits 4, 3 and 0. Semester
        // 2 has two papers. This matches the overview's backs of 2 and sems of 2.
        DBHelper.saveToDb(context, RollNoActivityTest.SEM_TABLE, ROLL, 1);
        DBHelper.saveToDb(context, SEM2_TABLE, ROLL, 2);
        saveOverview("2", 2);
    }

    /**
     * Rewrites the overview with the given backs string and semester count. commit writes
     * synchronously, so a screen opened next reads the new values.
     */
    private void saveOverview(String backs, int sems) {
        context.getSharedPreferences(ROLL, Context.MODE_PRIVATE).edit()
                .putString("key", ROLL)
                .putString("name", "RAHUL KUMAR SHARMA")
                .putString("college", "NORTH CAMPUS INSTITUTE OF TECHNOLOGY")
                .putString("stream", "B.TECH (CSE)")
                .putString("aggregate", "61.60")
                .putString("credit", "15")
                .putString("backs", backs)
                .putInt("sems", sems)
                .putInt("start_sem", 1)
                .commit();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("roll", ROLL);
        // setup takes the activity through create, start and resume, and the idle that follows
        // runs anything those steps posted to the main looper.
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view of the pager's tab at position, as FragmentPagerAdapter tags it. */
    private static View tab(ResultActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Fragments exist only for pages the pager has already created, so the page is selected
        // and the looper idled before this lookup.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return fragment.getView();
    }

    /** Binds the adapter's row at position into a new holder, as the list does on screen. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is made for the row's own view type, so position 0 of a semester list gets
        // the header layout and later positions get a paper layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    @Test
    public void resultScreenHasOverviewAndSemesterTabsInTabColours() {
        ResultActivity activity = open(ResultActivity.class);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // There are three tabs: the Overview plus one for each of the 2 saved semesters.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Overview", tabs.getTabAt(0).getText());
        assertEquals("Sem 1", tabs.getTabAt(1).getText());
        assertEquals("Sem 2", tabs.getTabAt(2).getText());

        int[] colors = context.getResources().getIntArray(R.array.tab_colors);
        assertEquals(colors[0], Overview.primary_color);
        View toolbar = activity.findViewById(R.id.result_toolbar);
        assertEquals(colors[0], ((ColorDrawable) toolbar.getBackground()).getColor());
        tab(activity, 2);
        // Selecting page 2 through tab() fires onPageSelected, which recolours the toolbar from
        // the same array.
        assertEquals(colors[2], ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(context.getResources().getIntArray(R.array.tab_colors_dark)[2], activity.getWindow().getStatusBarColor());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(ROLL, search.getStringExtra("roll"));
        // The color extra is the page index, 2 here, not a colour value.
        assertEquals(2, search.getIntExtra("color", -1));
    }

    @Test
    public void overviewShowsStudentAndOpensBacksUnlessNone() {
        ResultActivity activity = open(ResultActivity.class);
        View overview = tab(activity, 0);
        assertEquals(ROLL, text(overview, R.id.student_roll));
        // Name and college are shown in title case, while the stream keeps its capitals and the
        // aggregate gains a percent sign.
        assertEquals("Rahul Kumar Sharma", text(overview, R.id.student_name));
        assertEquals("North Campus Institute Of Technology", text(overview, R.id.student_college));
        assertEquals("B.TECH (CSE)", text(overview, R.id.student_stream));
        assertEquals("61.60%", text(overview, R.id.student_aggregate_perc));
        assertEquals("2", text(overview, R.id.student_backs));
        overview.findViewById(R.id.view_backs).performClick();
        Intent backs = shadowOf(activity).getNextStartedActivity();
        assertEquals(BacksActivity.class.getName(), backs.getComponent().getClassName());
        assertEquals(ROLL, backs.getStringExtra("roll"));

        // With backs saved as 0, a freshly opened screen hides the button that leads to the backs
        // screen.
        saveOverview("0", 2);
        View noBacks = tab(open(ResultActivity.class), 0);
        assertEquals(View.GONE, noBacks.findViewById(R.id.view_backs).getVisibility());
    }

    @Test
    public void semesterTabShowsTotalsAndColoursPapers() {
        RecyclerView list = (RecyclerView) tab(open(ResultActivity.class), 1);
        // Four rows: one header, then the three papers of semester 1.
        assertEquals(4, list.getAdapter().getItemCount());
        View header = row(list, 0);
        // 160 is 72 + 50 + 38, with 50* counted as 50. 160 out of 300 for three papers gives
        // 53.33%, and credits 4 + 3 + 0 give 7.
        assertEquals("160", text(header, R.id.sem_total_marks));
        assertEquals("53.33%", text(header, R.id.total_perc));
        assertEquals("7", text(header, R.id.total_credits));

        View normal = row(list, 1);
        // The hyphen in APPLIED MATHEMATICS-I gains spaces around it, and the words are
        // title-cased.
        assertEquals("Applied Mathematics - I", text(normal, R.id.subject_name));
        assertEquals("72", text(normal, R.id.total_marks));
        assertEquals(color(R.color.paper_id_bg), ((TextView) normal.findViewById(R.id.total_marks)).getCurrentTextColor());
        TextView name = (TextView) normal.findViewById(R.id.subject_name);
        // Clicking the card expands the subject name to four lines.
        normal.findViewById(R.id.card).performClick();
        assertEquals(4, name.getMaxLines());

        View grace = row(list, 2);
        assertEquals("50*", text(grace, R.id.total_marks));
        assertEquals(color(R.color.grace_marks), ((TextView) grace.findViewById(R.id.total_marks)).getCurrentTextColor());

        View back = row(list, 3);
        assertEquals("0", text(back, R.id.credits));
        assertEquals(color(R.color.back_secondary), ((TextView) back.findViewById(R.id.total_marks)).getCurrentTextColor());
        // A zero-credit paper colours its total with back_secondary and its name with
        // card_default_bg.
        assertEquals(color(R.color.card_default_bg), ((TextView) back.findViewById(R.id.subject_name)).getCurrentTextColor());
    }

    @Test
    public void missingSemesterShowsNoData() {
        saveOverview("2", 3);
        // sems 3 adds a Sem 3 tab although only semesters 1 and 2 were saved, so that page is a
        // plain TextView message instead of a list.
        View third = tab(open(ResultActivity.class), 3);
        assertTrue(third instanceof TextView);
        assertEquals("No data available for this semester.", ((TextView) third).getText().toString());
    }

    @Test
    public void nullPapersOfferTheReportOnce() {
        StringBuilder table = new StringBuilder("<table>");
        // Seven papers whose id, code and name are the text null are saved as semester 2.
        for (int i = 0; i < 7; i++) {
            table.append("<tr><td>null</td><td>null</td><td>null</td><td>10</td><td>20</td><td>30</td><td>4</td></tr>");
        }
        DBHelper.saveToDb(context, table.append("</table>").toString(), ROLL, 2);
        RecyclerView list = (RecyclerView) tab(open(ResultActivity.class), 2);
        row(list, 5);
        // After binding position 5 no dialog has been shown, and binding 6 and then 7 shows
        // exactly one dialog in total.
        assertNull(ShadowDialog.getLatestDialog());
        row(list, 6);
        row(list, 7);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("We are seeing some null values. would you like to report them?",
                RollNoActivityTest.latestDialogMessage());

        // checkActivities makes startActivity throw when no activity handles the intent, and the
        // positive button's handler turns that failure into the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backsScreenListsZeroCreditPapersWithSemester() {
        BacksActivity activity = open(BacksActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.backs_list);
        // Two rows, one for each zero-credit paper: FUNDAMENTALS OF COMPUTING in semester 1 and
        // PROGRAMMING IN C in semester 2.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Semester 1", text(first, R.id.semester_id));
        assertEquals("Fundamentals Of Computing", text(first, R.id.subject_name));
        assertEquals("Semester 2", text(row(list, 1), R.id.semester_id));
    }

    @Test
    public void searchMatchesPapersAcrossSemesters() {
        SearchActivity activity = open(SearchActivity.class);
        EditText field = (EditText) activity.findViewById(R.id.search_text);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_list);
        View icon = activity.findViewById(R.id.search_icon);
        View noResult = activity.findViewById(R.id.no_result);

        // The lower-case query matches both applied mathematics papers, so matching ignores case
        // and covers every saved semester.
        field.setText("mathematics");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Semester 1", text(row(list, 0), R.id.semester_id));
        assertEquals("Semester 2", text(row(list, 1), R.id.semester_id));
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());

        // A query with no match shows the no-result view; an empty query brings back the search
        // icon instead.
        field.setText("chemistry");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noResult.getVisibility());

        field.setText("");
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutScreenOpensAndGoesUp() {
        AppCompatActivity about = open(About.class);
        assertEquals("About", about.getSupportActionBar().getTitle());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
