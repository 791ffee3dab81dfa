package com.daldanor.azan.zikr.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AudioLibrary;
import com.daldanor.azan.zikr.activity.EmsaketRamadan;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push taps as OneSignal hands them to the handler MyApplication registers (J68). */
@RunWith(RobolectricTestRunner.class)
public class OneSignalHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent tap(OSNotificationAction.ActionType type, String actionId, String data) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = type;
        result.action.actionID = actionId;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject(data);
        new OneSignalHandler(app).notificationOpened(result);
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent open(String data) throws Exception {
        return tap(OSNotificationAction.ActionType.Opened, null, data);
    }

    @Test
    public void openedKeyPicksTheScreen() throws Exception {
        Intent azkar = open("{\"key\":\"azkar_list\"}");
        assertEquals(MainActivity.class.getName(), azkar.getComponent().getClassName());
        assertEquals("azkar", azkar.getStringExtra("hot_link"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, azkar.getFlags());

        Intent zikr = open("{\"key\":\"zikr_page\",\"zikr_title\":\"T\"}");
        assertEquals(Zikr_Page.class.getName(), zikr.getComponent().getClassName());
        assertEquals("T", zikr.getStringExtra("zikr_title"));
        assertEquals(1, zikr.getIntExtra("zikr_id", 0));

        assertEquals(EmsaketRamadan.class.getName(), open("{\"key\":\"emsakea\"}").getComponent().getClassName());
        assertEquals(AudioLibrary.class.getName(), open("{\"key\":\"library\"}").getComponent().getClassName());

        Intent url = open("{\"key\":\"url\",\"url\":\"https://example.org/x\"}");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/x", url.getDataString());
    }

    @Test
    public void rateAndShareButtons() throws Exception {
        String store = "details?id=" + app.getPackageName();
        assertEquals("market://" + store,
                tap(OSNotificationAction.ActionType.ActionTaken, "rate", "{}").getDataString());

        // No store app: the web page is opened instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web.getData(), tap(OSNotificationAction.ActionType.ActionTaken, "rate", "{}").getData());
        shadowOf(app).checkActivities(false);

        Intent chooser = tap(OSNotificationAction.ActionType.ActionTaken, "share", "{}");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.recommend_to) + "\nhttp://play.google.com/store/apps/" + store,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
