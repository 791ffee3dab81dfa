/*
 * Robolectric test of the bookmarks screen against the database prepared by the splash. It first
 * checks the empty-state view, then marks category 3 as bookmarked directly in SQLite and checks
 * the listed row and the intent its click starts.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookmarks screen, on the launcher's database. */
@RunWith(RobolectricTestRunner.class)
public class ZikrBookmarkTest {

    @Test
    public void listsBookmarkedCategoriesOrSaysNone() {
        // Only run for its side effect of setting up the database file the bookmarks screen reads.
        Robolectric.buildActivity(Splash_Screen.class).setup();
        zikr_bookmark none = Robolectric.buildActivity(zikr_bookmark.class, new Intent()).setup().get();
        // With no bookmarked category, the empty-result view is shown.
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_bookmark_result).getVisibility());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir()
                + "/data/city_zikr.db", null, SQLiteDatabase.OPEN_READWRITE);
        // Bookmarks are stored as the text '1' in the category row, so setting it here stands in
        // for bookmarking through the UI.
        db.execSQL("UPDATE category SET bookmarked='1' WHERE id=3");
        db.close();
        zikr_bookmark screen = Robolectric.buildActivity(zikr_bookmark.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.zikr_bookmark_list);
        // Without a measure and layout pass the RecyclerView binds no view holders, and the lookup
        // of position 0 would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("أَذْكَارُ بَعْدَ الصَّلَاةِ", ((TextView) row.findViewById(R.id.zikr_text)).getText().toString());

        row.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Zikr_Page.class.getName(), started.getComponent().getClassName());
        // The click passes the category id through the zikr_id extra; 0 is the fallback if the
        // extra is missing.
        assertEquals(3, started.getIntExtra("zikr_id", 0));
    }
}
