/*
 * Lets the user pick the prayer-time calculation method, the mzhab and the north-country option
 * from three spinners, and shift the shown Hijri date by up to five days with a seek bar, all kept
 * in default shared preferences. Each spinner stores its choice as a 1-based number string, which
 * is read back at start to set the selection and rewritten by onItemSelected. The seek bar
 * restores its saved position and redraws the date on every move. It saves the offset and the
 * position only when the user lets go.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

import org.joda.time.chrono.IslamicChronology;
import org.joda.time.DateTime;

public class IntroPrayerOptions extends Fragment implements AdapterView.OnItemSelectedListener {


    /**
     * Gregorian now plus the current seek bar offset; the seek bar listener replaces it on each
     * move, and toHijri converts it only for display.
     */
    private DateTime hijriDate;

    public IntroPrayerOptions() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_3_options, container, false);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        AppCompatSpinner prayerCalculateSpinner = v.findViewById(R.id.prayer_calculate_way_spinner);
        AppCompatSpinner mzhabSpinner = v.findViewById(R.id.mzhab_way_spinner);
        AppCompatSpinner northCountrySpinner = v.findViewById(R.id.north_country_spinner);
        String[] prayerCalculateItems = getResources().getStringArray(R.array.prayer_calculate_way_array);
        String[] mzhabItems = getResources().getStringArray(R.array.mzhab_way_array);
        String[] northCountryItems = getResources().getStringArray(R.array.north_country_array);

        prayerCalculateSpinner.setAdapter(createSpinnerAdapter(prayerCalculateItems));
        mzhabSpinner.setAdapter(createSpinnerAdapter(mzhabItems));
        northCountrySpinner.setAdapter(createSpinnerAdapter(northCountryItems));

        // Stored values are 1-based while spinner positions start at 0, so the default "2" selects
        // position 1; a stored value that is not a number makes Integer.valueOf throw.
        prayerCalculateSpinner.setSelection(Integer.valueOf(sharedPref.getString("prayer_calculate_way", "2")) - 1);
        mzhabSpinner.setSelection(Integer.valueOf(sharedPref.getString("mzhab_way", "1")) - 1);
        northCountrySpinner.setSelection(Integer.valueOf(sharedPref.getString("north_country", "4")) - 1);

        // Listeners are attached after the saved selections are set; onItemSelected writes
        // position plus one back, so the stored value keeps the same 1-based form.
        prayerCalculateSpinner.setOnItemSelectedListener(this);
        mzhabSpinner.setOnItemSelectedListener(this);
        northCountrySpinner.setOnItemSelectedListener(this);

        // Position 5 of the 0 to 10 range maps to offset 0 in the values array below.
        final int progress = sharedPref.getInt("hijry_adjust_progress", 5);
        hijriDate = DateTime.now();
        final TextView hjriDateText = v.findViewById(R.id.hjri_date);
        // The first text comes from AzanHelper.adjustHijriDate, while later moves compute the
        // offset here and convert with toHijri.
        hjriDateText.setText(formatHijriDate(AzanHelper.adjustHijriDate(getActivity(), hijriDate)));
        SeekBar seekBar = v.findViewById(R.id.seekBar);
        seekBar.setMax(10);
        seekBar.setProgress(progress);

        // Day offset applied to the Hijri date for each seek bar position
        final int[] values = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change starts again from DateTime.now(), so offsets never add up across moves;
                // position 2 gives -3, applied as minusDays(3), and position 8 gives +3, applied as plusDays(3).
                int value = values[progress];
                if (value < 0) {
                    hijriDate = DateTime.now();
                    hijriDate = hijriDate.minusDays((value * -1));
                } else {
                    hijriDate = DateTime.now();
                    hijriDate = hijriDate.plusDays(value);
                }
                hjriDateText.setText(formatHijriDate(toHijri(hijriDate)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both keys are written together: the offset in days and the position that
                // restores this seek bar, e.g. position 7 saves offset 2 and progress 7.
                int value = values[seekBar.getProgress()];
                SharedPreferences.Editor prefEdit = sharedPref.edit();
                prefEdit.putInt("hijri_adjust", value);
                prefEdit.putInt("hijry_adjust_progress", seekBar.getProgress());
                prefEdit.apply();
            }
        });
        return v;
    }

    /**
     * Each spinner gets its own adapter with the platform's default spinner row and drop-down
     * layouts; requireActivity throws if the fragment has no activity.
     */
    private ArrayAdapter<String> createSpinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * All three spinners share this listener, so the view id picks the preference key; position 0
     * is stored as "1" and position 2 as "3".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        switch (parent.getId()) {
            case R.id.north_country_spinner:
                sharedPref.edit().putString("north_country", String.valueOf(position + 1)).apply();
                break;
            case R.id.mzhab_way_spinner:
                sharedPref.edit().putString("mzhab_way", String.valueOf(position + 1)).apply();
                break;
            case R.id.prayer_calculate_way_spinner:
                sharedPref.edit().putString("prayer_calculate_way", String.valueOf(position + 1)).apply();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Month names are indexed by getMonthOfYear() minus one, so it must lie between 1 and the
     * length of the array.
     */
    private String formatHijriDate(DateTime hijri) {
        String[] arrayMonthsHijri = getResources().getStringArray(R.array.hijri_months_name);

        // Joins day, month name and year with spaces, e.g. day 12 of month 9 in year 1445 gives
        // "12", the ninth name in the array, then "1445".
        String hDate = hijri.getDayOfMonth()
                + " " + arrayMonthsHijri[hijri.getMonthOfYear() - 1]
                + " " + hijri.getYear();
        return hDate;

    }

    /**
     * withChronology keeps the same instant and reads its fields in the Islamic calendar, so
     * getMonthOfYear then gives 1 to 12 for formatHijriDate.
     */
    private DateTime toHijri(DateTime date) {
        return (date.withChronology(IslamicChronology.getInstance()));
    }

}
