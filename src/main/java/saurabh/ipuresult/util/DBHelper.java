/*
 * Caches a student's semester results in a private SQLite database and reads them back as
 * ResultData lists. Each roll number and semester gets its own table, named "_" + roll + "sem" +
 * semid, so roll "A1" and semester 4 give "_A1sem4". Either saveToDb overload must run first. Both
 * drop and recreate the table with seven columns in a fixed order, and the readers rely on that
 * order when they read columns 0-2 as strings and 3-6 as ints. The JSON overload also derives
 * semester totals into a SharedPreferences editor. Every method opens its own connection to
 * DB_NAME and closes it before returning, and the multi-semester readers skip any table that
 * isTableExists reports missing.
 */
package saurabh.ipuresult.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import saurabh.ipuresult.tabs.ResultData;

/**
 * This class provides Database Helper methods
 * which save parsed result values to the local database
 * and read them back per semester
 */

public class DBHelper {

    /**
     * Log tag for the SQL statements printed by the HTML overload of saveToDb.
     */
    public static final String TAG = DBHelper.class.getSimpleName();

    /**
     * Database file shared by every method; each opens it with MODE_PRIVATE, which creates it on
     * first use.
     */
    public static final String DB_NAME = "Result.db";

    /**
     * Reads every row of one semester's table, in the column order saveToDb writes, and returns
     * them with the semester field set to 0. A missing table makes rawQuery throw SQLiteException,
     * which is rethrown after the database is closed. On an empty table the first getString
     * throws, the catch swallows it, and the result is an empty list.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static List<ResultData> getData(FragmentActivity activity, int semid) {
        String roll;
        // Without a roll extra the table name becomes "_sem" + semid, which exists only if a save
        // call was given an empty roll.
        if (activity.getIntent().getStringExtra("roll") != null)
            roll = activity.getIntent().getStringExtra("roll");
        else roll = "";
        SQLiteDatabase db = activity.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        List<ResultData> data = new ArrayList<>();

        String query = "select * from _" + roll + "sem" + semid;
        Cursor c;
        try {
            c = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw e;
        }
        c.moveToFirst();
        try {
            do {
                ResultData item = new ResultData(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        0,
                        c.getInt(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6));
                data.add(item);
            }
            while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        c.close();
        db.close();
        return data;
    }


    /**
     * Replaces one semester's table with rows built from an HTML fragment, taking its td cells
     * seven at a time. The drop, create and inserts share one transaction. If the cell count is
     * not a multiple of seven, get throws IndexOutOfBoundsException partway through a row and
     * setTransactionSuccessful is skipped. endTransaction then rolls everything back, so any
     * earlier table is kept. For example, 15 cells store two rows and then fail on the third.
     */
    @SuppressWarnings({"TryWithIdenticalCatches", "TryFinallyCanBeTryWithResources"})
    public static void saveToDb(Context context, String string, String roll, int semid) {

        Document document = Jsoup.parseBodyFragment(string);
        Elements elements = document.getElementsByTag("td");

        SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        try {
            db.beginTransaction();
            String query = "drop table if exists _" + roll + "sem" + semid;
            Log.d(TAG, query);
            // A failed drop is only printed, so the create below still runs.
            try {
                db.execSQL(query);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            query = "create table if not exists _" + roll + "sem" + semid +
                    " (paper_id int,paper_code varchar,paper_name varchar,internal_marks varchar,external_marks varchar,total_marks varchar,credits varchar);";
            Log.d(TAG, query);
            db.execSQL(query);

            int i = 0;

            // each row of the result table spans seven consecutive cells
            while (i < elements.size()) {
                String paper_id = elements.get(i++).text();
                String paper_code = elements.get(i++).text();
                String paper_name = elements.get(i++).text();
                String internal_marks = elements.get(i++).text();
                String external_marks = elements.get(i++).text();
                String total_marks = elements.get(i++).text();
                // Only the total is cleaned, so a cell such as "85*" is stored as "85"; the other
                // six values are stored exactly as parsed.
                total_marks = validate(total_marks);
                String credits = elements.get(i++).text();
                // Cell values are bound as parameters, so quotes in a paper name need no escaping;
                // only the table name is concatenated.
                query = "insert into _" + roll + "sem" + semid + " values(?,?,?,?,?,?,?);";
                Log.d(TAG, "saveToDb: " + query);
                db.execSQL(query, new Object[]{paper_id, paper_code, paper_name, internal_marks, external_marks, total_marks, credits});
            }
            db.setTransactionSuccessful();
        } catch (IndexOutOfBoundsException | SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Removes every "&nbsp" and "*" substring, so "45*&nbsp" becomes "45".
     */
    private static String validate(String string) {
        return string.replace("&nbsp", "").replace("*", "");
    }

    /**
     * Rebuilds one semester's table from a JSON response, then stores the semester's credit total,
     * marks total and per-paper average through the given editor, along with the student's name,
     * college and stream. Being static synchronized, it locks the DBHelper class, so two calls
     * cannot interleave their drop, create and inserts. Any SQLException or JSONException is
     * printed and ends the method early, and values already applied to the editor stay written.
     */
    public synchronized static void saveToDb(Context activity, String roll, int semid, JSONObject response, SharedPreferences.Editor editor) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            db.beginTransaction();
            String query = "drop table if exists _" + roll + "sem" + semid;
            try {
                db.execSQL(query);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            query = "create table if not exists _" + roll + "sem" + semid + " (paper_id int,paper_code varchar,paper_name varchar,internal_marks varchar,external_marks varchar,total_marks varchar,credits varchar);";
            db.execSQL(query);

            // Subjects are read as subject1 up to subject(n - 9), where n is the response's key
            // count, so a response with 15 keys yields subject1 to subject6. A missing subject key
            // throws JSONException.
            for (int j = 1; j <= (response.length() - 9); j++) {
                JSONObject subject = response.getJSONObject("subject" + j);
                query = "insert into _" + roll + "sem" + semid + " values (?,?,?,?,?,?,?);";
                String total;
                // Only the exact text "50*" is rewritten, to "50"; any other total is stored as
                // given.
                if (subject.getString("total").equals("50*"))
                    total = "50";
                else
                    total = subject.getString("total");
                db.execSQL(query, new Object[]{
                        subject.getString("id"),
                        subject.getString("code"),
                        subject.getString("name"),
                        subject.getString("internal"),
                        subject.getString("external"),
                        total,
                        subject.getString("credits")});
            }
            db.setTransactionSuccessful();
            // The transaction is ended here so the sums below see the committed rows. If anything
            // before this point throws, the finally block ends the transaction without success,
            // which rolls back the drop and the inserts.
            db.endTransaction();

            // SQLite converts the varchar credits to numbers when summing; the sum is stored as an
            // integer string under "totalcreditssem" + semid.
            query = "select sum(credits) from _" + roll + "sem" + semid;
            Cursor c = db.rawQuery(query, null);
            c.moveToFirst();
            editor.putString("totalcreditssem" + semid, Integer.toString(c.getInt(0)));
            editor.apply();
            c.close();

            query = "select sum(total_marks) from _" + roll + "sem" + semid;
            c = db.rawQuery(query, null);
            c.moveToFirst();
            int total_marks = c.getInt(0);
            // The sum is scaled by 100 here and the count query below is scaled by 100 too, so the
            // factors cancel: totals adding to 350 over five papers give 35000 / 500 = 70.0.
            total_marks *= 100;
            editor.putString("totalmarkssem" + semid, Integer.toString(c.getInt(0)));
            editor.apply();

            c.close();
            query = "select count(total_marks)*100 from _" + roll + "sem" + semid;
            c = db.rawQuery(query, null);
            c.moveToFirst();
            float perc = (float) total_marks / c.getInt(0);
            c.close();

            editor.putString("totalpercsem" + semid, Float.toString(perc));
            editor.putString(SharedPreferenceKeys.STUDENT_NAME, response.getString("name"));
            editor.putString(SharedPreferenceKeys.STUDENT_COLLEGE, response.getString("college"));
            editor.putString(SharedPreferenceKeys.STUDENT_STREAM, response.getString("stream"));
            editor.apply();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // The connection is still in a transaction only when the failure came before the
                // explicit endTransaction above; ending it here without success rolls the rebuild
                // back.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns whether a table named tablename exists, using its own connection. The sqlite_master
     * query yields one row holding 1 when the table exists and no rows otherwise. With no rows,
     * getInt throws CursorIndexOutOfBoundsException and the catch returns false.
     */
    public static boolean isTableExists(Context context, String tablename) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            c = db.rawQuery("select 1 from sqlite_master where type='table' and name='" + tablename + "';", null);
            c.moveToFirst();
            int n = c.getInt(0);
            if (n == 1)
                return true;
            else
                return false;
        } catch (CursorIndexOutOfBoundsException cursorIndexOutOfBoundsException) {
            return false;
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Searches every saved semester, 1 to 8, for papers whose name contains searchtext, and
     * returns them tagged with their semester number in semester order. Without a roll extra it
     * returns an empty list. It shares the DBHelper class lock with the JSON saveToDb, so a search
     * never runs while that save is rebuilding a table.
     */
    public synchronized static List<ResultData> getSearchData(AppCompatActivity activity, String searchtext) {
        if (activity.getIntent().getStringExtra("roll") == null)
            return Collections.emptyList();
        String roll = activity.getIntent().getStringExtra("roll");
        SQLiteDatabase db = activity.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        List<ResultData> data = new ArrayList<>();

        for (int semid = 1; semid <= 8; semid++) {
            // isTableExists opens and closes a second connection to the same file while db stays
            // open; querying a missing table here would throw SQLiteException.
            if (!isTableExists(activity, "_" + roll + "sem" + semid))
                continue;

            String query = "Select * from _" + roll + "sem" + semid + " where paper_name like ?";

            // The pattern is bound as a parameter and wrapped in %, so "math" matches "Applied
            // Mathematics"; SQLite's LIKE ignores case for ASCII letters.
            Cursor c = db.rawQuery(query, new String[]{"%" + searchtext + "%"});
            // Positioning before the first row lets the while loop visit every row, including the
            // first, and do nothing on an empty result.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ResultData item = new ResultData(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        semid,
                        c.getInt(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6));
                data.add(item);
            }
            c.close();
        }
        db.close();

        return data;
    }

    /**
     * Collects, across semesters 1 to 8, the papers whose stored credits text is exactly '0',
     * tagged with their semester number. It uses the same roll check and table skipping as
     * getSearchData but takes no lock.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static List<ResultData> getBackData(AppCompatActivity activity) {
        if (activity.getIntent().getStringExtra("roll") == null)
            return Collections.emptyList();

        String roll = activity.getIntent().getStringExtra("roll");
        SQLiteDatabase db = activity.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        List<ResultData> data = new ArrayList<>();

        for (int semid = 1; semid <= 8; semid++) {
            if (!isTableExists(activity, "_" + roll + "sem" + semid))
                continue;
            // credits is a varchar column and the value is compared as text, so a stored "0.0"
            // does not match.
            String query = "Select * from _" + roll + "sem" + semid + " where credits='0'";

            Cursor c = db.rawQuery(query, null);
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ResultData item = new ResultData(c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        semid,
                        c.getInt(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6));
                data.add(item);
            }
            c.close();
        }
        db.close();
        return data;
    }


    /**
     * @param context activity started with the "roll" extra
     * @param semid   semester number
     * @return aggregate, percentage and Total Credits
     */
    public static String[] getTopValues(Context context, int semid) {
        // The context must be an AppCompatActivity or the cast throws ClassCastException. A
        // missing roll extra concatenates as "null", giving the table name "_nullsem" + semid.
        String roll = ((AppCompatActivity) context).getIntent().getStringExtra("roll");
        String[] strings = new String[3];

        SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        Cursor c = null;
        // A failure in the first two queries, such as a missing table, blanks the aggregate and
        // percentage but still lets the credit query below run; that later block catches only
        // SQLiteException.
        try {
            c = db.rawQuery("select sum(total_marks) from _" + roll + "sem" + semid, null);
            c.moveToFirst();
            int tm = c.getInt(0);
            strings[0] = String.valueOf(tm);
            c.close();

            c = db.rawQuery("select count(total_marks) from _" + roll + "sem" + semid, null);
            c.moveToFirst();
            // Float division by the paper count: on an empty table the count is 0, and the
            // division yields NaN or Infinity instead of throwing.
            float perc = (float) tm / c.getInt(0);
            // Rounds to two decimals: a total of 200 over 3 papers gives 66.666..., which times
            // 100 is 6666.67, rounds to 6667 and becomes "66.67".
            strings[1] = Double.toString(Math.round(perc * 100.0) / 100.0);
        } catch (Exception e) {
            e.printStackTrace();
            strings[0] = "";
            strings[1] = "";
        } finally {
            if (c != null)
                c.close();
        }
        try {
            String query = "select sum(credits) from _" + roll + "sem" + semid;
            c = db.rawQuery(query, null);
            c.moveToFirst();
            strings[2] = String.valueOf(c.getInt(0));
        } catch (SQLiteException e) {
            e.printStackTrace();
            strings[2] = "";
        } finally {
            if (c != null)
                c.close();
            // db is closed only here, after both query blocks, because they share one connection.
            if (db != null)
                db.close();
        }
        return strings;
    }
}
