package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Enter a city name and its coordinates by hand. Save stores them like a detected location and
 * returns RESULT_OK; Back or Up leaves RESULT_CANCELED.
 */
public class Manual_Location extends AppCompatActivity {

    private EditText cityText, latitudeText, longitudeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.pref_location_manual));
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cityText = findViewById(R.id.manual_city);
        latitudeText = findViewById(R.id.manual_latitude);
        longitudeText = findViewById(R.id.manual_longitude);

        findViewById(R.id.manual_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        double latitude = readCoordinate(latitudeText, 90);
        double longitude = readCoordinate(longitudeText, 180);
        // NaN marks a field that got an error; nothing is saved then.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return;

        Location location = new Location("manual");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        AzanHelper.saveLocationAndTimezone(this, location);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("cityName", cityText.getText().toString().trim()).apply();
        AzanHelper.scheduleAllPrayerAlarms(this);
        AzanHelper.updateTimerWidget(this);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns the field's number, or NaN after setting an error on a field that is not a number
     * or lies outside -limit..limit.
     */
    private double readCoordinate(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) return value;
        } catch (NumberFormatException e) {
            // reported below
        }
        field.setError(getString(R.string.error_location));
        return Double.NaN;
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
