/*
 * Shows a dialog with a 0 to 100 seek bar for the azan sound level, seeded from the preference
 * "sound_seekBar_progress", whose default 100 is the bar's maximum. Moving the bar updates a
 * numeric label and the pending level in currentLevel. OK writes that level back to the same key
 * and closes, and Cancel closes without writing anything.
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

public class Azan_sound_level_dialog extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView levelText;

    /**
     * Pending level, kept in step with the bar; it reaches preferences only when OK is pressed.
     */
    private int currentLevel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.sound_level_dialog, null);
        builder.setTitle(getResources().getString(R.string.azan_sound_level));
        builder.setView(v);

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Azan_sound_level_dialog.this.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply() queues the write in the background, so the dialog can close at once.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                editor.putInt("sound_seekBar_progress",currentLevel);
                editor.apply();
                Azan_sound_level_dialog.this.dismiss();
            }
        });

        int progress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt("sound_seekBar_progress",100);

        seekBar = (SeekBar)v.findViewById(R.id.sound_seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(progress);

        levelText = (TextView)v.findViewById(R.id.sound_level_text);
        // The listener is attached only below, so setProgress above raises no callback and the
        // first label is set here by hand.
        levelText.setText(progress + "");

        seekBar.setOnSeekBarChangeListener(this);

        // Reads back from the bar rather than using progress, so the pending level is what the bar
        // holds after setProgress limited it to 0 to 100.
        currentLevel = seekBar.getProgress();


        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the bar itself rather than the progress argument; both carry the same value here.
        levelText.setText(seekBar.getProgress() + "");
        currentLevel = seekBar.getProgress();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * onProgressChanged already follows every change, also those from keys, accessibility actions
     * and restored state.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
