/*
 * Lets the user pick an audio file from external storage for one sound slot and saves that choice
 * to default SharedPreferences. The activity runs only as a host for the chooser dialog. The
 * caller's "tag" extra names the slot and travels through the dialog's tag back to
 * onFileSelection. For a known slot it stores index 0, the EXTERNAL storage code and the file
 * path. The activity finishes whether a file is picked or the dialog is dismissed.
 */
package com.daldanor.azan.zikr.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.StorageMode;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import java.io.File;

public class FileDialogActivity extends AppCompatActivity implements FileChooserDialog.FileCallback  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_choose_dialog_activity);
        // The "tag" extra is required; it is passed unchanged to the dialog and compared again
        // when a file is chosen.
        String tag = getIntent().getExtras().getString("tag");
        showFileChooser(tag);
    }


    @Override
    public void onFileSelection(FileChooserDialog dialog, File file) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileDialogActivity.this);
        // Shows only the name after the last slash, e.g. "/sdcard/Music/a.mp3" shows "a.mp3".
        Toast.makeText(FileDialogActivity.this, file.getPath().substring(file.getPath().lastIndexOf("/") + 1, file.getPath().length()),
                Toast.LENGTH_LONG).show();
        // Each slot writes a selected-index of 0, a sound-type code and the chosen path. one_azan
        // and the five prayer slots all write the shared "azan_sound_type" key, while the other
        // slots have their own type key. An unmatched tag saves nothing.
        if ("before_azan".equals(dialog.getTag())) {
            // Each value uses its own edit and apply, so each write is committed to disk
            // asynchronously.
            prefs.edit().putInt("before_azan_sound_selected", 0).apply();
            prefs.edit().putInt("before_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putString("before_azan_sound_selected_file", file.getPath()).apply();
        } else if ("after_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("after_azan_sound_selected", 0).apply();
            prefs.edit().putInt("after_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putString("after_azan_sound_selected_file", file.getPath()).apply();
        } else if ("one_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("one_azan_sound_selected", 0).apply();
            prefs.edit().putString("one_azan_sound_selected_file", file.getPath()).apply();
        } else if ("sunrise".equals(dialog.getTag())) {
            prefs.edit().putInt("sunrise_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("sunrise_sound_selected", 0).apply();
            prefs.edit().putString("sunrise_sound_selected_file", file.getPath()).apply();
        } else if ("fajr_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("fajr_azan_sound_selected", 0).apply();
            prefs.edit().putString("fajr_azan_sound_selected_file", file.getPath()).apply();
        } else if ("duhr_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("duhr_azan_sound_selected", 0).apply();
            prefs.edit().putString("duhr_azan_sound_selected_file", file.getPath()).apply();
        } else if ("asr_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("asr_azan_sound_selected", 0).apply();
            prefs.edit().putString("asr_azan_sound_selected_file", file.getPath()).apply();
        } else if ("maghrib_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("maghrib_azan_sound_selected", 0).apply();
            prefs.edit().putString("maghrib_azan_sound_selected_file", file.getPath()).apply();
        } else if ("isha_azan".equals(dialog.getTag())) {
            prefs.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("isha_azan_sound_selected", 0).apply();
            prefs.edit().putString("isha_azan_sound_selected_file", file.getPath()).apply();
        } else if ("eqama".equals(dialog.getTag())) {
            prefs.edit().putInt("eqama_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("eqama_sound_selected", 0).apply();
            prefs.edit().putString("eqama_sound_selected_file", file.getPath()).apply();
        } else if ("madfa3".equals(dialog.getTag())) {
            prefs.edit().putInt("madfa3_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("madfa3_sound_selected", 0).apply();
            prefs.edit().putString("madfa3_sound_selected_file", file.getPath()).apply();
        } else if ("msharaty".equals(dialog.getTag())) {
            prefs.edit().putInt("msharaty_sound_type", StorageMode.EXTERNAL.getCode()).apply();
            prefs.edit().putInt("msharaty_sound_selected", 0).apply();
            prefs.edit().putString("msharaty_sound_selected_file", file.getPath()).apply();
        }
        // Closes the host activity once the choice is stored so the caller's screen returns.
        finish();
    }

    @Override
    public void onFileChooserDismissed(FileChooserDialog dialog) {
        // Dismissing the dialog without a choice just closes it, leaving stored preferences
        // unchanged.
        finish();
    }


    /**
     * Starts at the external storage root and lists only .mp3, .wav, .ogg and .amr files. The tag
     * set here is what onFileSelection reads back through dialog.getTag().
     */
    private void showFileChooser(String tag) {
        new FileChooserDialog.Builder(this)
                .initialPath(Environment.getExternalStorageDirectory().toString())
                .extensionsFilter(".mp3", ".wav", ".ogg", ".amr")
                .tag(tag)
                .goUpLabel("Up...")
                .show(FileDialogActivity.this);
    }
}
