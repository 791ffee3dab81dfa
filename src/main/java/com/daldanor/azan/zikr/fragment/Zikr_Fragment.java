/*
 * Lists the categories of an SQLite database found in the app's files directory and lets the user
 * open, bookmark and search them. onActivityCreated opens the database and, if the file exists,
 * loads every category row into a map that feeds a ZikrAdapter. The adapter calls back into
 * onZikrClick, which starts Zikr_Page with the category title and id, and onBookmarkClick, which
 * flips the row's bookmarked column. The search view rebuilds the adapter from a LIKE query on
 * every keystroke, and closing it reloads the full list. The database stays open for the
 * fragment's lifetime and is closed in onDestroy.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.daldanor.azan.zikr.activity.zikr_bookmark;
import com.daldanor.azan.zikr.adapter.ZikrAdapter;
import com.daldanor.azan.zikr.model.Zikr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Zikr_Fragment extends Fragment implements ZikrAdapter.ZikrListener {

  // zikr database
  private SQLiteDatabase database;
  private ZikrAdapter adapter;
  private RecyclerView recyclerView;
  private TextView emptyText;
  /**
   * Map from list key to category, rebuilt by loadCategories and replaced again when the search
   * closes.
   */
  private Map<Integer, Zikr> categories;

  public Zikr_Fragment() {

    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of this fragment
   *
   * @return A new instance of this fragment.
   */
  public static Zikr_Fragment newInstance() {

    return new Zikr_Fragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.zikr_fragment, container, false);
    recyclerView = rootView.findViewById(R.id.zikr_list);
    emptyText = rootView.findViewById(R.id.no_search_result);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    // any other set up code we put here.
    super.onActivityCreated(savedInstanceState);
    // init zikr database
    openDatabase();
    // Without a database, the layout manager and adapter are skipped and the list stays empty.
    if (database == null)
      return;
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Load list of categories categories
    categories = loadCategories();
    // send categories to adapter
    adapter = new ZikrAdapter(categories, this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onZikrClick(Zikr zikr) {

    // The host must be a MainActivity. The ad shows only if it has already loaded, and the page is
    // opened either way.
    if (((MainActivity) getActivity()).interstitialAd.isLoaded()) {
      ((MainActivity) getActivity()).interstitialAd.show();
    }
    Intent intent = new Intent(getActivity(), Zikr_Page.class);
    intent.putExtra("zikr_title", zikr.getTitle());
    intent.putExtra("zikr_id", zikr.getId());
    startActivity(intent);
  }

  @Override
  public void onBookmarkClick(Zikr zikr, int position) {

    // The database row is written first, and then the in-memory Zikr and the adapter row are
    // updated to match. Each click flips the state.
    if (!zikr.isBookmarked()) {
      // send query to database for save this zikr to bookmarked category
      database.execSQL("UPDATE " + "category" +
        " SET bookmarked='1'" +
        " WHERE id=" + zikr.getId() + " ");
      zikr.setBookmarked(true);
      adapter.updateItem(position, zikr);
      Toast.makeText(getActivity(), getResources().getString(R.string.done_add_to_bookmark), Toast.LENGTH_LONG).show();
    } else {
      database.execSQL("UPDATE " + "category" +
        " SET bookmarked='0'" +
        " WHERE id=" + zikr.getId() + " ");
      zikr.setBookmarked(false);
      adapter.updateItem(position, zikr);
      Toast.makeText(getActivity(), getResources().getString(R.string.done_remove_to_bookmark), Toast.LENGTH_LONG).show();
    }
    // Makes the RecyclerView rebind that row so the new bookmark state is drawn.
    if (adapter != null)
      adapter.notifyItemChanged(position);
  }

  // load Zikr categories
  private Map<Integer, Zikr> loadCategories() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Defaults to true, which shows the name column; false shows name_abstract.
    boolean wordsMarks = prefs.getBoolean("words_marks", true);

    Cursor cursor = database.rawQuery("SELECT * FROM category", new String[]{});
    Map<Integer, Zikr> categories = new HashMap<>();
    if (cursor != null && cursor.getCount() > 0) {
      // loop on categories and read them from DB
      while (cursor.moveToNext()) {
        // Column indexes are looked up per row; getColumnIndex gives -1 for a missing column.
        int index = cursor.getColumnIndex(wordsMarks ? "name" : "name_abstract");
        int indexNum = cursor.getColumnIndex("weight");
        int indexID = cursor.getColumnIndex("id");
        int indexBook = cursor.getColumnIndex("bookmarked");
        String text = cursor.getString(index);
        int num = cursor.getInt(indexNum);
        int id = cursor.getInt(indexID);
        int bookmarked = cursor.getInt(indexBook);
        // The key is id - 1, so ids 1..n give keys 0..n-1, and any gap in ids leaves a gap in
        // keys.
        categories.put(id - 1, new Zikr(id, text, String.valueOf(num), (bookmarked == 1)));
      }
    }
    if (cursor != null)
      cursor.close();

    return categories;
  }

  /**
   * Load the database for zikr azkar and prayers
   */
  private void openDatabase() {

    File dbFile = new File(getActivity().getFilesDir(), "/data/" + "city_zikr.db");
    if (dbFile.exists()) {
      database = SQLiteDatabase.openDatabase(getActivity().getFilesDir() + "/data/" + "city_zikr.db", null,
        SQLiteDatabase.OPEN_READWRITE);
    }
  }

  private void closeDatabase() {

    if (database != null) {
      database.close();
    }
  }

  /**
   * Make sure to close the database
   */
  @Override
  public void onDestroy() {

    super.onDestroy();
    // Closes the handle opened in onActivityCreated, after which no query may run.
    closeDatabase();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    inflater.inflate(R.menu.zikr_fragment_menu, menu);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Read once when the menu is built and captured by the listener, so a changed setting reaches
    // search results only after the menu is created again.
    final boolean wordsMarks = prefs.getBoolean("words_marks", true);

    SearchView searchView = (SearchView) menu.findItem(R.id.search_zikr).getActionView();

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {

        // Filtering already happens on each text change, so submitting does nothing more; true
        // marks the event as handled.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String s) {

        // The match always uses name_abstract, whatever column is shown, and an empty query
        // matches every row. The pattern is bound as an argument, so quotes need no escaping, but
        // % and _ typed by the user still act as wildcards. Without the database nothing is
        // searched.
        if (database == null)
          return true;
        Cursor cursor = database.rawQuery("SELECT * FROM category WHERE name_abstract LIKE ?",
          new String[]{"%" + s + "%"});
        if (cursor != null && cursor.getCount() > 0) {
          Map<Integer, Zikr> categories = new HashMap<>();
          // Search results are keyed 0, 1, 2 in cursor order, not by id - 1 as loadCategories
          // does, so bookmark clicks report positions within the results.
          int i = 0;
          // loop on categories and read them from DB
          while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex(wordsMarks ? "name" : "name_abstract");
            int indexNum = cursor.getColumnIndex("weight");
            int indexID = cursor.getColumnIndex("id");
            int indexBook = cursor.getColumnIndex("bookmarked");
            String text = cursor.getString(index);
            int num = cursor.getInt(indexNum);
            int id = cursor.getInt(indexID);
            int bookmarked = cursor.getInt(indexBook);
            categories.put(i, new Zikr(id, text, String.valueOf(num), (bookmarked == 1)));
            i += 1;
          }
          cursor.close();
          // A new adapter is built on every keystroke, and its callbacks still go to this
          // fragment.
          adapter = new ZikrAdapter(categories, Zikr_Fragment.this);
          recyclerView.setAdapter(adapter);
          emptyText.setVisibility(View.GONE);
        } else {
          if (cursor != null)
            cursor.close();
          // With no match, the list is emptied and the empty-result text shown.
          recyclerView.setAdapter(null);
          emptyText.setVisibility(View.VISIBLE);
        }

        return true;
      }
    });
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {

        // Reloads the full list, so bookmarks toggled in the search results show there too.
        // Without the database there is no list to restore.
        if (database == null)
          return false;
        categories = loadCategories();
        adapter = new ZikrAdapter(categories, Zikr_Fragment.this);
        recyclerView.setAdapter(adapter);

        // Returning false lets the SearchView carry out its default close behaviour after the
        // reload.
        return false;
      }
    });
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    if (id == R.id.action_settings_zikr) {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
    } else if (id == R.id.bookmark) {
      Intent intent = new Intent(getActivity(), zikr_bookmark.class);
      Bundle bundle = new Bundle();
      // The bundle is empty, so the bookmark screen starts with no extras.
      intent.putExtras(bundle);
      startActivity(intent);
    } else if (id == R.id.policy) {
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://policy.example/privacy-policy")));
    } else if (id == R.id.our_app_zikr) {
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
    }

    return super.onOptionsItemSelected(item);
  }
}
