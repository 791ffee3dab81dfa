/*
 * Lets the user pick the zikr text size from 5 to 55 with a 51-position seek bar, where position p
 * maps to sizes.get(p) = p + 5. Each change updates a numeric label, resizes a sample text and
 * sets the pending fontSize. OK stores the size under "zikr_font_size" and the position under
 * "zikr_font_size_progress", and Cancel stores nothing.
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

public class Zikr_font_size_dialog extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener {
    private SeekBar fontSeekBar;
    private TextView sizeText, testText;

    /**
     * Position-to-size table, where index 0 is 5 and index 50 is 55. The stored position must stay
     * within 0 to 50, or sizes.get throws.
     */
    private ArrayList<Integer> sizes;

    /**
     * Pending size, written to preferences only when OK is pressed.
     */
    private int fontSize;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.text_size_dialog, null);
        builder.setTitle(getResources().getString(R.string.zikr_font_size));
        builder.setView(v);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Zikr_font_size_dialog.this.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                editor.putInt("zikr_font_size", fontSize);
                editor.putInt("zikr_font_size_progress", fontSeekBar.getProgress());
                editor.apply();
                Zikr_font_size_dialog.this.dismiss();
            }
        });

        // Default position 15 maps to size 20.
        int progress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt("zikr_font_size_progress", 15);

        sizes = new ArrayList<>();
        for (int i = 5; i <= 55; i++) {
            sizes.add(i);
        }

        fontSeekBar = (SeekBar) v.findViewById(R.id.font_seekBar);
        fontSeekBar.setMax(50);
        fontSeekBar.setProgress(progress);

        sizeText = (TextView) v.findViewById(R.id.font_size_text);
        testText = (TextView) v.findViewById(R.id.test_text);

        sizeText.setText(String.valueOf(sizes.get(progress)));

        // Attached after setProgress, so that call raises no callback; this is why the label and
        // sample are set by hand.
        fontSeekBar.setOnSeekBarChangeListener(this);
        // setTextSize(float) takes scaled pixels, so the preview follows the user's font scale.
        testText.setTextSize(sizes.get(progress));

        fontSize = sizes.get(fontSeekBar.getProgress());


        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the field rather than the seekBar argument; only one bar uses this listener, so
        // both refer to the same view.
        sizeText.setText(String.valueOf(sizes.get(fontSeekBar.getProgress())));
        testText.setTextSize(sizes.get(fontSeekBar.getProgress()));
        fontSize = sizes.get(fontSeekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
