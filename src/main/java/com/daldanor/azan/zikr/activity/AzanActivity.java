package com.daldanor.azan.zikr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Full-screen azan screen, also shown over the lock screen. The image pulses at each breakpoint
 * (milliseconds from the azan start). With test_play it pulses at a fixed pace; this screen
 * plays no sound itself.
 */
public class AzanActivity extends AppCompatActivity {

    private static final int TEST_STEP_MS = 3000;

    private final Handler handler = new Handler();
    private ImageView azanImage;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(500);
            pulse.setRepeatCount(1);
            pulse.setRepeatMode(Animation.REVERSE);
            azanImage.startAnimation(pulse);
        }
    };

    private final Runnable testStep = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, TEST_STEP_MS);
        }
    };

    // Sent by PrayerService when the azan ends or is stopped.
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.azan_activity);

        azanImage = findViewById(R.id.azan_image);
        TextView scrollText = findViewById(R.id.azan_scroll_text);
        scrollText.setText(getIntent().getStringExtra("scroll_text"));
        // A marquee only runs while its view is selected.
        scrollText.setSelected(true);

        findViewById(R.id.azan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PrayerService's stop receiver stops the azan.
                sendBroadcast(new Intent("myFilter"));
                finish();
            }
        });

        registerReceiver(finishReceiver, new IntentFilter("finish_animation_dialog"));

        if (getIntent().getBooleanExtra("test_play", false)) {
            handler.post(testStep);
        } else {
            for (String breakpoint : getIntent().getStringArrayExtra("breakpoints"))
                handler.postDelayed(step, Long.parseLong(breakpoint.trim()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, so the font wrapper wraps the localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }
}
