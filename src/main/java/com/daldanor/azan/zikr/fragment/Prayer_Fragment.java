/*
 * Shows today's prayer times and dates on a screen with a swipeable header, an arc of six time
 * labels and a month list of times. Views are found and sized in onCreateView, listeners and the
 * month list are set in onActivityCreated, and onResume reads settings again, works out today's
 * times, picks the next prayer and rebuilds the header pager. The six times are kept in one order,
 * and the arc labels, the header pages and the icon array all use it. Two dates are kept as state:
 * today drives the header, and currentDate drives the month list.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AudioLibrary;
import com.daldanor.azan.zikr.activity.EmsaketRamadan;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.daldanor.azan.zikr.adapter.MonthPrayerAdapter;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.DepthPageTransformer;
import com.daldanor.azan.zikr.utils.Hijry_adjust_dialog;
import com.daldanor.azan.zikr.utils.TopAlignedTextView;
import com.ogaclejapan.arclayout.ArcLayout;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;

/**
 * The fragment asks for an options menu, so its menu items are added to the host's toolbar.
 */
public class Prayer_Fragment extends Fragment {

    //Variables
    private TextView maghribTime;
    private TextView muteText;
    private ToggleButton muteSwitch;
    private RecyclerView monthPrayersList;
    private TextView monthTimesText;
    private TextView fajrTime;
    private TextView asrTime;
    private TextView duhrTime;
    private TextView sunriseTime;
    private TextView ishaTime;
    private ImageButton nextMonthButton;
    private ViewPager headerPager;
    private CircleIndicator headerIndicator;
    private ImageButton previousMonthButton;
    private TopAlignedTextView meladyDayNum;
    private TextView meladyMonth;
    private TextView meladyDay;
    private TopAlignedTextView hijriDayNum;
    private TextView hijriYear;
    private TextView hijriMonth;
    private DateTime today;
    private DateTime currentDate;
    private GradientDrawable dateLayoutBackground;
    private GradientDrawable accentBackground;
    private RelativeLayout dateLayout;
    private RelativeLayout hijriDateLayout;
    private String[] prayerNames;
    private String[] hijriMonthNames;
    /**
     * One header icon per pager position, in prayer order. The pager count comes from the number
     * of times, so that count must not go above the six entries here.
     */
    private int dashWidgetIcons[] = {
            R.drawable.dash_widget_0,
            R.drawable.dash_widget_1,
            R.drawable.dash_widget_2,
            R.drawable.dash_widget_3,
            R.drawable.dash_widget_4,
            R.drawable.dash_widget_5
    };


    /**
     * Takes no arguments; all state is built from preferences and resources once the fragment is
     * attached.
     */
    public static Prayer_Fragment newInstance() {
        return new Prayer_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prayer_fragment, container, false);
        //Initialize Views
        headerPager = view.findViewById(R.id.header_viewPager);
        // The true argument makes the pager draw its pages in reverse order, which the depth
        // transformer needs so that the outgoing page stays on top.
        headerPager.setPageTransformer(true, new DepthPageTransformer());
        headerIndicator = view.findViewById(R.id.header_indicator);
        meladyMonth = view.findViewById(R.id.month_melady);
        meladyDayNum = view.findViewById(R.id.day_num_melady);
        meladyDay = view.findViewById(R.id.day_melady);

        hijriMonth = view.findViewById(R.id.month_hijri);
        hijriDayNum = view.findViewById(R.id.day_num_hijri);
        hijriYear = view.findViewById(R.id.year_hijri);

        muteSwitch = view.findViewById(R.id.prayer_mute_switch);
        muteText = view.findViewById(R.id.prayer_mute_text);

        dateLayout = view.findViewById(R.id.date_layout);
        hijriDateLayout = view.findViewById(R.id.date_hijri_layout);
        monthPrayersList = view.findViewById(R.id.month_prayers_list);
        sunriseTime = view.findViewById(R.id.sunrise_prayer_time);
        fajrTime = view.findViewById(R.id.fajr_prayer_time);
        duhrTime = view.findViewById(R.id.duhr_prayer_time);
        asrTime = view.findViewById(R.id.asr_prayer_time);
        maghribTime = view.findViewById(R.id.maghrib_prayer_time);
        ishaTime = view.findViewById(R.id.isha_prayer_time);
        monthTimesText = view.findViewById(R.id.month_times_text);
        nextMonthButton = view.findViewById(R.id.next_month_times);
        previousMonthButton = view.findViewById(R.id.previous_month_times);

        //init Our Backgrounds
        dateLayoutBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ContextCompat.getColor(getActivity(), R.color.date_layout_dark),
                        ContextCompat.getColor(getActivity(), R.color.date_layout_light),
                        ContextCompat.getColor(getActivity(), R.color.date_layout_dark)});
        dateLayoutBackground.setShape(GradientDrawable.RECTANGLE);
        dateLayoutBackground.setCornerRadius(8f);

        accentBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ContextCompat.getColor(getActivity(), R.color.colorAccent),
                        ContextCompat.getColor(getActivity(), R.color.colorAccent),
                        ContextCompat.getColor(getActivity(), R.color.colorAccent)});
        accentBackground.setShape(GradientDrawable.RECTANGLE);
        // The accent drawable is given to both month labels, so a later change to its radii or
        // colour shows on both.
        accentBackground.mutate();
        // The array holds x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Only the top two corners are rounded by 8 px, so the label sits
        // flush on whatever lies below it.
        accentBackground.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});

        //Initialize ArcLayout
        ArcLayout arcLayout = view.findViewById(R.id.arc_layout);
        // Example: a 1080 px wide screen gives itemSize 180 and radius 360 - 90 = 270. Item
        // centres sit on a 270 px axis and the arc's outer radius is 450, so each item fits
        // between the two.
        int screenWidth = AppUtils.getScreenWidth(getActivity());
        int itemSize = screenWidth / 6;
        int radius = screenWidth / 3 - itemSize / 2;
        arcLayout.setAxisRadius(radius);
        arcLayout.setRadius(radius + itemSize);
        //Set The ArcLayout Item Size
        sunriseTime.setWidth(itemSize);
        sunriseTime.setHeight(itemSize);

        fajrTime.setWidth(itemSize);
        fajrTime.setHeight(itemSize);

        duhrTime.setWidth(itemSize);
        duhrTime.setHeight(itemSize);

        asrTime.setWidth(itemSize);
        asrTime.setHeight(itemSize);

        maghribTime.setWidth(itemSize);
        maghribTime.setHeight(itemSize);

        ishaTime.setWidth(itemSize);
        ishaTime.setHeight(itemSize);

        // The Gregorian date box takes one item width and is pinned to the right edge. The Hijri
        // box below takes the same width and is pinned to the left, so the two frame the arc.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        dateLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams hijriParams = new RelativeLayout.LayoutParams(itemSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hijriParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        hijriDateLayout.setLayoutParams(hijriParams);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resources are read here and not in onCreate because the fragment has to be attached to
        // an activity for getResources to work.
        prayerNames = getResources().getStringArray(R.array.prayer_names);
        hijriMonthNames = getResources().getStringArray(R.array.hijri_months_name);
        today = DateTime.now();
        // currentDate is the month shown in the list and moves with the arrow buttons. today is
        // taken again on each resume and drives the header, the dates and the prayer times.
        currentDate = today;

        // The list first shows the current month. Its label uses the full month name and a
        // four-digit year.
        MonthPrayerAdapter monthPrayerAdapter = new MonthPrayerAdapter(getActivity(), today);
        monthPrayersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        monthPrayersList.setAdapter(monthPrayerAdapter);
        monthTimesText.setText(getString(R.string.prayer_times_to_month, currentDate.toString("MMMM yyyy")));
        // The dates are drawn in onResume, which follows.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hijriMonth.setBackground(accentBackground);
            meladyMonth.setBackground(accentBackground);

            dateLayout.setBackground(dateLayoutBackground);
            hijriDateLayout.setBackground(dateLayoutBackground);
        } else {
            hijriMonth.setBackgroundDrawable(accentBackground);
            meladyMonth.setBackgroundDrawable(accentBackground);

            dateLayout.setBackgroundDrawable(dateLayoutBackground);
            hijriDateLayout.setBackgroundDrawable(dateLayoutBackground);
        }
        //ADJUST HIJRI DATE DIALOG
        hijriDateLayout.setOnClickListener(v -> {
            Hijry_adjust_dialog dialog = new Hijry_adjust_dialog();
            dialog.setListener(() -> {
                DateTime adjustedHijriDate = AzanHelper.adjustHijriDate(getActivity(), today);
                updateDates(today, adjustedHijriDate);
                MonthPrayerAdapter browsedMonthAdapter = new MonthPrayerAdapter(getActivity(), currentDate);
                monthTimesText.setText(getString(R.string.prayer_times_to_month, currentDate.toString("MMMM yyyy")));
                monthPrayersList.setAdapter(browsedMonthAdapter);
            });
            // The dialog is shown through the activity's framework fragment manager, not the
            // support one that this fragment uses.
            dialog.show(requireActivity().getFragmentManager(), "Hijry_adjust_dialog");
        });

        // The stored flag is the inverse of the switch: checked means sound on, so
        // "play_sound_mute" is written as false. The setChecked call in setupPrayerTimes also
        // fires this listener when the state changes, writing back the value it just read.
        muteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putBoolean("play_sound_mute", !isChecked)
                    .apply();
            muteText.setTextColor(ContextCompat.getColor(requireActivity(),
                    isChecked ? R.color.PrimaryText : R.color.Divider_color));
        });
        // Tapping the text flips the switch, which then runs the listener above, so the preference
        // and the colour stay in step.
        muteText.setOnClickListener(v -> muteSwitch.setChecked(!muteSwitch.isChecked()));
        nextMonthButton.setOnClickListener(arrowClickListener(true));
        previousMonthButton.setOnClickListener(arrowClickListener(false));

        // These indices match the order of the times after setupPrayerTimes removes one entry: 0
        // fajr, 1 sunrise, 2 duhr, 3 asr, 4 maghrib, 5 isha.
        fajrTime.setOnClickListener(pageClickListener(0));
        sunriseTime.setOnClickListener(pageClickListener(1));
        duhrTime.setOnClickListener(pageClickListener(2));
        asrTime.setOnClickListener(pageClickListener(3));
        maghribTime.setOnClickListener(pageClickListener(4));
        ishaTime.setOnClickListener(pageClickListener(5));
    }

    /**
     * Jumps the header pager to the page at this index. The index is captured once per label.
     */
    private View.OnClickListener pageClickListener(final int page) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headerPager.setCurrentItem(page);
            }
        };
    }

    /**
     * Moves currentDate by one month and replaces the list adapter with a new one built for that
     * month. Joda clamps the day to the end of a shorter month: 31 January plus one month gives
     * the last day of February. The browsed month itself comes out right either way.
     */
    private View.OnClickListener arrowClickListener(final boolean isForward) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isForward) {
                    currentDate = currentDate.plusMonths(1);
                } else {
                    currentDate = currentDate.minusMonths(1);
                }
                MonthPrayerAdapter monthPrayerAdapter = new MonthPrayerAdapter(getActivity(), currentDate);
                monthTimesText.setText(getString(R.string.prayer_times_to_month, currentDate.toString("MMMM yyyy")));
                monthPrayersList.setAdapter(monthPrayerAdapter);
            }
        };
    }

    /**
     * Fills the Gregorian box from the first date and the Hijri box from the second. Both are
     * passed in, so the dialog callback and onResume can each pass their own Hijri date.
     */
    private void updateDates(DateTime today, DateTime hijriDate) {
        meladyDay.setText(today.toString("EEEE"));
        meladyDayNum.setText(String.valueOf(today.getDayOfMonth()));
        meladyMonth.setText(today.toString("MMMM"));

        // The Hijri date is held in a Joda DateTime, so the day, month and year are read through
        // the same getters as for the Gregorian date.
        hijriDayNum.setText(String.valueOf(hijriDate.getDayOfMonth()));
        // The names array is indexed from 0, so the value from getMonthOfYear() must be between 1
        // and hijriMonthNames.length.
        hijriMonth.setText(hijriMonthNames[hijriDate.getMonthOfYear() - 1]);
        hijriYear.setText(String.valueOf(hijriDate.getYear()));
    }

    /**
     * Needs at least six entries, read in the fixed order at positions 0 to 5. The arc labels pass
     * false as the second formatTime argument, while the pager adapter passes true, so the two can
     * be formatted differently.
     */
    private void updatePrayerTimes(ArrayList<String> prayerTimes, boolean use_24h_format) {
        /** Use A 24 hour format*/
        fajrTime.setText(getString(R.string.fajr_with_time, AzanHelper.formatTime(prayerTimes.get(0), false, use_24h_format)));
        sunriseTime.setText(getString(R.string.sunrise_with_time, AzanHelper.formatTime(prayerTimes.get(1), false, use_24h_format)));
        duhrTime.setText(getString(R.string.duhr_with_time, AzanHelper.formatTime(prayerTimes.get(2), false, use_24h_format)));
        asrTime.setText(getString(R.string.asr_with_time, AzanHelper.formatTime(prayerTimes.get(3), false, use_24h_format)));
        maghribTime.setText(getString(R.string.magrib_with_time, AzanHelper.formatTime(prayerTimes.get(4), false, use_24h_format)));
        ishaTime.setText(getString(R.string.isha_with_time, AzanHelper.formatTime(prayerTimes.get(5), false, use_24h_format)));

        // Every item is first reset to the secondary colour and no background so that only the one
        // passed to highlightPrayer stands out.
        fajrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        sunriseTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        duhrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        asrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        maghribTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        ishaTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.SecondaryText));
        // A resource id of 0 removes any background, which clears the oval left by an earlier
        // highlight.
        fajrTime.setBackgroundResource(0);
        sunriseTime.setBackgroundResource(0);
        duhrTime.setBackgroundResource(0);
        asrTime.setBackgroundResource(0);
        maghribTime.setBackgroundResource(0);
        ishaTime.setBackgroundResource(0);
    }

    /**
     * Must run after updatePrayerTimes, which resets every label first. Any index that is not 0 to
     * 4 lands in the final branch and highlights isha.
     */
    private void highlightPrayer(int index) {
        /** highlight the prayer at the given position */
        if (index == 0) {
            fajrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            // The same API 16 split as in onActivityCreated. Each call to
            // ContextCompat.getDrawable returns a drawable, so each highlighted label gets its own
            // oval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fajrTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                fajrTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }
        } else if (index == 1) {
            sunriseTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sunriseTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                sunriseTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }
        } else if (index == 2) {
            duhrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                duhrTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                duhrTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }

        } else if (index == 3) {
            asrTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                asrTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                asrTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }

        } else if (index == 4) {
            maghribTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                maghribTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                maghribTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }


        } else {
            ishaTime.setTextColor(ContextCompat.getColor(requireActivity(), R.color.PrimaryText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ishaTime.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            } else {
                ishaTime.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.selected_prayer_oval));
            }
        }
    }

    /**
     * Reads the mute, location, time zone, city and 24-hour settings, asks the calculator for that
     * day's times, finds the next prayer, then fills the arc and rebuilds the header pager from
     * the same list. It also sets the alarms again each time it runs.
     */
    private void setupPrayerTimes(DateTime today) {
        /** Update prayer information */
        /** Get Needed Settings */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Sets the switch from the stored flag, using the same inverse mapping as the listener:
        // muted means unchecked.
        boolean muteEnabled = preferences.getBoolean("play_sound_mute", false);
        muteSwitch.setChecked(!muteEnabled);
        // Runs after setChecked, so this colour replaces any colour the listener set when the
        // state changed.
        muteText.setTextColor(ContextCompat.getColor(requireActivity(),
                muteEnabled ? R.color.SecondaryTextLight : R.color.PrimaryText));

        // The coordinates and time zone are stored as the raw long bits of a double, so they have
        // to be written with Double.doubleToLongBits or doubleToRawLongBits. A missing latitude or
        // longitude decodes from long 0 to 0.0.
        double latitude = Double.longBitsToDouble(preferences.getLong("latitude", 0));
        double longitude = Double.longBitsToDouble(preferences.getLong("longitude", 0));
        double timezone = Double.longBitsToDouble(preferences.getLong("timezone", 99));
        // The city name is used only as text on the header pages.
        String cityName = preferences.getString("cityName", "--");
        /** Use A 24 hour format*/
        boolean use_24h_format = preferences.getBoolean("time_24h_format", false);

        /** Get prayer times */
        ArrayList<String> prayerTimes = AzanHelper.buildPrayerCalculator(getActivity()).getPrayerTimes(
                today.getYear(),
                today.getMonthOfYear(),
                today.getDayOfMonth(),
                latitude,
                longitude,
                timezone
        );
        // Drops the calculator's entry at position 4. After that, positions 0 to 5 match the six
        // arc labels, the click indices, the pager pages and dashWidgetIcons.
        prayerTimes.remove(4);

        // Get current time to know the next prayer position
        long nextPrayerTime = 0, currentTime = DateTime.parse(
                this.today.getHourOfDay() + ":" + this.today.getMinuteOfHour(),
                org.joda.time.format.DateTimeFormat.forPattern("HH:mm")
        ).getMillis();
        int nextPrayerIndex = 0, i;
        // Example: at 13:20 with times 04:30, 06:00, 12:10, 15:40, 18:20 and 19:45, only positions
        // 3, 4 and 5 are ahead. The smallest of them is 15:40, so the index is 3 (asr). At 20:00
        // nothing is ahead and the index stays 0.
        for (i = 0; i < prayerTimes.size(); i++) {
            long prayerTime = DateTime.parse(
                    prayerTimes.get(i),
                    org.joda.time.format.DateTimeFormat.forPattern("HH:mm")
            ).getMillis();
            // Keeps the earliest time still ahead of now. A nextPrayerTime of 0 means nothing has been
            // found yet. If every time has passed, nextPrayerIndex stays 0 and the first entry is
            // highlighted.
            if (currentTime < prayerTime && (nextPrayerTime == 0 || prayerTime < nextPrayerTime)) {
                nextPrayerTime = prayerTime;
                nextPrayerIndex = i;
            }
        }

        updatePrayerTimes(prayerTimes, use_24h_format);
        highlightPrayer(nextPrayerIndex);
        // Runs on every resume, so alarms follow any change made in settings.
        AzanHelper.scheduleAllPrayerAlarms(getActivity());

        //setUp Adapter For Pager
        PrayerPagerAdapter pagerAdapter = new PrayerPagerAdapter(getChildFragmentManager(), prayerNames, cityName, use_24h_format, new ArrayList<>(prayerTimes));
        headerPager.setAdapter(pagerAdapter);
        // A new adapter starts at page 0, so the pager is scrolled to the next prayer with smooth
        // scrolling on.
        headerPager.setCurrentItem(nextPrayerIndex, true);
        // The indicator is bound after the adapter is set so that it reads the new page count.
        headerIndicator.setViewPager(headerPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume so that changes made in settings (location, 24h format, mute)
        // and the passing of time show up when returning.
        today = DateTime.now();
        // The Hijri date is adjusted first, so the saved adjustment from the dialog also applies
        // when the screen comes back.
        updateDates(today, AzanHelper.adjustHijriDate(getActivity(), today));
        setupPrayerTimes(today);
    }

    // Pager adapter for the header prayer pages
    private class PrayerPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The city name and the formatted times are fixed when the adapter is built. A settings
         * change takes effect only because setupPrayerTimes builds a new adapter.
         */
        String cityName;
        ArrayList<String> formattedTimes;
        String prayerNames[];
        /**
         * Holds the page fragment the pager last made primary. It is updated in setPrimaryItem.
         */
        Fragment primaryFragment;

        PrayerPagerAdapter(FragmentManager fm, String[] prayerNames, String cityName, boolean use_24h_Format, ArrayList<String> prayerTimes) {
            super(fm);
            this.prayerNames = prayerNames;
            this.cityName = cityName;
            formattedTimes = new ArrayList<>();
            for (String time : prayerTimes)
                formattedTimes.add(AzanHelper.formatTime(time, true, use_24h_Format));
        }

        @Override
        public Fragment getItem(int position) {
            // The position indexes prayerNames, formattedTimes and dashWidgetIcons together, so
            // all three must follow the same order and have at least getCount entries.
            return HeaderFragment.newInstance(
                    prayerNames[position],
                    formattedTimes.get(position),
                    cityName,
                    dashWidgetIcons[position],
                    position);
        }

        @Override
        public int getCount() {
            // Six pages once the calculator's extra entry has been removed.
            return formattedTimes.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The field is stored before the superclass call, so it is already set when the base
            // class switches the visible fragment.
            primaryFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no page state is saved with the pager. Pages are rebuilt from
            // the adapter's lists.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as changed whenever the data set changes, so the pager destroys
            // and recreates its fragments instead of keeping stale pages.
            return POSITION_NONE;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both icons are tinted with the primary text colour at run time, so one drawable can
        // serve any colour.
        inflater.inflate(R.menu.prayer_fragment_menu, menu);
        MenuItem item_emsaket_ramadan = menu.findItem(R.id.emsaket_ramadan);
        item_emsaket_ramadan.setIcon(AppUtils.tintDrawable(getActivity(), R.color.PrimaryText,
                R.drawable.ramadan));

        MenuItem item_audio_library = menu.findItem(R.id.audio_library_menu);
        item_audio_library.setIcon(AppUtils.tintDrawable(getActivity(), R.color.PrimaryText
                , R.drawable.ic_library_music));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item opens another screen of the app or sends an ACTION_VIEW intent for a
        // web page. Any other id falls through unchanged.
        switch (item.getItemId()) {
            case R.id.action_settings_prayer:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.emsaket_ramadan:
                Intent emsaketIntent = new Intent(getActivity(), EmsaketRamadan.class);
                startActivity(emsaketIntent);
                break;
            case R.id.audio_library_menu:
                Intent libraryIntent = new Intent(getActivity(), AudioLibrary.class);
                startActivity(libraryIntent);
                break;
            case R.id.our_app_prayer:
                Intent developerPageIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=Sample.Developer"));
                startActivity(developerPageIntent);
                break;
            case R.id.policy:
                Intent policyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://gist.githubusercontent.com/example-user/" +
                                "00000000000000000000000000000000/raw/00000000" +
                                "00000000000000000000000000000000/Azan%2520Azkar%2520Privacy%2520Policy"));
                startActivity(policyIntent);
                break;

        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
