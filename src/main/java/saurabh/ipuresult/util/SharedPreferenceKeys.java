/*
 * Holds the preference key strings used across the app, including the name, college and stream
 * keys that DBHelper's JSON saveToDb writes. It also saves and reads the last entered roll number
 * in the default shared preferences.
 */
package saurabh.ipuresult.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferenceKeys {

    public static final String LAST_ROLL = "lastRollNo";
    public static final String KEY = "key";

    public static final String STUDENT_NAME = "name";
    public static final String STUDENT_COLLEGE = "college";
    public static final String STUDENT_STREAM = "stream";
    public static final String STUDENT_SEMS = "sems";
    public static final String STUDENT_CRD = "credit";
    public static final String STUDENT_AGR = "aggregate";
    public static final String STUDENT_BACKS = "backs";
    public static final String STUDENT_START_SEM = "start_sem";

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getLastRoll sees the new value immediately.
     */
    public static void saveLastRoll(Context context, String rollNumber) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(LAST_ROLL, rollNumber)
                .apply();
    }

    /**
     * Returns null when no roll has been saved yet.
     */
    public static String getLastRoll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_ROLL, null);
    }
}
