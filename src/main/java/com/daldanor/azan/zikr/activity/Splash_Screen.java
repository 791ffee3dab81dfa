package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.daldanor.azan.zikr.utils.LocaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Launcher with no layout. Builds the azkar database on first run, runs the intro while no
 * location is saved, then opens MainActivity.
 */
public class Splash_Screen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the intro is already running; its result still arrives.
        if (savedInstanceState != null) return;

        File db = new File(getFilesDir(), "data/city_zikr.db");
        if (!db.exists())
            createDatabase(db);

        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("latitude")) {
            startActivityForResult(new Intent(this, MainIntroActivity.class), 1);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled intro just closes; the next start shows it again.
        if (resultCode == RESULT_OK)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Runs assets/city_zikr.sql one statement at a time. Each statement ends with ';' at the end
     * of a line.
     */
    private void createDatabase(File db) {
        db.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("city_zikr.sql"), "UTF-8"));
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    database.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        database.close();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, so the font wrapper wraps the localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }
}
