/*
 * Exercises the entry screen through its views, menus and dialogs under Robolectric, and provides
 * helpers to the other test classes. The helpers are a fixed eleven-digit roll, an HTML semester
 * table, a launcher that sets the disclaimer preference and makes drawable inflation work, and
 * readers for the roll field and the latest dialog's message. The tests cover the prefilled last
 * roll, the disclaimer returning until it is ticked, the length error, the offline and no-network
 * paths to saved results, and what each menu item starts.
 */
package saurabh.ipuresult;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import saurabh.ipuresult.util.DBHelper;
import saurabh.ipuresult.util.SharedPreferenceKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class RollNoActivityTest {
    static final String ROLL = "01234567890";
    /**
     * The first row holds only a th header cell, so the three paper rows are the ones saved; the
     * third paper has 0 credits and is the roll's one back in semester 1.
     */
    static final String SEM_TABLE = "<table><tr><th>Paper</th></tr>"
            + "<tr><td>1001</td><td>ETMA-101</td><td>APPLIED MATHEMATICS-I</td><td>22</td><td>50</td><td>72</td><td>4</td></tr>"
            + "<tr><td>1002</td><td>ETPH-103</td><td>APPLIED PHYSICS-I</td><td>20</td><td>28</td><td>50*</td><td>3</td></tr>"
            + "<tr><td>1003</td><td>ETCS-105</td><td>FUNDAMENTALS OF COMPUTING</td><td>18</td><td>20</td><td>38</td><td>0</td></tr>"
            + "</table>";

    private final Context context = RuntimeEnvironment.getApplication();

    static ActivityController<RollNoActivity> launch(boolean disclaimerAccepted) {
        Context context = RuntimeEnvironment.getApplication();
        // The preference stores the opposite of the argument: true under disclaimer makes the
        // screen show the disclaimer dialog, and false skips it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("disclaimer", !disclaimerAccepted).commit();
        // The package manager's launch intent names the launcher activity from the manifest, so
        // the screen starts the way the home icon would start it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<RollNoActivity> controller = Robolectric.buildActivity(RollNoActivity.class, launcher).setup();
        // AppCompat's TintResources loads drawable classes through the JVM's own class loader, which
        // under Robolectric holds a second, uninstrumented android-all: the progress spinner's
        // drawable would then not be a Drawable. The activity's class loader is the one a device uses.
        ReflectionHelpers.setField(controller.get().getResources(), "mClassLoader", controller.get().getClassLoader());
        // Clearing the cached drawable inflater makes Resources build a new one from the class
        // loader just set.
        ReflectionHelpers.setField(controller.get().getResources(), "mDrawableInflater", null);
        return controller;
    }

    static EditText rollField(RollNoActivity activity) {
        // The roll field is the EditText held inside the TextInputLayout with id rollno.
        return ((TextInputLayout) activity.findViewById(R.id.rollno)).getEditText();
    }

    static String latestDialogMessage() {
        // Reads the message view of whichever dialog was shown last, so it must be called right
        // after the expected dialog appears.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherOpensEntryScreenWithLastRoll() {
        // The last roll saved here is what the field shows when the screen opens.
        SharedPreferenceKeys.saveLastRoll(context, ROLL);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(RollNoActivity.class.getName(), launcher.getComponent().getClassName());

        RollNoActivity activity = launch(true).get();
        assertTrue(activity.findViewById(R.id.roll_toolbar) instanceof Toolbar);
        assertNotNull(activity.getSupportActionBar());
        EditText field = rollField(activity);
        assertTrue(field instanceof AutoCompleteTextView);
        // Masking with IME_MASK_ACTION keeps only the action bits of the IME options and drops any
        // flags set alongside GO.
        assertEquals(EditorInfo.IME_ACTION_GO, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals(ROLL, field.getText().toString());
        assertTrue(activity.findViewById(R.id.checkbox) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.getresult) instanceof FloatingActionButton);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disclaimerReturnsUntilTickedAndAccepted() {
        launch(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // Accepting without ticking the checkbox only closes the dialog; the next launch shows a
        // new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        Robolectric.buildActivity(RollNoActivity.class).setup();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        ((CheckBox) again.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());

        // Once the checkbox is ticked and accepted, a new launch shows no dialog, so the latest
        // dialog is still the one that was accepted.
        Robolectric.buildActivity(RollNoActivity.class).setup();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rollLongerThanElevenShowsFieldError() {
        RollNoActivity activity = launch(true).get();
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.rollno);
        // Twelve digits set the layout's error, and typing eleven again clears it.
        rollField(activity).setText(ROLL + "1");
        assertEquals("Roll number cannot exceed 11 digits", layout.getError().toString());
        rollField(activity).setText(ROLL);
        assertNull(layout.getError());
    }

    @Test
    public void offlineCheckboxOpensSavedResultsOnly() {
        RollNoActivity activity = launch(true).get();
        rollField(activity).setText(ROLL);
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.getresult).performClick();
        assertEquals("No offline data available.", latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once semester 1 is saved, the same click opens the results. Clearing the last roll first
        // shows that the click saves the roll again.
        DBHelper.saveToDb(context, SEM_TABLE, ROLL, 1);
        SharedPreferenceKeys.saveLastRoll(context, null);
        activity.findViewById(R.id.getresult).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROLL, started.getStringExtra("roll"));
        assertEquals(ROLL, SharedPreferenceKeys.getLastRoll(context));
    }

    @Test
    public void withoutNetworkSavedResultsOpenWithToast() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RollNoActivity activity = launch(true).get();
        rollField(activity).setText(ROLL);
        // The keyboard's GO action follows the same path as the button.
        rollField(activity).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Not connected to Internet.\nNo offline data available.", latestDialogMessage());

        // Saved data for semester 3 alone is enough for the offline path to open the results.
        DBHelper.saveToDb(context, SEM_TABLE, ROLL, 3);
        rollField(activity).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("No Internet connection, loading offline data.", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROLL, started.getStringExtra("roll"));
    }

    @Test
    public void menuItemsStartTheirIntents() {
        RollNoActivity activity = launch(true).get();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_contact));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Contact starts a mailto SENDTO intent and shows a toast asking for the roll number.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please include roll number"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link ends with the app's package id.
        assertTrue(rate.getDataString().endsWith("id=saurabh.ipuresult"));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("A faster way to check your result."));

        shadowOf(activity).clickMenuItem(R.id.action_terms);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // The terms item shows the disclaimer layout with its checkbox hidden.
        assertEquals(View.GONE, terms.findViewById(R.id.disclaimer_checkbox).getVisibility());

        // Settings is handled and returns true, but starts nothing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        // Once intents that cannot be resolved are made to fail, contact falls back to a toast
        // instead of starting a mail app.
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast());
    }
}
