/*
 * Lets the user enter an 11-character roll number, then either fetches results from the server or
 * opens data already saved on the device, and finally opens ResultActivity with the roll in the
 * "roll" extra. actionGo is the single entry point, reached from the floating button or the
 * keyboard's Go action. If the offline checkbox is ticked, or there is no network, it looks for
 * saved semester tables. Otherwise it runs FetchData, which logs in with the roll, stores each
 * semester table through DBHelper and summary values in preferences named after the roll, and
 * reports back with a numeric code. Fetched rolls are added to a comma-joined suggestion list that
 * onResume feeds to the input's dropdown.
 */
package saurabh.ipuresult;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Explode;
import android.transition.Slide;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import saurabh.ipuresult.util.DBHelper;
import saurabh.ipuresult.util.SharedPreferenceKeys;

public class RollNoActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
    public static final String TAG = RollNoActivity.class.getSimpleName();
    FloatingActionButton getResult;
    private TextInputLayout inputLayout;
    private CheckBox checkBox;

    /**
     * Static so FetchData's callbacks can also call it; the dialog only has an OK button that
     * closes it.
     */
    public static void showDialog(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The "disclaimer" preference defaults to true, so the dialog appears on every launch until
     * the user ticks the box and presses OK. Because the dialog is not cancelable, OK is the only
     * way to close it.
     */
    private void showDisclaimer() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RollNoActivity.this);
        final boolean disclaimerPending = preferences.getBoolean("disclaimer", true);
        if (disclaimerPending) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Disclaimer");
            builder.setIcon(R.drawable.ic_warning_grey600_96dp);
            final View view = getLayoutInflater().inflate(R.layout.disclaimer, null);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looked up in the inflated dialog view, not the activity layout, which has
                    // its own checkbox field.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.disclaimer_checkbox);
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor preference = preferences.edit();
                        preference.putBoolean("disclaimer", false);
                        preference.apply();
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Both launch paths decide "saved data exists" by checking only the semester 1 and semester 3
     * tables. The offline-checkbox path skips the 11-character length check that the online path
     * applies.
     */
    private void actionGo() {
        if (checkBox.isChecked()) {
            // Table names follow "_" + roll + "sem" + n, so roll 12345678901 checks
            // "_12345678901sem1". getAggregate builds names the same way.
            boolean sem1Saved = DBHelper.isTableExists(RollNoActivity.this, "_" + inputLayout.getEditText().getText().toString() + "sem1");
            boolean sem3Saved = DBHelper.isTableExists(RollNoActivity.this, "_" + inputLayout.getEditText().getText().toString() + "sem3");
            if (!sem1Saved && !sem3Saved) {
                showDialog("Error!", "No offline data available.", RollNoActivity.this);
            } else {
                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                intent.putExtra("roll", inputLayout.getEditText().getText().toString());
                // Saving the roll lets onCreate prefill the field on the next launch.
                SharedPreferenceKeys.saveLastRoll(RollNoActivity.this, inputLayout.getEditText().getText().toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(RollNoActivity.this).toBundle());
                } else {
                    startActivity(intent);
                }
            }
        } else {
            // Only the length is checked here. The digits-only rule in the error message is not
            // enforced in this method.
            if (inputLayout.getEditText().getText().length() == 11) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // With a live connection the server is always tried first. Saved data is used only
                // when there is no network.
                if (networkInfo != null && networkInfo.isConnected()) {
                    new FetchData().execute(inputLayout.getEditText().getText().toString());
                } else {
                    boolean sem1Saved = DBHelper.isTableExists(RollNoActivity.this, "_" + inputLayout.getEditText().getText().toString() + "sem1");
                    boolean sem3Saved = DBHelper.isTableExists(RollNoActivity.this, "_" + inputLayout.getEditText().getText().toString() + "sem3");
                    if (!sem1Saved && !sem3Saved) {
                        showDialog("Error!", "Not connected to Internet.\nNo offline data available.", RollNoActivity.this);
                    } else {
                        Toast.makeText(RollNoActivity.this, "No Internet connection, loading offline data.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                        intent.putExtra("roll", inputLayout.getEditText().getText().toString());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(intent,
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(RollNoActivity.this).toBundle());
                        } else {
                            startActivity(intent);
                        }
                    }
                }
            } else {
                showDialog("Error!", "Roll number must be 11 digits without characters.", RollNoActivity.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // To get suggestions for AutoCompleteTextView.
        final AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) inputLayout.getEditText());
        // The stored string is comma-joined with a leading comma, such as
        // ",11111111111,22222222222". Splitting it gives an empty first entry, and an empty
        // preference gives a single empty entry.
        String[] suggestions = getSharedPreferences("roll_suggestions", MODE_PRIVATE).getString("suggestions", "").split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
        autoCompleteTextView.setAdapter(adapter);

        // Reapplied on every resume, so the bar colours are restored after returning from
        // activities that change them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.roll_no_statusbar));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.roll_no_statusbar));
        }
    }

    /**
     * requestFeature must be called before any content is set, which is why onCreate calls this
     * ahead of super.onCreate and setContentView.
     */
    private void setupWindowAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Slide());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindowAnimations();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roll_no);
        inputLayout = (TextInputLayout) findViewById(R.id.rollno);
        Toolbar toolbar = (Toolbar) findViewById(R.id.roll_toolbar);
        setSupportActionBar(toolbar);
        inputLayout.setErrorEnabled(true);
        // The watcher flags input longer than 11 characters. The editor listener routes the
        // keyboard's Go key to actionGo.
        inputLayout.getEditText().addTextChangedListener(new RollNoWatcher());
        inputLayout.getEditText().setOnEditorActionListener(this);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        getResult = (FloatingActionButton) findViewById(R.id.getresult);
        getResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionGo();
            }
        });
        showDisclaimer();
        // getLastRoll is read twice: once for the null test and again for the value.
        if (SharedPreferenceKeys.getLastRoll(this) != null) {
            inputLayout.getEditText().setText(SharedPreferenceKeys.getLastRoll(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_roll_no, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_contact:
                //To make email
                Intent mailintent = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:" + Uri.encode("support@mail.example") +
                        "?subject=" + Uri.encode("IPU Result App");
                Uri uri = Uri.parse(uriText);
                mailintent.setData(uri);

                try {
                    startActivity(mailintent);
                    Toast.makeText(RollNoActivity.this, "Please include roll number and brief description of error if you are reporting.", Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RollNoActivity.this, "No email app found.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                break;
            // Settings is consumed by returning true, but it starts nothing.
            case R.id.action_settings:
                break;
            case R.id.action_rate:
                //To open playstore
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=saurabh.ipuresult"));
                startActivity(intent);
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String text = "A faster way to check your result. check it out at ";
                sendIntent.putExtra(Intent.EXTRA_TEXT, text + " https://play.google.com/store/apps/details?id=saurabh.ipuresult");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.action_terms:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Disclaimer");
                builder.setIcon(R.drawable.ic_warning_grey600_96dp);
                View view = getLayoutInflater().inflate(R.layout.disclaimer, null);
                builder.setView(view);
                // The terms view reuses the disclaimer layout with the checkbox hidden, so viewing
                // it here never changes the "disclaimer" preference.
                view.findViewById(R.id.disclaimer_checkbox).setVisibility(View.GONE);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false for other actions lets the system handle them as usual.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            actionGo();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the network fetch off the UI thread. It takes the roll as its single parameter, sends
     * status text as progress, and returns 1 on success, 0 on an IOException (network or timeout),
     * and 2 on any other failure, including a missing record or an unexpected page layout.
     */
    class FetchData extends AsyncTask<String, String, Integer> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user stays blocked until onPostExecute dismisses it.
            pd = new ProgressDialog(RollNoActivity.this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setMessage("Fetching Data...");
            pd.show();
        }

        /**
         * Adds up the sum of total_marks and the row count across semester tables 1 to 8, then
         * divides one by the other. For example, sem1 summing to 300 over 4 rows, with sem2 to
         * sem8 missing, gives 300 / 4 = 75. A missing table throws and is skipped by the catch. If
         * no table exists, both totals stay 0 and the float division yields NaN.
         */
        private float getAggregate(String roll) {
            SQLiteDatabase db = openOrCreateDatabase(DBHelper.DB_NAME, MODE_PRIVATE, null);
            float total_marks = 0;
            float max_marks = 0;
            Cursor c;
            for (int sem = 1; sem <= 8; sem++) {
                try {
                    c = db.rawQuery("select sum(total_marks) from _" + roll + "sem" + sem, null);
                    c.moveToFirst();
                    total_marks += c.getInt(0);
                    c = db.rawQuery("select count(total_marks) from _" + roll + "sem" + sem, null);
                    c.moveToFirst();
                    max_marks += c.getInt(0);
                    c.close();
                } catch (Exception e) {
                    // Table for this semester may not exist; skip it.
                }
            }
            return total_marks / max_marks;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The site's base address; the system property points the app at another server.
            String server = System.getProperty("ipuresult.server", "https://ipuresult.com");
            try {
                // The POST with Roll_No opens a server session. Its PHPSESSID cookie is then sent
                // with the following requests so they return this roll's pages.
                Connection.Response res = Jsoup.connect(server + "/index.php")
                        .data("Roll_No", params[0])
                        .method(Connection.Method.POST)
                        .timeout(10000)
                        .execute();
                String sessionId = res.cookie("PHPSESSID");
                Document doc = Jsoup.connect(server + "/all.php")
                        .cookie("PHPSESSID", sessionId)
                        .get();
                // The starting semester is the single digit at index 9 of the text of the first
                // centre-aligned element. A non-digit makes getNumericValue return -1 or another
                // value, and a short text throws, which leads to code 2.
                int start_sem = Character.getNumericValue(doc.getElementsByAttributeValue("align", "center").get(0).text().charAt(9));
                Elements tables = doc.getElementsByTag("table");
                // An empty table set means no record. Throwing here routes it to the generic
                // catch, so the user sees "Not Found" (code 2).
                if (tables.html().equals("")) {
                    throw new Exception();
                }
                // Each loop pass removes at index i after the list has already shrunk. For four
                // tables [a,b,c,d] with sems = 2, pass 0 removes a and pass 1 removes c, which
                // leaves [b,d]: the originally odd-indexed tables.
                int sems = tables.size() / 2;
                for (int i = 0; i < sems; i++) {
                    tables.remove(i);
                }
                // publishProgress delivers the text to onProgressUpdate on the UI thread, which
                // updates the dialog.
                publishProgress("Saving data...");
                // i starts at start_sem - 1 and i + 1 is passed as the semester number. With
                // start_sem 3 and two tables, they are saved as semester 3 and semester 4.
                for (int i = start_sem - 1, j = 0; j < tables.size(); j++) {
                    DBHelper.saveToDb(RollNoActivity.this, tables.get(j).toString(), params[0], i + 1);
                    i++;
                }

                //To add card overview values
                doc = Jsoup.connect(server + "/overview.php")
                        .cookie("PHPSESSID", sessionId)
                        .timeout(10000)
                        .get();
                // The values are taken from fixed td positions 3, 5, 7, 9, 11 and 13. Any change
                // in the page's cell order shifts them, and too few cells throw, which leads to
                // code 2.
                Elements items = doc.getElementsByTag("td");
                // One preference file per roll, named by the roll itself, so several students'
                // summaries can be kept side by side.
                SharedPreferences preference = getSharedPreferences(params[0], MODE_PRIVATE);
                SharedPreferences.Editor edit = preference.edit();
                edit.putString(SharedPreferenceKeys.KEY, params[0]);
                edit.putString(SharedPreferenceKeys.STUDENT_NAME, items.get(3).text());
                edit.putString(SharedPreferenceKeys.STUDENT_COLLEGE, items.get(5).text());
                edit.putString(SharedPreferenceKeys.STUDENT_STREAM, items.get(7).text());
                edit.putString(SharedPreferenceKeys.STUDENT_AGR, items.get(9).text());
                edit.putString(SharedPreferenceKeys.STUDENT_CRD, items.get(11).text());
                edit.putString(SharedPreferenceKeys.STUDENT_BACKS, items.get(13).text());
                // sems is half the original table count, which equals the number of tables saved
                // above.
                edit.putInt(SharedPreferenceKeys.STUDENT_SEMS, sems);
                edit.putInt(SharedPreferenceKeys.STUDENT_START_SEM, start_sem);
                edit.apply();
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            pd.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
            // Dismissed before any outcome dialog or activity start so the spinner never stays on
            // top.
            pd.dismiss();
            switch (value) {
                case 0:
                    showDialog("Connection Failure", "Request Timed out. Please try again. Make sure you're using latest version of this app", RollNoActivity.this);
                    break;
                case 1:
                    String roll = inputLayout.getEditText().getText().toString();
                    SharedPreferences pref = getSharedPreferences("roll_suggestions", MODE_PRIVATE);
                    String suggestions = pref.getString("suggestions", "");
                    // contains is a substring test on the whole joined string. It stops exact
                    // repeats, and also any roll that happens to appear inside an already stored
                    // entry.
                    if (!suggestions.contains(roll)) {
                        SharedPreferences.Editor editor = pref.edit();
                        suggestions = suggestions + "," + roll;
                        editor.putString("suggestions", suggestions);
                        editor.apply();
                    }

                    Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                    intent.putExtra("roll", roll);
                    SharedPreferenceKeys.saveLastRoll(RollNoActivity.this, inputLayout.getEditText().getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(intent,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(RollNoActivity.this).toBundle());
                    } else {
                        startActivity(intent);
                    }
                    break;
                case 2:
                    showDialog("Not Found!", "Invalid Enrollment Number/Record does not exist.", RollNoActivity.this);
                    break;
            }
        }
    }

    /**
     * Shows an error only while the text is longer than 11 characters and clears it otherwise.
     * Shorter input is rejected later by actionGo.
     */
    class RollNoWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 11) {
                inputLayout.setError("Roll number cannot exceed 11 digits");
            } else
                inputLayout.setError(null);
        }
    }
}
