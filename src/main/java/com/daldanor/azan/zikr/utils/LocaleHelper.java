/*
 * Chooses the app language, stores it, and returns a context whose resources use it. applyLanguage
 * reads the saved code, falling back to the system language, and reduces it to Arabic or English
 * before updateLocale stores and applies it. On API 24 and above a new configured context is
 * returned, while older versions change the shared resources in place and return the same context.
 */
package com.daldanor.azan.zikr.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    public static Context applyLanguage(Context context) {
        String savedLanguage = loadSavedLanguage(context, Locale.getDefault().getLanguage());

        // An empty value only appears when reading preferences threw, so that failure falls back
        // to Arabic.
        if ("".equals(savedLanguage)) {
            return updateLocale(context, "ar");
        }

        if ("ar".equals(savedLanguage)) {
            return updateLocale(context, "ar");
        }

        // Every other code becomes English, so a saved or system language of fr is stored as en.
        return updateLocale(context, "en");
    }

    public static String getCurrentLanguage(Context context) {
        return loadSavedLanguage(context, Locale.getDefault().getLanguage());
    }

    private static Context updateLocale(Context context, String language) {
        // Storing the reduced code first means later reads return it instead of the system
        // default.
        persistLanguage(context, language);

        if (Build.VERSION.SDK_INT >= 24) {
            return updateResourcesApi24(context, language);
        } else
            return updateResourcesLegacy(context, language);
    }

    private static String loadSavedLanguage(Context context, String defaultLanguage) {
        String selectedLang = "";
        try {
            // This is the same key persistLanguage writes; until something is stored, the passed
            // default is returned.
            selectedLang = PreferenceManager.getDefaultSharedPreferences(context).getString("Locale.Helper.Selected.Language", defaultLanguage);

        } catch (RuntimeException e) {

        }
        return selectedLang;
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        editor.apply();
    }

    @TargetApi(24)
    private static Context updateResourcesApi24(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Callers must use this returned context, because the one passed in keeps its old
        // configuration.
        return context.createConfigurationContext(configuration);
    }

    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
