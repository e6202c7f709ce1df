/*
 * Checks the JSON form of DBHelper.saveToDb under Robolectric. A two-subject response is saved for
 * one roll as semester 1. The test then reads the rows back from the database with raw SQL, and
 * reads the summary values from the roll's own preferences file.
 */
package saurabh.ipuresult;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import saurabh.ipuresult.util.DBHelper;

import static org.junit.Assert.assertEquals;

/** A semester's result as JSON goes into Result.db and the given preferences. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private static final String ROLL = RollNoActivityTest.ROLL;

    /**
     * Builds one subject object whose code is derived from its id, so ids 1001 and 1002 give the
     * codes ETMA-1001 and ETMA-1002.
     */
    private static JSONObject subject(String id, String name, String internal, String external, String total, String credits) throws Exception {
        return new JSONObject().put("id", id).put("code", "ETMA-" + id).put("name", name)
                .put("internal", internal).put("external", external).put("total", total).put("credits", credits);
    }

    @Test
    public void jsonResultSavesSubjectsAndTotals() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nine fields about the student and the semester, then the subjects.
        JSONObject response = new JSONObject()
                .put("name", "RAHUL KUMAR SHARMA").put("college", "NORTH CAMPUS INSTITUTE OF TECHNOLOGY")
                .put("stream", "B.TECH (CSE)").put("roll", ROLL).put("semester", "1").put("batch", "2015")
                .put("total", "122").put("percentage", "61").put("credits", "7")
                .put("subject1", subject("1001", "APPLIED MATHEMATICS-I", "22", "50", "72", "4"))
                .put("subject2", subject("1002", "APPLIED PHYSICS-I", "20", "28", "50*", "3"));
        SharedPreferences preferences = context.getSharedPreferences(ROLL, Context.MODE_PRIVATE);

        DBHelper.saveToDb(context, ROLL, 1, response, preferences.edit());

        SQLiteDatabase db = context.openOrCreateDatabase(DBHelper.DB_NAME, Context.MODE_PRIVATE, null);
        // Tables are named _ + roll + sem + semester number, and ordering by paper_id puts the
        // 1002 paper at position 1.
        Cursor c = db.rawQuery("select paper_name, total_marks from _" + ROLL + "sem1 order by paper_id", null);
        assertEquals(2, c.getCount());
        c.moveToPosition(1);
        assertEquals("APPLIED PHYSICS-I", c.getString(0));
        // The saved total drops the asterisk: 50* in the response is stored as 50.
        assertEquals("50", c.getString(1));
        c.close();
        db.close();

        assertEquals("7", preferences.getString("totalcreditssem1", null));
        assertEquals("122", preferences.getString("totalmarkssem1", null));
        // The percentage sent as 61 is read back as 61.0, so the stored string is not the
        // response's text as sent.
        assertEquals("61.0", preferences.getString("totalpercsem1", null));
        assertEquals("RAHUL KUMAR SHARMA", preferences.getString("name", null));
        assertEquals("B.TECH (CSE)", preferences.getString("stream", null));
    }
}
