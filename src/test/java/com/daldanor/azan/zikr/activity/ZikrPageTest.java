/*
 * Drives Zikr_Page under Robolectric after the launcher activity has built its database, and
 * checks tap counting, the move to the next zikr, the state after recreation, and the copy and
 * share menu items. The @Before method runs Splash_Screen first so the page's category query has
 * rows. It then opens category 2 with its title extra. shownPage asks the pager's adapter for the
 * fragment at the current item, so every check reads the view now on screen. The media-player
 * hooks are installed before the page is built so that the create listener can capture the player
 * the page makes.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Zikr_Page on the launcher's database, as a category row opens it. */
@RunWith(RobolectricTestRunner.class)
public class ZikrPageTest {

    /**
     * Kept so that recreatedPageKeepsItsZikr can rebuild the same activity through its controller.
     */
    private ActivityController<Zikr_Page> controller;
    private Zikr_Page page;
    /**
     * Holds the most recently created MediaPlayer, taken by the create listener; the first test
     * expects it to be playing after a completing tap.
     */
    private MediaPlayer tick;

    @Before
    public void openEveningCategory() {
        // Robolectric plays no media: any source gets a stand-in duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Must be registered before Zikr_Page.setup below, or the page's player would be built
        // before the listener exists and tick would stay null.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tick = player);
        // Runs the launcher only so that it writes the database Zikr_Page reads; without it,
        // category 2 would have no azkar to page through.
        Robolectric.buildActivity(Splash_Screen.class).setup();
        controller = Robolectric.buildActivity(Zikr_Page.class, new Intent()
                .putExtra("zikr_title", "أذكار المساء").putExtra("zikr_id", 2)).setup();
        page = controller.get();
    }

    private View shownPage() {
        // Looks up the fragment for getCurrentItem each call, so after the pager moves the
        // returned view follows it.
        Fragment f = (Fragment) page.viewPager.getAdapter()
                .instantiateItem(page.viewPager, page.viewPager.getCurrentItem());
        return f.getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private long vibrated() {
        // The shadow reports the duration of the latest vibrate call: 400 after a tap that reaches
        // a target, 100 after an ordinary tap in the test below.
        return shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void tapsCountAndTargetMovesToNextZikr() {
        // Category 2 holds a 1-tap zikr, then a 3-tap one; the first sits at the highest index.
        assertEquals(1, page.viewPager.getCurrentItem());
        View first = shownPage();
        assertEquals("أَمْسَيْنَا وَأَمْسَى الْمُلْكُ لِلَّهِ، وَالْحَمْدُ لِلَّهِ", text(first, R.id.zikr_item_text));
        // One tap on a target of 1 completes the zikr: the count reads "1 / 1", the tick sound
        // plays, the longer 400 vibration fires and the pager steps from index 1 to 0.
        first.findViewById(R.id.scroll_lay).performClick();
        assertEquals("1 / 1", text(first, R.id.progressBar_text_count));
        assertTrue(tick.isPlaying());
        assertEquals(400, vibrated());
        assertEquals(0, page.viewPager.getCurrentItem());

        View second = shownPage();
        // The footer is a second tap area; one tap of 3 leaves "1 / 3" and gives only the 100
        // vibration, so the pager stays.
        second.findViewById(R.id.zikr_fotter).performClick();
        assertEquals("1 / 3", text(second, R.id.progressBar_text_count));
        assertEquals(100, vibrated());
        // Reset sets the count back to zero and keeps the target of 3.
        second.findViewById(R.id.reset_counter).performClick();
        assertEquals("0 / 3", text(second, R.id.progressBar_text_count));
    }

    @Test
    public void recreatedPageKeepsItsZikr() {
        // recreate tears the activity down and builds a new one, so page is reassigned; the old
        // instance's pager is no longer shown.
        page = controller.recreate().get();
        View shown = shownPage();
        assertEquals("أَمْسَيْنَا وَأَمْسَى الْمُلْكُ لِلَّهِ، وَالْحَمْدُ لِلَّهِ", text(shown, R.id.zikr_item_text));
        // The position label counts from 1 over 2 azkar, even though this zikr sits at pager index
        // 1.
        assertEquals("1 " + page.getString(R.string.off) + " 2", text(shown, R.id.zikr_numOfnum));
        assertEquals("0 / 1", text(shown, R.id.progressBar_text_count));
    }

    @Test
    public void copyAndShareTheShownZikr() {
        // Both copy and share use the zikr text, a newline, then its note line, as this expected
        // value shows.
        String zikr = "أَمْسَيْنَا وَأَمْسَى الْمُلْكُ لِلَّهِ، وَالْحَمْدُ لِلَّهِ\nيقال في المساء";
        shadowOf(page).clickMenuItem(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(zikr, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(page.getString(R.string.done_copy), ShadowToast.getTextOfLatestToast());

        shadowOf(page).clickMenuItem(R.id.zikr_share);
        // Share starts a chooser; the ACTION_SEND it wraps is read from EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(page.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is the category title passed as zikr_title when the page was opened.
        assertEquals("أذكار المساء", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(zikr, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
