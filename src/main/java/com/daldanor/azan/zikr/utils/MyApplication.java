/*
 * Sets up process-wide services when the app starts: OneSignal push handling, the android-job
 * manager with the app's job creator, and a default Calligraphy font. It also wraps the base
 * context with the context returned by LocaleHelper.applyLanguage, and calls that helper again on
 * configuration changes.
 */
package com.daldanor.azan.zikr.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.api.OneSignalHandler;
import com.daldanor.azan.zikr.job.AzanJobCreator;
import com.onesignal.OneSignal;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened notifications go to OneSignalHandler. Notifications that arrive while the app is
        // in front are shown as system notifications, and the device is unsubscribed when
        // notifications are disabled.
        OneSignal.startInit(MyApplication.this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new OneSignalHandler(MyApplication.this))
                .init();

        // android-job throws from this setting on Android N and later.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
            com.evernote.android.job.JobConfig.setAllowSmallerIntervalsForMarshmallow(true);
        // The creator is registered at startup so it is in place before any scheduled job runs in
        // this process.
        com.evernote.android.job.JobManager.create(MyApplication.this)
                .addJobCreator(new AzanJobCreator());

        // Sets the default font asset for Calligraphy; views can override it through the fontPath
        // attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Tajawal-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLanguage(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLanguage(getBaseContext());
    }
}
