/*
 * Shows the zikr entries marked as bookmarked in a local SQLite file and lets the user open one or
 * flip its bookmark. onCreate opens the database, queries bookmarked rows through loadBookmarks,
 * and then either shows an empty-state text or binds a ZikrAdapter that calls back into this
 * activity. The one database handle serves both the query and the bookmark updates, and onDestroy
 * closes it. An interstitial ad is created only after the list is bound. It is reloaded each time
 * it closes and shown before an entry opens if one is ready.
 */
package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.adapter.ZikrAdapter;
import com.daldanor.azan.zikr.model.Zikr;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements ZikrAdapter.ZikrListener, so taps on a row or on its bookmark control arrive at
 * onZikrClick and onBookmarkClick.
 */
public class zikr_bookmark extends AppCompatActivity implements ZikrAdapter.ZikrListener {


    /**
     * Stays null when the database file does not exist; otherwise it is opened read-write and held
     * until onDestroy.
     */
    private SQLiteDatabase database;
    public InterstitialAd interstitialAd;
    /**
     * Stays null when there are no bookmarks, because onCreate returns before creating it.
     */
    private ZikrAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zikr_bookmark);

        Toolbar toolbar = findViewById(R.id.toolbar);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        assert toolbar != null;
        toolbar.setTitle(getResources().getString(R.string.bookmark_zikr));
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.zikr_bookmark_list);
        TextView noBookmarkText = findViewById(R.id.no_bookmark_result);

        // When the file is missing, onCreate returns here with an empty list, no empty-state text
        // and no ad.
        openDatabase();
        if (database == null) return;

        // Each call to loadBookmarks runs a fresh query, so the list is queried once here for the
        // empty check and again below to fill the adapter.
        if (loadBookmarks().isEmpty()) {
            noBookmarkText.setVisibility(View.VISIBLE);
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The map is keyed 0, 1, 2… in cursor order, so its keys serve as row positions.
        adapter = new ZikrAdapter(loadBookmarks(), this);
        recyclerView.setAdapter(adapter);


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading after the ad closes means a fresh ad can be ready for the next entry that is
        // opened.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**************
     * This method is used for calligraphy library to set the custom font
     * for the hole activity
     **************/
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, and Calligraphy then wraps the already-localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }

    /**
     * Listener of the bookmarks to open the zikr page when click
     */
    @Override
    public void onZikrClick(Zikr zikr) {

        // The ad is shown only if one has finished loading, and the page is started in either
        // case.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        // The entry's title and id travel as "zikr_title" and "zikr_id", the same keys
        // OneSignalHandler uses to open this page.
        Intent intent = new Intent(this, Zikr_Page.class);
        intent.putExtra("zikr_title", zikr.getTitle());
        intent.putExtra("zikr_id", zikr.getId());
        startActivity(intent);
    }

    @Override
    public void onBookmarkClick(Zikr zikr, int position) {
        // make the bookmark click reverse the operation
        if (!zikr.isBookmarked()) {
            database.execSQL("UPDATE category SET bookmarked='1' WHERE id=" + zikr.getId() + " ");
            zikr.setBookmarked(true);
            adapter.updateItem(position, zikr);
            Toast.makeText(this, getResources().getString(R.string.done_add_to_bookmark), Toast.LENGTH_LONG).show();
        } else {
            database.execSQL("UPDATE category SET bookmarked='0' WHERE id=" + zikr.getId() + " ");
            zikr.setBookmarked(false);
            adapter.updateItem(position, zikr);
            Toast.makeText(this, getResources().getString(R.string.done_remove_to_bookmark), Toast.LENGTH_LONG).show();
        }

        // Redraws the row so its bookmark control matches the updated model.
        if (adapter != null) adapter.notifyItemChanged(position);
    }

    // just load the bookmarked zikr and send it to the list
    private Map<Integer, Zikr> loadBookmarks() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When "words_marks" is unset it counts as true, so the "name" column is read; false
        // switches to "name_abstract".
        boolean word_style = prefs.getBoolean("words_marks", true);

        String DB_SELECT = "";
        String bookmarked = "1";
        String DB_TABLE      = "category";
        String DB_TITLE      = "name";
        String DB_TITLE_AR   = "name_abstract";
        String DB_COLUMN_ID  = "id";
        String DB_COLUMN_COUNTER  = "weight";
        String DB_COLUMN_BOOKMARKED  = "bookmarked";

        // Produces: SELECT * FROM category WHERE bookmarked = '1'.
        DB_SELECT = "SELECT * FROM "+DB_TABLE + " WHERE "+ DB_COLUMN_BOOKMARKED +" = '"+bookmarked+"'";

        Cursor cursor = database.rawQuery(DB_SELECT, null);

        Map<Integer, Zikr> bookmarks = new HashMap<>();
        // A null cursor or zero rows yields an empty map, which onCreate treats as "no bookmarks".
        if (cursor != null && cursor.getCount() > 0) {
            int index = 0;
            while (cursor.moveToNext()) {
                String zikrName;
                if (word_style){
                    zikrName = cursor.getString(cursor.getColumnIndex(DB_TITLE));
                }
                else {
                    zikrName = cursor.getString(cursor.getColumnIndex(DB_TITLE_AR));
                }

                int weight = cursor.getInt(cursor.getColumnIndex(DB_COLUMN_COUNTER));
                int id = cursor.getInt(cursor.getColumnIndex(DB_COLUMN_ID));
                int isBookmarked = cursor.getInt(cursor.getColumnIndex(DB_COLUMN_BOOKMARKED));

                // The weight is passed as text, e.g. 33 becomes "33". The flag is 1 for every row
                // here because the query filtered on it.
                Zikr zikr = new Zikr(id, zikrName, String.valueOf(weight), isBookmarked == 1);

                bookmarks.put(index, zikr);
                index++;
            }
            cursor.close();
        } else if (cursor != null)
            cursor.close();

        return bookmarks;
    }

    // check if the database is already exist open it
    private void openDatabase() {
        // This resolves to <files dir>/data/city_zikr.db. OPEN_READWRITE is needed by the UPDATE
        // statements.
        if (new File(getFilesDir(), "/data/city_zikr.db").exists()
                ) {
            database = SQLiteDatabase.openDatabase(getFilesDir() + "/data/city_zikr.db", null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    private void closeDatabase() {
        // Guards the case where openDatabase found no file and left the handle null.
        if (database != null) database.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDatabase();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow, enabled in onCreate, ends this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
