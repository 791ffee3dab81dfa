/*
 * Static helpers used across the app: the display width in pixels, single-colour tinting of a
 * drawable resource, a connectivity check, listing a directory's media file names by extension,
 * the installed version name, mm:ss formatting of durations and a check for a running service. The
 * methods keep no state and do not depend on each other, except that the media filter calls
 * isSupportedMediaFile, which relies on getFileExtension.
 */
package com.daldanor.azan.zikr.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public static int getScreenWidth(Context context) {
        // The result is the width in physical pixels of the default display, read from its current
        // metrics.
        WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWinMgr.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static Drawable tintDrawable(Context context, int colorResId, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        int color = ContextCompat.getColor(context, colorResId);
        // wrap gives a drawable that DrawableCompat can work with across API levels. mutate gives
        // it its own state, so the colour filter does not spread to other drawables loaded from
        // the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable);
        wrapped.mutate();

        int r = ((color & 0xFF0000) / 0x00FFFF);
        int g = (color & 0xFF00) / 0xFF;
        int b = color & 0xFF;

        // The first four columns of each RGB row are zero, so the source colour is dropped and
        // each channel becomes the constant in its last column. The alpha row keeps the source
        // alpha, so the icon's shape survives the tint.
        float[] matrix = {
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, 1, 0
        };

        wrapped.setColorFilter(new ColorMatrixColorFilter(matrix));
        return wrapped;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Returns false when no network is active, or when the active network is not both
            // available and connected.
            return (connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected());
        }

        return false;
    }

    public static ArrayList<String> listSupportedFiles(String path){
        ArrayList<String> names = new ArrayList<>();
        File file = new File(path);
        // listFiles returns null when the path is missing or is not a directory, and then the list
        // stays empty. Only bare file names are collected, not full paths.
        File[] list = file.listFiles();
        if(list != null && list.length > 0){
            for (File aList : list) {
                if (AppUtils.isSupportedMediaFile(aList.getName())) {
                    names.add(aList.getName());
                }
            }
        }
        return names;
    }

    public static boolean isSupportedMediaFile(String path){
        String type = getFileExtension(path);
        // A name with no usable extension is unsupported. An extension that MediaFormat.valueOf
        // rejects with IllegalArgumentException is also reported as false instead of being thrown.
        if(type == null) return false;
        MediaFormat format;
        try {
            format = MediaFormat.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException ex){
            return false;
        }
        return format != null ;
    }

    public static String getFileExtension(String Path){
        int dot_index = Path.lastIndexOf('.');
        // Because the dot must be past index 0, "song.mp3" gives "mp3", while ".mp3" and "song"
        // give null and "song." gives an empty string.
        if(dot_index > 0){
            return Path.substring(dot_index + 1);
        }
        return null;
    }

    public static String getAppVersionName(Context context) {
        String v = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    public static String formatDuration(long millis) {
        // Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        return String.format(Locale.getDefault(),
                "%02d:%02d", minutes , seconds);
    }

    public static boolean isServiceRunning(Context context , Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A service matches only on its fully qualified class name, checked against the services
        // the system reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

}
