/*
 * Lets the user shift each of six prayer times by -60 to +60 minutes, using one 121-position seek
 * bar per prayer. Position p maps to minutes.get(p) = p - 60, which is shown in a label beside the
 * bar and held in a matching *FinalTune field. One shared listener routes callbacks by view id. OK
 * writes all six offsets and all six bar positions to default shared preferences in one apply, and
 * Cancel writes nothing. The stored positions reopen the bars where they were left.
 */
package com.daldanor.azan.zikr.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import java.util.ArrayList;

public class Manual_prayer_time_dialog extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Six bars and six labels, one pair per prayer; every bar uses this fragment as its listener.
     */
    private SeekBar fajrSeekBar, sunriseSeekBar, dhuhrSeekBar, asrSeekBar, maghribSeekBar, ishaSeekBar;
    private TextView fajrChangeText, sunriseChangeText, dhuhrChangeText, asrChangeText, maghribChangeText, ishaChangeText;

    /**
     * Lookup from bar position to offset: index 0 is -60, index 60 is 0 and index 120 is +60. It
     * is built in onCreateDialog, so it is null before then.
     */
    private ArrayList<Integer> minutes;

    /**
     * Pending offsets in minutes, one per prayer; they reach preferences only on OK.
     */
    private int fajrFinalTune, sunriseFinalTune, dhuhrFinalTune, asrFinalTune, maghribFinalTune, ishaFinalTune;
    /**
     * Default shared preferences, fetched at the start of onCreateDialog and reused by the OK
     * handler.
     */
    private SharedPreferences prefs;
    /**
     * Only calls super; all setup happens in onCreateDialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.manual_prayer_dialog, null);
        builder.setTitle(getResources().getString(R.string.manual_prayer_time));
        builder.setView(v);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Manual_prayer_time_dialog.this.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All twelve values go through one editor and a single apply(), so they are saved
                // together.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("fajr_final_tune",fajrFinalTune);
                editor.putInt("sunrise_final_tune",sunriseFinalTune);
                editor.putInt("dhuhr_final_tune",dhuhrFinalTune);
                editor.putInt("asr_final_tune",asrFinalTune);
                editor.putInt("maghrib_final_tune",maghribFinalTune);
                editor.putInt("isha_final_tune",ishaFinalTune);
                // Bar positions are stored apart from the offsets so each bar reopens where it was
                // left.
                editor.putInt("fajr_manual_seekBar_progress", fajrSeekBar.getProgress());
                editor.putInt("sunrise_manual_seekBar_progress", sunriseSeekBar.getProgress());
                editor.putInt("dhuhr_manual_seekBar_progress", dhuhrSeekBar.getProgress());
                editor.putInt("asr_manual_seekBar_progress", asrSeekBar.getProgress());
                editor.putInt("maghrib_manual_seekBar_progress", maghribSeekBar.getProgress());
                editor.putInt("isha_manual_seekBar_progress", ishaSeekBar.getProgress());
                editor.apply();
                Manual_prayer_time_dialog.this.dismiss();
            }
        });

        // Titles come from the prayer_names array in fixed order 0 to 5; the array needs at least
        // six entries or the indexing below throws.
        String[] prayerNames = getResources().getStringArray(R.array.prayer_names);

        TextView fajrTitle = (TextView)v.findViewById(R.id.fajr_manual_title);
        TextView sunriseTitle = (TextView)v.findViewById(R.id.sunrise_manual_title);
        TextView dhuhrTitle = (TextView)v.findViewById(R.id.dhuhr_manual_title);
        TextView asrTitle = (TextView)v.findViewById(R.id.asr_manual_title);
        TextView maghribTitle = (TextView)v.findViewById(R.id.maghrib_manual_title);
        TextView ishaTitle = (TextView)v.findViewById(R.id.isha_manual_title);

        fajrTitle.setText(prayerNames[0]);
        sunriseTitle.setText(prayerNames[1]);
        dhuhrTitle.setText(prayerNames[2]);
        asrTitle.setText(prayerNames[3]);
        maghribTitle.setText(prayerNames[4]);
        ishaTitle.setText(prayerNames[5]);

        fajrChangeText = (TextView)v.findViewById(R.id.fajr_seekbar_manual_changes);
        sunriseChangeText = (TextView)v.findViewById(R.id.sunrise_seekbar_manual_changes);
        dhuhrChangeText = (TextView)v.findViewById(R.id.dhuhr_seekbar_manual_changes);
        asrChangeText = (TextView)v.findViewById(R.id.asr_seekbar_manual_changes);
        maghribChangeText = (TextView)v.findViewById(R.id.maghrib_seekbar_manual_changes);
        ishaChangeText = (TextView)v.findViewById(R.id.isha_seekbar_manual_changes);

        fajrSeekBar = (SeekBar)v.findViewById(R.id.fajr_manual_seekBar);
        sunriseSeekBar = (SeekBar)v.findViewById(R.id.sunrise_manual_seekBar);
        dhuhrSeekBar = (SeekBar)v.findViewById(R.id.dhuhr_manual_seekBar);
        asrSeekBar = (SeekBar)v.findViewById(R.id.asr_manual_seekBar);
        maghribSeekBar = (SeekBar)v.findViewById(R.id.maghrib_manual_seekBar);
        ishaSeekBar = (SeekBar)v.findViewById(R.id.isha_manual_seekBar);

        // 121 entries from -60 to +60, one per bar position 0 to 120.
        minutes = new ArrayList<>();
        for (int i = -60;i<=60;i++) {
            minutes.add(i);
        }

        // A max of 120 gives 121 positions, matching the size of the minutes list.
        fajrSeekBar.setMax(120);
        sunriseSeekBar.setMax(120);
        dhuhrSeekBar.setMax(120);
        asrSeekBar.setMax(120);
        maghribSeekBar.setMax(120);
        ishaSeekBar.setMax(120);


        // Default 60 is the centre position, an offset of 0. A stored position outside 0 to 120
        // makes the minutes.get calls below throw.
        int fajr_manual_progress = prefs.getInt("fajr_manual_seekBar_progress", 60);
        int sunrise_manual_progress = prefs.getInt("sunrise_manual_seekBar_progress", 60);
        int dhuhr_manual_progress = prefs.getInt("dhuhr_manual_seekBar_progress", 60);
        int asr_manual_progress = prefs.getInt("asr_manual_seekBar_progress", 60);
        int maghrib_manual_progress = prefs.getInt("maghrib_manual_seekBar_progress", 60);
        int isha_manual_progress = prefs.getInt("isha_manual_seekBar_progress", 60);

        // Listeners are attached only later, so these calls fire no onProgressChanged, and the
        // labels and offsets are set by hand below.
        fajrSeekBar.setProgress(fajr_manual_progress);
        sunriseSeekBar.setProgress(sunrise_manual_progress);
        dhuhrSeekBar.setProgress(dhuhr_manual_progress);
        asrSeekBar.setProgress(asr_manual_progress);
        maghribSeekBar.setProgress(maghrib_manual_progress);
        ishaSeekBar.setProgress(isha_manual_progress);

        // Each label takes its value from the stored position; for example, position 75 shows 15.
        fajrChangeText.setText(String.valueOf(minutes.get(fajr_manual_progress)));
        sunriseChangeText.setText(String.valueOf(minutes.get(sunrise_manual_progress)));
        dhuhrChangeText.setText(String.valueOf(minutes.get(dhuhr_manual_progress)));
        asrChangeText.setText(String.valueOf(minutes.get(asr_manual_progress)));
        maghribChangeText.setText(String.valueOf(minutes.get(maghrib_manual_progress)));
        ishaChangeText.setText(String.valueOf(minutes.get(isha_manual_progress)));

        // Pending offsets start from their own stored keys, not from the positions, so each
        // prayer's offset stays as last saved until its bar moves.
        fajrFinalTune = prefs.getInt("fajr_final_tune",0);
        sunriseFinalTune = prefs.getInt("sunrise_final_tune", 0);
        dhuhrFinalTune = prefs.getInt("dhuhr_final_tune", 0);
        asrFinalTune = prefs.getInt("asr_final_tune", 0);
        maghribFinalTune = prefs.getInt("maghrib_final_tune", 0);
        ishaFinalTune = prefs.getInt("isha_final_tune", 0);

        // Attached last so the setup above raises no callbacks; from here on, each change updates
        // the matching label and offset.
        fajrSeekBar.setOnSeekBarChangeListener(this);
        sunriseSeekBar.setOnSeekBarChangeListener(this);
        dhuhrSeekBar.setOnSeekBarChangeListener(this);
        asrSeekBar.setOnSeekBarChangeListener(this);
        maghribSeekBar.setOnSeekBarChangeListener(this);
        ishaSeekBar.setOnSeekBarChangeListener(this);

        return builder.create();
    }

    /**
     * Routes by view id and uses the callback's progress for the label and the offset, so keys,
     * accessibility actions and restored state change both. A new bar needs its own case here, or
     * its label and offset never update.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()){
            case R.id.fajr_manual_seekBar:
                // Position 75 gives minutes.get(75) = 15, so the label reads 15 and the Fajr
                // offset becomes +15.
                fajrChangeText.setText(String.valueOf(minutes.get(progress)));
                fajrFinalTune = minutes.get(progress);
                break;
            case R.id.sunrise_manual_seekBar:
                sunriseChangeText.setText(String.valueOf(minutes.get(progress)));
                sunriseFinalTune = minutes.get(progress);
                break;
            case R.id.dhuhr_manual_seekBar:
                dhuhrChangeText.setText(String.valueOf(minutes.get(progress)));
                dhuhrFinalTune = minutes.get(progress);
                break;
            case R.id.asr_manual_seekBar:
                asrChangeText.setText(String.valueOf(minutes.get(progress)));
                asrFinalTune = minutes.get(progress);
                break;
            case R.id.maghrib_manual_seekBar:
                maghribChangeText.setText(String.valueOf(minutes.get(progress)));
                maghribFinalTune = minutes.get(progress);
                break;
            case R.id.isha_manual_seekBar:
                ishaChangeText.setText(String.valueOf(minutes.get(progress)));
                ishaFinalTune = minutes.get(progress);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * onProgressChanged already sets the offset at each step; this repeats it when a drag on its
     * bar ends.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A view whose id is not one of the six cases changes nothing.
        switch (seekBar.getId()){
            case R.id.fajr_manual_seekBar:
                // Reads the prayer's own bar field, which is the same view as the seekBar
                // argument.
                fajrFinalTune = minutes.get(fajrSeekBar.getProgress());
                break;
            case R.id.sunrise_manual_seekBar:
                sunriseFinalTune = minutes.get(sunriseSeekBar.getProgress());
                break;
            case R.id.dhuhr_manual_seekBar:
                dhuhrFinalTune = minutes.get(dhuhrSeekBar.getProgress());
                break;
            case R.id.asr_manual_seekBar:
                asrFinalTune = minutes.get(asrSeekBar.getProgress());
                break;
            case R.id.maghrib_manual_seekBar:
                maghribFinalTune = minutes.get(maghribSeekBar.getProgress());
                break;
            case R.id.isha_manual_seekBar:
                ishaFinalTune = minutes.get(ishaSeekBar.getProgress());
                break;
        }
    }
}
