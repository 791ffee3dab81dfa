/*
 * Runs DownloadService to failure in three ways and reads the text of its notification 789 each
 * time. The three cases are nothing listening on the port, a reachable server with no free space
 * registered for the files directory, and an item answered with 404. Every failure broadcasts
 * notify_adapter with download_failed; only the notification text tells a disk error apart.
 */
package com.daldanor.azan.zikr.service;

import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.daldanor.azan.zikr.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** How a download ends when it cannot be done. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one download and returns the text of its final notification. */
    private String download(String url) throws Exception {
        // The download ends asynchronously, so old broadcasts are cleared and waitFor polls until
        // the first new one arrives.
        shadowOf(app).clearBroadcastIntents();
        DownloadService service = Robolectric.buildService(DownloadService.class,
                new Intent().putExtra("url", url)).create().startCommand(0, 1).get();
        assertEquals(789, shadowOf(service).getLastForegroundNotificationId());
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent done = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("notify_adapter", done.getAction());
        // msgRes holds a string resource id, and it is the same id for every kind of failure.
        assertEquals(R.string.download_failed, done.getIntExtra("msgRes", -1));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(789);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        // Nothing listens on port 1: every retry fails.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        assertEquals(app.getString(R.string.download_failed), download("http://127.0.0.1:1/audio/takbeer.mp3"));

        // Zero free and available blocks, so the same kind of download should now fail with the
        // disk-error text.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 0, 0);
        // The server is stopped in finally so that a failed assertion does not leave port 18080
        // bound for later tests.
        HttpServer server = StubServer.start(18080);
        try {
            assertEquals(app.getString(R.string.download_failed_disk_error), download("http://127.0.0.1:18080/audio/takbeer.mp3"));
            // An item the server does not have: every try gets 404.
            assertEquals(app.getString(R.string.download_failed), download("http://127.0.0.1:18080/audio/missing.mp3"));
        } finally {
            server.stop(0);
        }
    }
}
