/*
 * Tests the azkar list tab of MainActivity, opened through the hot_link extra, on the database
 * Splash_Screen writes. openAzkarTab runs the launcher only when asked, so one test can see the
 * tab with no database file. row idles the looper before asking for a view holder, and bookmarked
 * reads the category table straight from the file to check the stored flag rather than the icon.
 * The tests cover row content, opening a category, toggling a bookmark, search filtering and
 * restoring, and the toolbar menu.
 */
package com.daldanor.azan.zikr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.daldanor.azan.zikr.activity.zikr_bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The azkar tab of MainActivity, on the database the launcher builds. */
@RunWith(RobolectricTestRunner.class)
public class AzkarTest {

    /**
     * Set by openAzkarTab; the helpers and menu clicks all go through this instance.
     */
    private MainActivity main;

    /** The launcher builds the DB on first run; the azkar tab is opened by hot_link as a widget does. */
    private RecyclerView openAzkarTab(boolean withDatabase) {
        // Skipping the launcher leaves no database file, which
        // missingDatabaseLeavesListWithoutAdapter depends on.
        if (withDatabase) Robolectric.buildActivity(Splash_Screen.class).setup();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("hot_link", "azkar")).setup().get();
        // Lets the tab switch and list setup, posted to the main looper, finish before the list is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.zikr_list);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out yet, so pending
        // layout is run first.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private long bookmarked(int id) {
        // Opened fresh on each call, so the value read reflects each click just made, not an
        // earlier handle's view.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                main.getFilesDir() + "/data/city_zikr.db", null, SQLiteDatabase.OPEN_READONLY);
        long flag = DatabaseUtils.longForQuery(db,
                "SELECT bookmarked FROM category WHERE id=?", new String[]{String.valueOf(id)});
        db.close();
        return flag;
    }

    @Test
    public void categoriesShowNameAndWeight() {
        RecyclerView list = openAzkarTab(true);
        // The launcher's database yields 4 categories; row 1 shows a count of 2, matching the two
        // azkar Zikr_Page pages through for category 2.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("أَذْكَارُ الْمَسَاءِ", text(row(list, 1), R.id.zikr_text));
        assertEquals("2", text(row(list, 1), R.id.zikr_count));
    }

    @Test
    public void missingDatabaseLeavesListWithoutAdapter() {
        RecyclerView list = openAzkarTab(false);
        // Without a database no adapter is set; the search steps below check that typing, clearing
        // and closing do not create one or fail.
        assertNull(list.getAdapter());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_zikr).getActionView();
        search.setIconified(false);
        search.setQuery("المساء", false);
        search.setQuery("", false);
        search.findViewById(R.id.search_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.getAdapter());
    }

    @Test
    public void rowTapOpensZikrPage() {
        // Row 2 opens category id 3 with its displayed name as the title, as Zikr_Page expects its
        // extras.
        row(openAzkarTab(true), 2).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Zikr_Page.class.getName(), started.getComponent().getClassName());
        assertEquals("أَذْكَارُ بَعْدَ الصَّلَاةِ", started.getStringExtra("zikr_title"));
        assertEquals(3, started.getIntExtra("zikr_id", 0));
    }

    @Test
    public void bookmarkIconTogglesStoredFlag() {
        RecyclerView list = openAzkarTab(true);
        // The first tap stores 1 in the bookmarked column of category 1 and shows the added toast;
        // the second tap stores 0 and shows the removed toast.
        row(list, 0).findViewById(R.id.zikr_list_bookmark).performClick();
        assertEquals(1, bookmarked(1));
        assertEquals(main.getString(R.string.done_add_to_bookmark), ShadowToast.getTextOfLatestToast());

        row(list, 0).findViewById(R.id.zikr_list_bookmark).performClick();
        assertEquals(0, bookmarked(1));
        assertEquals(main.getString(R.string.done_remove_to_bookmark), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersByPlainNameAndCloseRestores() {
        RecyclerView list = openAzkarTab(true);
        View empty = main.findViewById(R.id.no_search_result);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_zikr).getActionView();

        // The query has no diacritics, yet it matches the row whose shown name carries them, and
        // only that one of the 4 rows.
        search.setQuery("المساء", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("أَذْكَارُ الْمَسَاءِ", text(row(list, 0), R.id.zikr_text));

        search.setQuery("xyz", false);
        // With no match the adapter is removed entirely, not emptied, and the no-result view is
        // shown.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Closing the search restores all 4 rows and hides the no-result view again.
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void menuOpensSettingsAndBookmarks() {
        openAzkarTab(true);
        // Each menu item starts its own activity, read in turn from the shadow's queue.
        shadowOf(main).clickMenuItem(R.id.action_settings_zikr);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.bookmark);
        assertEquals(zikr_bookmark.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
