/*
 * Runs the entry screen's online fetch against a local HTTP server. The server is started from
 * stubs/students.txt before each test and stopped after it, and the system property
 * ipuresult.server points at its port. Each test types a roll, presses the get-result button and
 * idles the main looper. It then checks what the fetch left behind: the activity started next, the
 * per-semester paper tables in the database, the roll's preferences, or the dialog shown on
 * failure.
 */
package saurabh.ipuresult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;

import saurabh.ipuresult.util.DBHelper;
import saurabh.ipuresult.util.SharedPreferenceKeys;
import stubs.ResultSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fetching results online from the stand-in result site. */
@RunWith(RobolectricTestRunner.class)
public class FetchDataTest {
    private static final String ROLL = RollNoActivityTest.ROLL;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server is made in startSite for each test; failuresShowTheirDialogs stops it early so
     * that the server is unreachable.
     */
    private HttpServer site;

    @Before
    public void startSite() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back from the
        // server's address on the next line.
        site = ResultSite.start(0, Paths.get("stubs/students.txt"));
        System.setProperty("ipuresult.server", "http://localhost:" + site.getAddress().getPort());
        // FetchData's background work runs inline, so each press finishes before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopSite() {
        site.stop(0);
        // Clearing the property keeps this test's port from reaching later tests that run in the
        // same JVM.
        System.clearProperty("ipuresult.server");
    }

    private ActivityController<RollNoActivity> fetch(String roll) {
        // Launching with the disclaimer accepted keeps the disclaimer from becoming the latest
        // dialog that the failure checks read.
        ActivityController<RollNoActivity> controller = RollNoActivityTest.launch(true);
        RollNoActivityTest.rollField(controller.get()).setText(roll);
        controller.get().findViewById(R.id.getresult).performClick();
        // Idling the main looper runs what the inline background work posted back to the main
        // thread, such as starting ResultActivity or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String latestDialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private int paperCount(String table) {
        SQLiteDatabase db = context.openOrCreateDatabase(DBHelper.DB_NAME, Context.MODE_PRIVATE, null);
        // count(*) on a table that does not exist throws, so checks for absent semesters use
        // DBHelper.isTableExists instead.
        Cursor c = db.rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void fetchSavesSemestersAndOverviewThenOpensResults() {
        RollNoActivity activity = fetch(ROLL).get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROLL, started.getStringExtra("roll"));
        assertEquals(ROLL, SharedPreferenceKeys.getLastRoll(context));

        // The site's record for this roll has two semesters, with three and two papers, so no sem3
        // table is made.
        assertEquals(3, paperCount("_" + ROLL + "sem1"));
        assertEquals(2, paperCount("_" + ROLL + "sem2"));
        assertFalse(DBHelper.isTableExists(context, "_" + ROLL + "sem3"));

        SharedPreferences overview = context.getSharedPreferences(ROLL, Context.MODE_PRIVATE);
        assertEquals("RAHUL KUMAR SHARMA", overview.getString(SharedPreferenceKeys.STUDENT_NAME, null));
        assertEquals("NORTH CAMPUS INSTITUTE OF TECHNOLOGY", overview.getString(SharedPreferenceKeys.STUDENT_COLLEGE, null));
        assertEquals("B.TECH (CSE)", overview.getString(SharedPreferenceKeys.STUDENT_STREAM, null));
        // The overview values are stored as strings, except for the first semester and the
        // semester count, which are stored as ints.
        assertEquals("61.60", overview.getString(SharedPreferenceKeys.STUDENT_AGR, null));
        assertEquals("15", overview.getString(SharedPreferenceKeys.STUDENT_CRD, null));
        assertEquals("1", overview.getString(SharedPreferenceKeys.STUDENT_BACKS, null));
        assertEquals(1, overview.getInt(SharedPreferenceKeys.STUDENT_START_SEM, 0));
        assertEquals(2, overview.getInt(SharedPreferenceKeys.STUDENT_SEMS, 0));
    }

    @Test
    public void laterFirstSemesterNumbersTheTablesFromIt() {
        fetch("09876543210");
        // For a roll whose results start at semester 3, the first semester fetched is saved as
        // sem3 and the next as sem4, and start_sem becomes 3.
        assertEquals(2, paperCount("_09876543210sem3"));
        assertEquals(1, paperCount("_09876543210sem4"));
        assertFalse(DBHelper.isTableExists(context, "_09876543210sem1"));
        assertEquals(3, context.getSharedPreferences("09876543210", Context.MODE_PRIVATE).getInt(SharedPreferenceKeys.STUDENT_START_SEM, 0));
    }

    @Test
    public void fetchedRollIsSuggestedOnResume() {
        ActivityController<RollNoActivity> controller = fetch(ROLL);
        // After a pause and resume, the field's suggestion adapter must offer the roll that was
        // just fetched.
        controller.pause().resume();
        ListAdapter suggestions = ((AutoCompleteTextView) RollNoActivityTest.rollField(controller.get())).getAdapter();
        boolean offered = false;
        for (int i = 0; i < suggestions.getCount(); i++) {
            offered |= ROLL.equals(suggestions.getItem(i));
        }
        assertTrue(offered);
    }

    @Test
    public void failuresShowTheirDialogs() {
        RollNoActivity unknown = fetch("11111111111").get();
        assertEquals("Not Found!", latestDialogTitle());
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // A four-digit roll gets the length message and starts no activity.
        RollNoActivity tooShort = fetch("0123").get();
        assertEquals("Roll number must be 11 digits without characters.", RollNoActivityTest.latestDialogMessage());
        assertNull(shadowOf(tooShort).getNextStartedActivity());

        // With the server stopped, the fetch cannot connect and nothing for the roll is saved to
        // the database.
        site.stop(0);
        RollNoActivity unreachable = fetch(ROLL).get();
        assertEquals("Connection Failure", latestDialogTitle());
        assertNull(shadowOf(unreachable).getNextStartedActivity());
        assertFalse(DBHelper.isTableExists(context, "_" + ROLL + "sem1"));
    }
}
