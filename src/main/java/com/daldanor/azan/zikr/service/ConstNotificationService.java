/*
 * Long-running foreground service that counts down to the next prayer and refreshes an ongoing
 * notification and any timer widget once a minute. onStartCommand handles three actions:
 * START_WITH_TICK recomputes the times and restarts a CountDownTimer, STOP_TICK cancels it, and
 * UPDATE_WIDGET pushes the last values to the widget. computeTimes fills the shared fields that
 * onTick and the widget broadcast read: countdown, total interval, eqama minutes, name and icon. A
 * ScreenReceiver is registered on the first start so the screen state can stop and start ticking.
 * onDestroy schedules an immediate job while either feature is still in use.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.receivers.ScreenReceiver;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConstNotificationService extends Service {

    private NotificationManager notificationManager;
    private SharedPreferences prefs;
    private ScreenReceiver screenReceiver;
    private boolean started;
    private PowerManager.WakeLock wakeLock;
    private long nextPrayerTime; // in millis
    /**
     * Minutes left until eqama after the current prayer. A value of 0 hides that line in the
     * notification, and each one-minute tick lowers it by one.
     */
    private int eqamaRemaining; // in minutes
    private CountDownTimer timer;
    private String remainingTimeText;

    // remaining time in millis, used for the widget
    private long remainingTime;

    // total time in millis
    private long totalTime;

    // index of the current prayer
    private int currentIndex = -1;
    private String prayerName;
    private int iconRes;

    @Override
    public void onCreate() {

        // get partial wakelock
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");

        prefs = PreferenceManager.getDefaultSharedPreferences(ConstNotificationService.this);
        // On Android O and later the notification is posted even when the setting is off, so the
        // service always has a foreground notification there.
        if (prefs.getBoolean("const_notification", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (wakeLock != null) {
            // Each start command renews a ten-second timed hold on the wake lock.
            wakeLock.acquire(10 * 1000);
        }

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ConstNotificationService.this);
        }

        // register the screen receiver
        if (!started) {
            // The started flag stops repeated start commands from registering the receiver twice;
            // onDestroy clears it.
            registerScreenReceiver();
            started = true;
        }

        // a sticky restart delivers no intent
        if (intent == null) {
            // Returned early: the receiver is registered, but no countdown starts until a later
            // command with an action arrives.
            return START_STICKY;
        }

        if ("START_WITH_TICK".equals(intent.getAction())) {
            startTicking();
        } else if ("STOP_TICK".equals(intent.getAction())) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } else if ("UPDATE_WIDGET".equals(intent.getAction())) {
            updateWidget();
        }

        return START_STICKY;
    }

    private void updateWidget() {
        if (AzanHelper.hasTimerWidget(this)) {
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setPackage(getPackageName());
            // Sends the values last set by computeTimes or onTick: the two times in milliseconds
            // and the eqama value in minutes.
            intent.putExtra("WIDGET_REMAINING_TIME", remainingTime);
            intent.putExtra("WIDGET_TOTAL_TIME", totalTime);
            intent.putExtra("WIDGET_EQAMA_REMAINING_TIME", eqamaRemaining);
            sendBroadcast(intent);
        }
    }

    private void startTicking() {

        // re-initiate everything
        computeTimes();

        // cancel old timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // start new timer
        timer = new CountDownTimer(nextPrayerTime, 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
                remainingTimeText = formatRemaining(remainingTime);


                if (prefs.getBoolean("const_notification", false) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    updateNotification(
                            prayerName,
                            getHijriDate(),
                            remainingTimeText,
                            eqamaRemaining,
                            iconRes
                    );

                } // end if setting enabled


                updateWidget();

                // update eqama
                if (eqamaRemaining > 0) {
                    // Decremented after display, so the value computed by computeTimes is shown
                    // first.
                    eqamaRemaining--;
                }
            }

            @Override
            public void onFinish() {
                // on prayer time
                startTicking();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (started) {
            unregisterScreenReceiver();
            started = false;
        }

        // the countdown of this instance ends with it; the next start recomputes and restarts it
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        scheduleUpdateJob();

        // each timed acquisition may already have lapsed by itself
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    private void scheduleUpdateJob() {
        // With neither feature in use, the service stops instead of scheduling a job.
        if (!prefs.getBoolean("const_notification", false) &&
                !AzanHelper.hasTimerWidget(this)) {
            stopForeground(true);
            stopSelf();
        } else {

            // schedule the job
            new com.evernote.android.job.JobRequest.Builder("CONST_NOTIFICATION")
                    .startNow()
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        }
    }


    private void computeTimes() {

        ArrayList<Long> allRemainingTimesToday = AzanHelper.getMillisUntilPrayers(this, -1);
        // Removes by index 4, so positions here must match the list of prayer times below, which
        // drops the same index.
        allRemainingTimesToday.remove(4);

        int indexOfNextPrayer = AzanHelper.indexOfMinimum(allRemainingTimesToday);

        // index of current prayer
        int currentPrayer;
        // The current prayer is the one before the next, wrapping to the last entry. For example,
        // with five entries and the next at 0, the current one is 4.
        if (indexOfNextPrayer == 0) {
            currentPrayer = allRemainingTimesToday.size() - 1;
        } else {
            currentPrayer = indexOfNextPrayer - 1;
        }

        // The total interval depends only on the two prayer times, so it is recomputed only when
        // the current prayer changes.
        if (currentIndex != currentPrayer) {

            ArrayList<String> allPrayerTimesToday = AzanHelper.getPrayerTimes(this);
            allPrayerTimesToday.remove(4);


            // current prayer time
            DateTime currentPrayerJoda = DateTime.parse(
                    allPrayerTimesToday.get(currentPrayer),
                    DateTimeFormat.forPattern("HH:mm")
            );

            // next prayer time (nearest)
            DateTime nextPrayerJoda = DateTime.parse(
                    allPrayerTimesToday.get(indexOfNextPrayer),
                    DateTimeFormat.forPattern("HH:mm")
            );

            // total time between the two prayers
            totalTime = timeDifference(currentPrayerJoda, nextPrayerJoda);

            currentIndex = currentPrayer;
        }

        // Index 1 never gets an eqama countdown.
        if (currentPrayer != 1) {

            int eqamaDelay = Integer.valueOf(prefs.getString("eqama_delay", "15"));
            // Treats the current prayer's entry as the time until it comes round again, so a day
            // minus that entry is the time since it started. For example, 23 h 55 min left means 5
            // minutes have passed, and with a 15-minute delay eqamaRemaining becomes 15 - 5 = 10.
            long currentRemainingTime = 24 * 60 * 60 * 1000 - allRemainingTimesToday.get(currentPrayer);
            if (currentRemainingTime < eqamaDelay * 1000 * 60) {
                eqamaRemaining = eqamaDelay - (int) currentRemainingTime / 1000 / 60;
            } else {
                eqamaRemaining = 0;
            }

        } else {
            eqamaRemaining = 0;
        }

        prayerName = getPrayerName(indexOfNextPrayer);
        // The countdown starts from the next prayer's remaining time.
        nextPrayerTime = allRemainingTimesToday.get(indexOfNextPrayer).longValue();
        iconRes = getWidgetIconId(indexOfNextPrayer);

        remainingTimeText = formatRemaining(nextPrayerTime);
    }

    private long timeDifference(DateTime from, DateTime to) {
        long diff = to.getMillis() - from.getMillis();

        // A negative difference means the interval crosses midnight, so it is counted as
        // from-to-end-of-day plus start-of-day-to-to. For example, 20:00 to 05:00 gives 4 h + 5 h,
        // one second short because the end is 23:59:59.
        if (diff < 0) {
            DateTime max = DateTime.parse(
                    "23:59:59",
                    DateTimeFormat.forPattern("HH:mm:ss")
            );
            DateTime min = DateTime.parse(
                    "00:00",
                    DateTimeFormat.forPattern("HH:mm")
            );

            diff = max.getMillis() - from.getMillis()
                    + to.getMillis() - min.getMillis();
        }

        return diff;
    }

    private String getHijriDate() {

        String hijriMonths[] = getResources().getStringArray(R.array.hijri_months_name);
        DateTime today = AzanHelper.adjustHijriDate(this, DateTime.now());

        // Month of year is 1-based, hence the minus one when indexing the month-name array.
        return today.getDayOfMonth() + " " +
                hijriMonths[today.getMonthOfYear() - 1] + " " + today.getYear();
    }

    private String formatRemaining(long remainingTime) {

        // Shows whole hours and then the leftover minutes; for example, 5,400,000 ms formats as
        // "01 H : 30 M". Locale.ENGLISH keeps the digits ASCII.
        String hms = String.format(Locale.ENGLISH, "%02d H : %02d M",
                TimeUnit.MILLISECONDS.toHours(remainingTime),
                TimeUnit.MILLISECONDS.toMinutes(remainingTime) % TimeUnit.HOURS.toMinutes(1));

        return hms;
    }

    private String getPrayerName(int indexOfNextPrayer) {
        return getResources().getStringArray(R.array.prayer_names)[indexOfNextPrayer];
    }

    private int getWidgetIconId(int indexOfNextPrayer) {
        // Looks up a drawable named dash_widget_ followed by the index; getIdentifier returns 0
        // when no such drawable exists.
        return getResources().getIdentifier("dash_widget_" + indexOfNextPrayer, "drawable", getPackageName());
    }

    private void showNotification() {

        // First notification, posted from onCreate before any tick, with a fixed image and
        // remainingTimeText, which is still null when this runs from onCreate.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "prayer")
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
        }
        Intent intent = new Intent(this, Splash_Screen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.const_notification);
        contentView.setTextViewText(R.id.notification_remaining_time, remainingTimeText);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.dash_widget_0);

        contentView.setViewVisibility(R.id.notification_eqama_remaining,
                eqamaRemaining > 0 ? View.VISIBLE :
                        View.GONE);
        contentView.setTextViewText(R.id.notification_eqama_remaining,
                getString(R.string.for_eqama, eqamaRemaining));
        builder.setContent(contentView);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(getIconRes());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "prayer";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(
                    "prayer", name, importance
            );
            mChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(mChannel);
        }

        // ID 111 is shared with updateNotification, so each tick replaces this notification
        // instead of adding one.
        startForeground(111, builder.build());
    }

    private void updateNotification(String prayerName, String date, String remainingTimeText,
                                    int eqamaRemaining, int iconRes) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "prayer")
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
        }

        Intent intent = new Intent(this, Splash_Screen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.const_notification);
        contentView.setTextViewText(R.id.notification_next_prayer, prayerName);
        contentView.setTextViewText(R.id.notification_hijri_date, date);

        Spannable sb = null;
        if (remainingTimeText != null) {
            sb = new SpannableString(remainingTimeText);
            // Halves the size of the "H" and "M" letters so the digits stand out. This relies on
            // formatRemaining's layout, where each letter appears once.
            sb.setSpan(new RelativeSizeSpan(0.5f),
                    remainingTimeText.indexOf("H"),
                    remainingTimeText.indexOf("H") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(0.5f),
                    remainingTimeText.indexOf("M"),
                    remainingTimeText.indexOf("M") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (sb != null) {
            contentView.setTextViewText(R.id.notification_remaining_time, sb);
        }
        contentView.setImageViewResource(R.id.notification_image, iconRes);

        contentView.setViewVisibility(R.id.notification_eqama_remaining,
                eqamaRemaining > 0 ? View.VISIBLE :
                        View.GONE);
        contentView.setTextViewText(R.id.notification_eqama_remaining,
                getString(R.string.for_eqama, eqamaRemaining));

        builder.setContent(contentView);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(getIconRes());

        notificationManager.notify(111, builder.build());

    }

    private int getIconRes() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    private void registerScreenReceiver() {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);

            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver();
            }
            // Registered at runtime on the service, so the receiver stays active only between this
            // call and unregisterScreenReceiver; any failure to register is ignored.
            registerReceiver(screenReceiver, filter);
        } catch (Exception ignore) {
        }
    }

    private void unregisterScreenReceiver() {
        try {
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
