/*
 * Searches saved results as the user types and shows the matches in a RecyclerView. On each text
 * change it queries DBHelper.getSearchData and passes the list to the adapter through changeData.
 * When the text is empty it shows a search icon instead of the list, and when there are no matches
 * it shows a "no result" view. The toolbar and system bar colours come from the "color" intent
 * extra.
 */
package saurabh.ipuresult;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Explode;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import saurabh.ipuresult.tabs.RecyclerAdapter;
import saurabh.ipuresult.tabs.ResultData;
import saurabh.ipuresult.util.DBHelper;

public class SearchActivity extends AppCompatActivity implements TextWatcher {
    private TextView no_result;
    private ImageView search_icon;
    private RecyclerAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because content-transition requests have to be made
        // before any content is set.
        setupWindowAnimations();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_appbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        no_result = (TextView) findViewById(R.id.no_result);
        no_result.setVisibility(View.GONE);
        search_icon = (ImageView) findViewById(R.id.search_icon);
        EditText searchtext = (EditText) findViewById(R.id.search_text);
        searchtext.requestFocus();
        searchtext.addTextChangedListener(this);

        //To change color based on the color clicked
        int[] colors = getResources().getIntArray(R.array.tab_colors);
        // The index defaults to 0 and is used for both tab_colors and tab_colors_dark, so both
        // arrays need matching order and at least color + 1 entries.
        int color = 0;
        if (getIntent() != null) {
            color = getIntent().getIntExtra("color", 0);
        }
        toolbar.setBackgroundColor(colors[color]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setZ(6);
            colors = getResources().getIntArray(R.array.tab_colors_dark);
            getWindow().setStatusBarColor(colors[color]);
            getWindow().setNavigationBarColor(colors[color]);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list, and afterTextChanged later replaces it through changeData.
        adapter = new RecyclerAdapter(this, new ArrayList<ResultData>(), null, true);
        recyclerView.setAdapter(adapter);
    }

    private void setupWindowAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                 // The up arrow behaves exactly like the back button.
                 super.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the text resets the screen to its idle state: the icon is visible, the
        // no-result text is hidden and the list is empty.
        if (s.toString().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // beginDelayedTransition animates the visibility changes made just after it. It is
                // guarded here to KitKat and newer.
                TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.search_root));
            }
            search_icon.setVisibility(View.VISIBLE);
            no_result.setVisibility(View.GONE);
            adapter.changeData(new ArrayList<ResultData>());
        } else {
            search_icon.setVisibility(View.GONE);
            // Runs on the main thread on every edit, so each keystroke triggers one database
            // search.
            List<ResultData> dataList = DBHelper.getSearchData(this, s.toString());
            if (dataList.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.search_root));
                }
                no_result.setVisibility(View.VISIBLE);
                // The empty list is still passed to the adapter so rows from the previous query
                // are removed.
                adapter.changeData(dataList);
            } else {
                no_result.setVisibility(View.GONE);
                adapter.changeData(dataList);
            }
        }
    }
}
