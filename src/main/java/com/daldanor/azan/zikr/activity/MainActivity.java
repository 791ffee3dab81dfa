/*
 * Runs the app's main screen: a four-tab pager whose selected page sets the toolbar title, a
 * banner ad and a reusable interstitial ad, plus a chain of startup checks started from onCreate.
 * The checks show Huawei and manufacturer battery prompts, query a remote version string in the
 * background, refresh the timer widget and ask for notification-policy access when silencing after
 * azan is on. Choices made in those prompts persist in SharedPreferences so they stop reappearing,
 * and the battery flag is cleared whenever the installed version name changes. A "hot_link" intent
 * extra picks a starting tab once, guarded by a flag carried through saved instance state.
 */
package com.daldanor.azan.zikr.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.api.ApiClient;
import com.daldanor.azan.zikr.api.RetrofitCalls;
import com.daldanor.azan.zikr.fragment.MosqueFragment;
import com.daldanor.azan.zikr.fragment.Prayer_Fragment;
import com.daldanor.azan.zikr.fragment.QiblaCompassFragment;
import com.daldanor.azan.zikr.fragment.Zikr_Fragment;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded from a string array and indexed 0 to 3 by the toolbar, the adapter and the page
     * listener, so the array needs at least four entries.
     */
    private String[] tabTitles;
    private Toolbar toolbar;
    /**
     * Its own close listener requests a new ad, so after each dismissal another ad is loading for
     * the next display.
     */
    public InterstitialAd interstitialAd;
    /**
     * Becomes true once the hot-link tab has been applied; it is saved and restored so a recreated
     * screen, for example after rotation, does not jump back to the widget's tab over the user's
     * choice.
     */
    private boolean handledFromWidget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        toolbar = findViewById(R.id.toolbar);
        tabTitles = getResources().getStringArray(R.array.mani_tabs);
        // The page listener only fires on later selections, so the first tab's title is set here
        // by hand.
        toolbar.setTitle(tabTitles[0]);
        setSupportActionBar(toolbar);

        //Setup view pager
        final ViewPager viewPager = findViewById(R.id.main_view_pager);
        // Must run after tabTitles is loaded, because the adapter and the tabs read their titles
        // from it.
        setupViewPager(viewPager);

        // Check battery optimization as soon as the application launched
        checkBatteryOptimization();

        // check for update
        checkForUpdate();

        // init admob
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // init ads with banner and full screen ad
        final AdView adView = findViewById(R.id.main_ads);
        // Visibility follows the outcome of this request through the listener below.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown only after an ad has filled, so an empty slot never takes layout space.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Any load error collapses the view so the layout reclaims the space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // An interstitial is shown once per load, so a new request right after closing
                // keeps one ready for the next call to show.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        AzanHelper.updateTimerWidget(this);

        // check for silent policy state
        checkSilentPolicy();

        // open the requested tab if launched from a widget. A recreated instance reads the saved
        // flag here, because onRestoreInstanceState only runs after onCreate.
        if (savedInstanceState != null)
            handledFromWidget = savedInstanceState.getBoolean("handle_from_widget");
        // Skipped when the extra is missing or when the flag restored from savedInstanceState is
        // already true.
        if (getIntent().getStringExtra("hot_link") != null && !this.handledFromWidget) {
            // Posting defers the page change until the pager has run a layout pass with its
            // adapter. The indices follow the addFragment order in setupViewPager: 1 is azkar, 2
            // mosque, 3 compass. Any other value leaves the first tab showing but still sets the
            // flag.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getStringExtra("hot_link").equals("compass"))
                        viewPager.setCurrentItem(3);
                    else if (getIntent().getStringExtra("hot_link").equals("mosque"))
                        viewPager.setCurrentItem(2);
                    else if (getIntent().getStringExtra("hot_link").equals("azkar"))
                        viewPager.setCurrentItem(1);
                    // Keeps a later pass, or a recreated instance, from jumping to the widget's
                    // tab again.
                    handledFromWidget = true;
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the widget flag so a restored instance can read it back in onCreate.
        outState.putBoolean("handle_from_widget", handledFromWidget);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same saved value onCreate already applied, so the field matches the bundle
        // either way.
        this.handledFromWidget = savedInstanceState.getBoolean("handle_from_widget");
    }

    /*
     *  Check whether the app may change the ringer mode and interruption filter
     *  when silent after azan is active; if not, show a permission dialog.
     *  - Android N and above
     */
    private void checkSilentPolicy() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Notification policy access and its settings screen exist only from Android N, so older
        // versions skip the whole check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (sharedPref.getBoolean("silent_after_azan_active", false)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // With access already granted the silent feature can change the ringer, so no
                // dialog is needed.
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    return;
                } else {
                    new MaterialDialog.Builder(this).title(R.string.attention)
                            .content(R.string.silent_permission_dialog_content)
                            .positiveText(R.string.settings)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Opens the system list of apps with Do Not Disturb access;
                                    // the result is not checked here, so the next launch runs the
                                    // same test again.
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
            }
        }
    }

    /*
     *  Show the manufacturer specific battery optimization message.
     */
    private void checkBatteryOptimization() {
        // The Huawei prompt runs first and keeps its own "ProtectedApps" preferences, so it
        // ignores the version reset and manufacturer choice below.
        showProtectedAppsDialog();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // in case a new version installed, reset Alert each time.
        if (!AppUtils.getAppVersionName(this).equals(sharedPref.getString("saved_version", "1.0"))) {
            sharedPref.edit().putBoolean("alert_battery_optimization", false).apply();
            sharedPref.edit().putString("saved_version", AppUtils.getAppVersionName(this)).apply();
        }

        // The manufacturer is matched case-insensitively by substring and the first match wins;
        // makers outside these four get no dialog.
        if (!sharedPref.getBoolean("alert_battery_optimization", false)) {
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                showSamsungDialog();
            } else if (Build.MANUFACTURER.toLowerCase().contains("infinix")) {
                showInfinixDialog();
            } else if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                showXiaomiDialog();
            } else if (Build.MANUFACTURER.toLowerCase().contains("oppo")) {
                showOppoDialog();
            }
        }
    }

    /**
     * Only informs: the sole button is OK, and the checkbox writes its state straight into
     * alert_battery_optimization.
     */
    private void showOppoDialog() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        new MaterialDialog.Builder(this).title(R.string.attention)
                .content(R.string.oppo_dialog_content)
                .positiveText(R.string.ok)
                // Add checkbox prompt
                .checkBoxPrompt(getString(R.string.dont_show), sharedPref.getBoolean("alert_battery_optimization", false), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle is written at once, so the choice holds even when the dialog
                        // is dismissed without pressing OK.
                        if (isChecked) {
                            sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
                        } else {
                            sharedPref.edit().putBoolean("alert_battery_optimization", false).apply();
                        }
                    }
                })
                .show();
    }

    /**
     * Same flow as showOppoDialog, with Xiaomi text.
     */
    private void showXiaomiDialog() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        new MaterialDialog.Builder(this).title(R.string.attention)
                .content(R.string.xiaomi_dialog_content)
                .positiveText(R.string.ok)
                // Add checkbox prompt
                .checkBoxPrompt(getString(R.string.dont_show), sharedPref.getBoolean("alert_battery_optimization", false), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
                        } else {
                            sharedPref.edit().putBoolean("alert_battery_optimization", false).apply();
                        }
                    }
                })
                .show();
    }

    /*
     * Show Infinix battery optimization message
     */
    private void showInfinixDialog() {
        // Same flow as showOppoDialog, with Infinix text.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        new MaterialDialog.Builder(this).title(R.string.attention)
                .content(R.string.infinix_dialog_content)
                .positiveText(R.string.ok)
                // Add checkbox prompt
                .checkBoxPrompt(getString(R.string.dont_show), sharedPref.getBoolean("alert_battery_optimization", false), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
                        } else {
                            sharedPref.edit().putBoolean("alert_battery_optimization", false).apply();
                        }
                    }
                })
                .show();
    }

    /*
     *  Show Samsung battery setting when first launched
     */
    private void showSamsungDialog() {
        // Targets the Smart Manager battery screen; NEW_TASK is set on the intent before it is
        // tested and started.
        final Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the first package is tested; when nothing resolves the flag is set to true, so no
        // further prompt comes until the next version reset.
        if (canResolveIntent(intent)) {
            new MaterialDialog.Builder(this).title(R.string.samsung_dialog_title)
                    .content(R.string.samsung_dialog_content)
                    .positiveText(R.string.smart_manager)
                    .negativeText(R.string.cancel)
                    // Add checkbox prompt
                    .checkBoxPrompt(getString(R.string.dont_show), sharedPref.getBoolean("alert_battery_optimization", false), new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
                            } else {
                                sharedPref.edit().putBoolean("alert_battery_optimization", false).apply();
                            }
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // When starting the first package throws, the same activity class is
                            // tried under the second package name.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    // With neither start working, the user is told and the flag is
                                    // set so the prompt stops.
                                    Toast.makeText(MainActivity.this, getString(R.string.smart_manager_not_found), Toast.LENGTH_LONG).show();
                                    sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
                                }
                            }
                        }
                    })
                    .show();
        } else {
            sharedPref.edit().putBoolean("alert_battery_optimization", true).apply();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied first and the result is then wrapped for Calligraphy, so
        // the views inflated here get both the locale and the fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }

    /*
     *  Set up the pager adapter and the tinted tab icons
     */
    private void setupViewPager(final ViewPager viewPager) {
        // The icon order must match the addFragment order below, since tab i takes tabIcons[i].
        int[] tabIcons = {R.drawable.ic_access_time_black_24dp,
                R.drawable.book_open_page_variant,
                R.drawable.noticication_icon,
                R.drawable.compass_outline};

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(Prayer_Fragment.newInstance(), tabTitles[0]);
        adapter.addFragment(Zikr_Fragment.newInstance(), tabTitles[1]);
        adapter.addFragment(MosqueFragment.newInstance(), tabTitles[2]);
        adapter.addFragment(QiblaCompassFragment.newInstance(), tabTitles[3]);
        // With four pages, a limit of 3 keeps every fragment alive off screen, so switching tabs
        // does not rebuild their views.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's titles, so the icons and the font
        // can only be set after this call.
        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.getTabAt(0).setIcon(AppUtils.tintDrawable(this, R.color.PrimaryText, tabIcons[0]));
        tabLayout.getTabAt(1).setIcon(AppUtils.tintDrawable(this, R.color.PrimaryText, tabIcons[1]));
        tabLayout.getTabAt(2).setIcon(AppUtils.tintDrawable(this, R.color.PrimaryText, tabIcons[2]));
        tabLayout.getTabAt(3).setIcon(AppUtils.tintDrawable(this, R.color.PrimaryText, tabIcons[3]));
        // The tab label views exist only after the tabs above are built, which is why the font is
        // applied here.
        applyFontToViews(tabLayout, "fonts/Tajawal-Regular.ttf");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes tabTitles in the same order the fragments were added.
                toolbar.setTitle(tabTitles[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Walks the view tree depth first, setting the font on each TextView and recursing into nested
     * groups; other views are left alone.
     */
    private void applyFontToViews(ViewGroup viewGroup, String fontPath) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (TextView.class.isAssignableFrom((viewGroup.getChildAt(i)).getClass())) {
                CalligraphyUtils.applyFontToTextView((viewGroup.getChildAt(i)).getContext(), (TextView) viewGroup.getChildAt(i), fontPath);
            } else if (ViewGroup.class.isAssignableFrom((viewGroup.getChildAt(i)).getClass())) {
                applyFontToViews((ViewGroup) viewGroup.getChildAt(i), fontPath);
            }
        }
    }

    /*
     *  Extend FragmentPagerAdapter for the main viewPager to manage
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept in step with titles by addFragment, so index i holds the fragment for tab i and
         * titles index i its label.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance; FragmentPagerAdapter asks for an item only when the
            // fragment manager has no fragment for that position yet.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        void addFragment(final Fragment fragment, final String tabTitle) {
            this.fragments.add(fragment);
            this.titles.add(tabTitle);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return this.titles.get(position);
        }
    }

    /*
     * Show the Huawei protected apps setting dialog if that setting exists.
     * @showProtectedAppsDialog()
     * @canResolveIntent()
     * @openProtectedAppsSettings()
     */
    private void showProtectedAppsDialog() {
        // This prompt uses its own preferences file and key, separate from
        // alert_battery_optimization.
        final SharedPreferences sp = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        if (!sp.getBoolean("skipProtectedAppsMessage", false)) {
            final SharedPreferences.Editor editor = sp.edit();
            final Intent huaweiProtectedApps = new Intent();
            huaweiProtectedApps.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // Resolves only where the Huawei system manager activity is present; elsewhere the
            // flag is set to true so the test is skipped on later launches.
            if (canResolveIntent(huaweiProtectedApps)) {
                AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                dontShowAgain.setText(getResources().getString(R.string.dont_show));
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle writes the checked state at once, so unchecking brings the
                        // prompt back next launch.
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.huawei_protected_apps)).setMessage(getResources().getString(R.string.huawei_alert_msg)).setView(dontShowAgain)
                        .setPositiveButton(getResources().getString(R.string.protected_apps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openProtectedAppsSettings();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    private boolean canResolveIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category; one
        // match or more counts as resolvable.
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    private void openProtectedAppsSettings() {
        try {
            String cmd;

            // The activity is started through the shell activity manager command rather than
            // startActivity; an IOException from exec is dropped.
            cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            // From Jelly Bean MR1 the user serial is added so the screen opens for the current
            // user.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String userSerial = getUserSerialNumber();
                cmd += " --user " + userSerial;
            }
            Runtime.getRuntime().exec(cmd);

        } catch (IOException ignored) {
        }
    }

    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection and returns
     * the serial as a decimal string, or "" when the service is missing, the result is null or a
     * reflective step fails.
     */
    private String getUserSerialNumber() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";
        try {
            Object myUserHandle = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null).invoke(android.os.Process.class);
            Long userSerial = (Long) userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass()).invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    private void checkForUpdate() {
        RetrofitCalls service = ApiClient.getInstance().getService();
        // With no service the update check is skipped without notice.
        if (service == null) {
            return;
        }

        Call<String> call = service.updateCheck();
        // enqueue runs the request in the background; on Android, Retrofit delivers the callbacks
        // on the main thread, so the dialog can be built in them.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String currentVersionName = AppUtils.getAppVersionName(MainActivity.this);
                // An empty body ends the check with no dialog.
                if (response.body() == null) return;

                try {
                    // The body is read as a dotted version name and compared with the installed
                    // one.
                    if (isNewerVersion(response.body(), currentVersionName)) {
                        new MaterialDialog.Builder(MainActivity.this).title(R.string.update_title)
                                .content(R.string.update_msg)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The market scheme opens the store app; if no app handles
                                        // it, ActivityNotFoundException sends the user to the web
                                        // page instead.
                                        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        try {
                                            startActivity(marketIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                                            + getPackageName()));
                                            startActivity(intent);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Any failure while building the dialog is reported along with the received
                    // body.
                    Crashlytics.log("Crash while CheckForUpdate");
                    Crashlytics.setString("new version", response.body());
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // do nothing
            }
        });
    }

    /*
     * Split both version names into integer parts and compare them one by one,
     * missing parts count as 0.
     * Returns true only if latest is higher than current.
     * Returns false in case of an exception, so no update dialog is shown then.
     */
    private boolean isNewerVersion(String latest, String current) {
        try {
            // The dot is escaped because split takes a regular expression.
            String[] latestV = latest.split("\\.");
            String[] currentV = current.split("\\.");

            List<Integer> latestParts = new ArrayList<Integer>();
            List<Integer> currentParts = new ArrayList<Integer>();

            for (String s : latestV) {
                // A non-numeric part such as "1.2-beta" throws NumberFormatException, caught
                // below, so the method returns false.
                latestParts.add(Integer.parseInt(s));
            }
            for (String s : currentV) {
                currentParts.add(Integer.parseInt(s));
            }

            final int latestSize = latestParts.size();
            final int currentSize = currentParts.size();
            final int maxSize = Math.max(latestSize, currentSize);

            // Example: latest "1.10", current "1.9" give [1,10] and [1,9]; index 0 ties, index 1
            // has 10 > 9, so true. For "2.0" and "2.0.0" the shorter list is padded with 0, every
            // part ties, and the loop ends in false.
            for (int i = 0; i < maxSize; i++) {
                final int latestPart = i < latestSize ? latestParts.get(i) : 0;
                final int currentPart = i < currentSize ? currentParts.get(i) : 0;
                if (latestPart > currentPart) {
                    return true;
                } else if (latestPart < currentPart) {
                    return false;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when every part is equal or parsing failed.
        return false;
    }
}
