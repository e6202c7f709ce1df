/*
 * Shows the papers that DBHelper.getBackData returns as a vertical list, under a toolbar whose Up
 * arrow acts like the Back key.
 */
package saurabh.ipuresult;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import saurabh.ipuresult.tabs.RecyclerAdapter;
import saurabh.ipuresult.util.DBHelper;

/**
 * Lists every zero-credit paper of the roll in the "roll" extra, with its semester.
 */
public class BacksActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backs);
        setSupportActionBar((Toolbar) findViewById(R.id.backs_toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.backs_list);
        // A RecyclerView draws nothing until it has a layout manager; a vertical linear one gives
        // one row per paper.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Search mode: no header card, and each row shows its semester.
        recyclerView.setAdapter(new RecyclerAdapter(this, DBHelper.getBackData(this), null, true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Up arrow enabled in onCreate, and returning true stops any further handling
        // of that item.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
