package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.adapter.EmsaketAdapter;
import com.daldanor.azan.zikr.model.RamadanDay;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Imsakiya: the days of Ramadan of the current Hijri year (the next one once it has passed) with
 * Fajr (imsak) and Maghrib (iftar) for the stored location.
 */
public class EmsaketRamadan extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.emsaket_ramadan));
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new EmsaketAdapter(this, buildDays()));
    }

    private List<RamadanDay> buildDays() {
        boolean use24h = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("time_24h_format", false);

        DateTime today = DateTime.now().withTimeAtStartOfDay();
        DateTime hijriToday = AzanHelper.adjustHijriDate(this, today);
        int year = hijriToday.getYear() + (hijriToday.getMonthOfYear() > 9 ? 1 : 0);

        // Unadjusted 1 Ramadan in the Gregorian calendar. The Hijri adjustment moves the month by
        // at most 5 days, so 50 days from 10 days before cover it whole.
        DateTime day = new DateTime(year, 9, 1, 0, 0, IslamicChronology.getInstance())
                .withChronology(ISOChronology.getInstance()).minusDays(10);

        // Prayer times of each Gregorian month spanned, keyed by month of year.
        Map<Integer, Map<Integer, ArrayList<String>>> months = new HashMap<>();
        List<RamadanDay> days = new ArrayList<>();
        for (int i = 0; i < 50; i++, day = day.plusDays(1)) {
            DateTime hijri = AzanHelper.adjustHijriDate(this, day);
            if (hijri.getYear() != year || hijri.getMonthOfYear() != 9) continue;

            if (!months.containsKey(day.getMonthOfYear()))
                months.put(day.getMonthOfYear(), AzanHelper.getMonthPrayerTimes(this, day));
            ArrayList<String> times = months.get(day.getMonthOfYear()).get(day.getDayOfMonth());

            days.add(new RamadanDay(day.toString("EEEE"),
                    String.valueOf(hijri.getDayOfMonth()),
                    day.toString("dd/MM"),
                    AzanHelper.formatTime(times.get(0), false, use24h),
                    AzanHelper.formatTime(times.get(5), false, use24h)));
        }
        return days;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, so the font wrapper wraps the localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }
}
