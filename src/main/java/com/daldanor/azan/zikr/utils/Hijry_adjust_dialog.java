/*
 * Lets the user choose an adjustment offset from -5 to +5 with an 11-position seek bar, where
 * position p maps to offsets[p], so p=5 gives 0 and p=7 gives +2. OK stores the offset under
 * "hijri_adjust" and the position under "hijry_adjust_progress", which seeds the bar next time,
 * and Cancel stores nothing. After any dismissal the optional AdjustListener is called so the host
 * can react.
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

public class Hijry_adjust_dialog extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView adjustText;

    /**
     * Position-to-offset table, where position p gives p-5. The stored position must stay within 0
     * to 10, or offsets[progress] throws.
     */
    private int[] offsets;
    /**
     * Offset saved on OK. It is set when the dialog is built and again each time a touch drag
     * ends, while the label follows every change.
     */
    private int adjustValue;

    private AdjustListener listener;

    /**
     * Call before the dialog is shown; with no listener set, a dismissal notifies no one.
     */
    public void setListener(AdjustListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.hijry_adjust, null);
        builder.setTitle(getResources().getString(R.string.hijry_adjust));
        builder.setView(v);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Hijry_adjust_dialog.this.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                prefs.putInt("hijri_adjust",adjustValue);
                // The position is stored beside the offset so the bar reopens where it was left.
                prefs.putInt("hijry_adjust_progress",seekBar.getProgress());
                prefs.apply();
                Hijry_adjust_dialog.this.dismiss();
            }
        });

        // Default 5 is the middle position, which maps to an offset of 0.
        int progress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt("hijry_adjust_progress",5);

        offsets = new int[]{-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
        seekBar = (SeekBar)v.findViewById(R.id.hijry_seekBar);
        seekBar.setMax(10);
        seekBar.setProgress(progress);

        adjustText = (TextView)v.findViewById(R.id.hijry_adjust_text);
        adjustText.setText(offsets[progress] + "");

        seekBar.setOnSeekBarChangeListener(this);

        adjustValue = offsets[seekBar.getProgress()];

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, OK or Cancel alike, so the listener is told even when
        // nothing was saved.
        if(listener != null)
            listener.onAdjusted();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        adjustText.setText(offsets[seekBar.getProgress()] + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        adjustValue = offsets[seekBar.getProgress()];
    }

    public interface AdjustListener{
        void onAdjusted();
    }
}
