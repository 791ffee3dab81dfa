package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** J45: the audio categories from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // delayed messages come due
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoryRowsOpenTheirItemsAndMenuOpensDownloads() throws Exception {
        AudioLibrary activity = Robolectric.buildActivity(AudioLibrary.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.library_list);
        waitFor(() -> list.getChildCount() > 0);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Takbeer", ((TextView) list.getChildAt(1).findViewById(R.id.library_item_text)).getText());
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryContent.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", 0));

        shadowOf(activity).clickMenuItem(R.id.downloaded_sounds);
        assertEquals(ExistsAudioActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureShowsRetryAndRetryReloads() throws Exception {
        server.stop(0);
        AudioLibrary activity = Robolectric.buildActivity(AudioLibrary.class).setup().get();
        final View retryLayout = activity.findViewById(R.id.retry_layout);
        waitFor(() -> retryLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retryLayout.getVisibility());

        server = StubServer.start(18080);
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> retryLayout.getVisibility() == View.GONE);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.library_list)).getAdapter().getItemCount());
    }
}
