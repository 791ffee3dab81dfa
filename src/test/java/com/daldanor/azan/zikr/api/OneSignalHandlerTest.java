/*
 * Exercises the app's notification-opened handler by broadcasting to OneSignal's
 * NotificationOpenedReceiver with a payload shaped the way that receiver reads it, then checking
 * which activity the application starts. tap builds the payload, idles the main looper so the
 * broadcast and the handler run, and asserts that exactly one activity was started. The tests vary
 * the data's "key" field and the action button id, covering screen routing, a URL, rating with and
 * without a store app, and sharing.
 */
package com.daldanor.azan.zikr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AudioLibrary;
import com.daldanor.azan.zikr.activity.EmsaketRamadan;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.onesignal.NotificationOpenedReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push taps as a notification delivers them: through the manifest's NotificationOpenedReceiver to
 * the handler MyApplication registers.
 */
@RunWith(RobolectricTestRunner.class)
public class OneSignalHandlerTest {

    /**
     * Activities the handler starts are recorded on this application's shadow, which tap drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Taps a notification with the additional data {@code data} (none when null), on the action
     * button {@code button} when not null. Returns the one screen started: no launcher follows it.
     */
    private Intent tap(String data, String button) throws Exception {
        // The receiver expects "custom" as a JSON string nested in the payload, holding the
        // notification id under "i" and the additional data under "a".
        JSONObject custom = new JSONObject().put("i", "notification-1");
        if (data != null) custom.put("a", new JSONObject(data));
        JSONObject payload = new JSONObject().put("custom", custom.toString());
        // The tapped action button's id goes under actionSelected; when it is absent, the tap
        // counts as a tap on the notification body.
        if (button != null) payload.put("actionSelected", button);
        app.sendBroadcast(new Intent(app, NotificationOpenedReceiver.class)
                .putExtra("notificationId", 1)
                .putExtra("onesignal_data", payload.toString()));
        // Delivers the queued broadcast and anything it posts before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // A second start would mean the launcher or another screen followed the handler's own.
        assertNull("only the handler's screen starts", shadowOf(app).getNextStartedActivity());
        return started;
    }

    private Intent open(String data) throws Exception {
        return tap(data, null);
    }

    @Test
    public void tapOpensOnlyTheScreenItsKeyPicks() throws Exception {
        // The data carries only a title, yet the started Zikr_Page gets zikr_id 1.
        Intent zikr = open("{\"key\":\"zikr_page\",\"zikr_title\":\"T\"}");
        assertEquals(Zikr_Page.class.getName(), zikr.getComponent().getClassName());
        assertEquals("T", zikr.getStringExtra("zikr_title"));
        assertEquals(1, zikr.getIntExtra("zikr_id", 0));
        // The flags must be exactly these two; NEW_TASK is required when an activity is started
        // from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, zikr.getFlags());

        // No data: the main screen, as it opens from the launcher.
        Intent plain = open(null);
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("hot_link"));

        // azkar_list routes to MainActivity with hot_link "azkar", the same extra AzkarTest uses
        // to open that tab.
        assertEquals("azkar", open("{\"key\":\"azkar_list\"}").getStringExtra("hot_link"));
        assertEquals(EmsaketRamadan.class.getName(), open("{\"key\":\"emsakea\"}").getComponent().getClassName());
        assertEquals(AudioLibrary.class.getName(), open("{\"key\":\"library\"}").getComponent().getClassName());

        // The url key opens an ACTION_VIEW on the data's url value.
        Intent url = open("{\"key\":\"url\",\"url\":\"https://example.org/x\"}");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/x", url.getDataString());
    }

    @Test
    public void rateAndShareButtons() throws Exception {
        // The same details path is used for the market URI and the web store page.
        String store = "details?id=" + app.getPackageName();
        // With activity checks off, the market intent starts without needing a resolver.
        assertEquals("market://" + store, tap("{}", "rate").getDataString());

        // No store app: the web page is opened instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent resolves, so with checkActivities on, starting the market intent
        // fails and the handler falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web.getData(), tap("{}", "rate").getData());
        // Turned off again so that the share tap below is not rejected for lacking a resolver.
        shadowOf(app).checkActivities(false);

        Intent chooser = tap("{}", "share");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the recommend_to string, a newline, then the web store link.
        assertEquals(app.getString(R.string.recommend_to) + "\nhttp://play.google.com/store/apps/" + store,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
