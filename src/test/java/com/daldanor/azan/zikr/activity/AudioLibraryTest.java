/*
 * Runs AudioLibrary against the stub HTTP server, which StubServerRule starts once for the class.
 * The first test waits for the rows to load. It expects two categories, with "Takbeer" second, and
 * checks that tapping a row starts LibraryContent with its type. It also checks that the menu item
 * opens ExistsAudioActivity. The second test stops the server before opening, so the screen shows
 * its retry layout, then restarts the server and presses retry.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.StubServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;



/** The audio categories from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    /**
     * As a class rule, before() runs once before the first test and after() once after the last;
     * the retry test also calls them itself.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    @Test
    public void categoryRowsOpenTheirItemsAndMenuOpensDownloads() throws Exception {
        AudioLibrary activity = Robolectric.buildActivity(AudioLibrary.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.library_list);
        // The load completes asynchronously, so waitFor steps the main looper for up to about 10 s
        // until the first row is laid out.
        waitFor(() -> list.getChildCount() > 0);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Takbeer", ((TextView) list.getChildAt(1).findViewById(R.id.library_item_text)).getText());
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryContent.class.getName(), next.getComponent().getClassName());
        // The second category carries type 2. The default 0 would show that the extra was missing.
        assertEquals(2, next.getIntExtra("type", 0));

        shadowOf(activity).clickMenuItem(R.id.downloaded_sounds);
        assertEquals(ExistsAudioActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureShowsRetryAndRetryReloads() throws Exception {
        // The server is stopped so the request fails. before() below starts a new one, which
        // leaves a server for the rule's own after() to stop.
        server.after();
        AudioLibrary activity = Robolectric.buildActivity(AudioLibrary.class).setup().get();
        final View retryLayout = activity.findViewById(R.id.retry_layout);
        // waitFor returns quietly on timeout, so the assertion after it is what reports a failure.
        waitFor(() -> retryLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retryLayout.getVisibility());

        // The new server starts on the same port, so the retry reaches it.
        server.before();
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> retryLayout.getVisibility() == View.GONE);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.library_list)).getAdapter().getItemCount());
    }
}
