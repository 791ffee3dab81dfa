/*
 * Reacts when a push notification is tapped. A tap on the "rate" or "share" action button opens
 * the store listing or a share chooser. A plain open reads "key" from the extra data and routes to
 * MainActivity with a hot_link extra, to Zikr_Page, EmsaketRamadan or AudioLibrary, or to an
 * external URL. Every intent started here carries FLAG_ACTIVITY_NEW_TASK, which Android requires
 * when starting from a context that is not an activity.
 */
package com.daldanor.azan.zikr.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AudioLibrary;
import com.daldanor.azan.zikr.activity.EmsaketRamadan;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalHandler implements OneSignal.NotificationOpenedHandler {

    private Context context;

    public OneSignalHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            // Action buttons with any other id do nothing.
            if (result.action.actionID.equals("rate")) {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            } else if (result.action.actionID.equals("share")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.recommend_to) + "\n" +
                        "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                Intent intentChooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via));
                intentChooser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intentChooser);
            }
        } else if (actionType == OSNotificationAction.ActionType.Opened) {
            // The default target: missing data, a missing key or an unknown key opens MainActivity
            // with no extra.
            Intent intent = new Intent(context, MainActivity.class);

            if (data != null) {
                // Passing null as the fallback makes a missing "key" come back as null, which
                // skips the routing.
                String key = data.optString("key", null);
                if (key != null) {
                    if (key.equals("azkar_list")) {
                        intent.putExtra("hot_link", "azkar");

                    } else if (key.equals("zikr_page")) {
                        String title = data.optString("zikr_title", null);
                        // The zikr id falls back to 1 when the payload lacks a usable "zikr_id".
                        int id = data.optInt("zikr_id", 1);

                        intent = new Intent(context, Zikr_Page.class);
                        intent.putExtra("zikr_title", title);
                        intent.putExtra("zikr_id", id);

                    } else if (key.equals("mosque")) {
                        intent.putExtra("hot_link", "mosque");

                    } else if (key.equals("emsakea")) {

                        intent = new Intent(context, EmsaketRamadan.class);

                    } else if (key.equals("library")) {

                        intent = new Intent(context, AudioLibrary.class);

                    } else if (key.equals("url")) {

                        // This branch starts its own intent and returns, so the final setFlags
                        // below never replaces its flags.
                        String url = data.optString("url",  "");

                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                        return;
                    }
                }
            }

            // setFlags replaces any flags set earlier, giving every routed screen exactly these
            // two.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

}
