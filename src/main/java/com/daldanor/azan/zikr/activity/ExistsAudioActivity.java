/*
 * Lists the audio files stored under the app's private "audio" folder and drives their playback
 * through PlayAudioService. The activity hands itself to the list adapter as a callback and to a
 * local broadcast receiver as a listener. User taps, play/stop buttons and seek-bar drags become
 * intents with an ACTION_* string sent to the service. The service's replies come back through the
 * receiver and update the seek bar, time labels and play icon. The field playbackState mirrors the
 * service on this side and decides which command a tap sends, so every handler that changes the UI
 * also updates it.
 */
package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.adapter.LibraryAdapter;
import com.daldanor.azan.zikr.model.AudioItem;
import com.daldanor.azan.zikr.receivers.PlayAudioReceiver;
import com.daldanor.azan.zikr.service.PlayAudioService;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.FileCallback;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.daldanor.azan.zikr.utils.PlaybackState;
import com.daldanor.azan.zikr.utils.TaskListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ExistsAudioActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, FileCallback, TaskListener {
    private SeekBar seekBar;
    private PlayAudioReceiver receiver;
    /**
     * NORMAL means nothing is loaded, PLAYING and PAUSED mirror the service; onCompleted and
     * togglePlayPause branch on this value to choose the command, and the receiver callbacks
     * overwrite it with what the service reports.
     */
    public PlaybackState playbackState = PlaybackState.NORMAL;
    private ImageButton playButton;
    private RelativeLayout playBox;
    private TextView currentProgressText;
    private TextView totalProgressText;
    private LibraryAdapter adapter;
    /**
     * Index of the list row last tapped, or -1 when none; it is sent to the service as
     * ITEM_POSITION and reset to -1 in onDestroy.
     */
    public int currentItemPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exists_sounds_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.downloaded_sound));
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        receiver = new PlayAudioReceiver();
        // Registered here and unregistered in onDestroy, so replies are only handled while this
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver,
                new IntentFilter("com.daldanor.diarynote.receiver.playrecordreceiver"));
        receiver.setListener(this);
        RecyclerView recyclerView = findViewById(R.id.library_list);
        playButton = findViewById(R.id.play);
        ImageButton stopButton = findViewById(R.id.stop);
        playBox = findViewById(R.id.playbox);
        seekBar = findViewById(R.id.seekbar);
        currentProgressText = findViewById(R.id.current_progress_text_view);
        totalProgressText = findViewById(R.id.total_progress_text_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        seekBar.setOnSeekBarChangeListener(this);
        // A service that is already running is asked to re-broadcast its last state; the receiver
        // is registered above first, so that reply can reach this screen and restore the play box
        // and seek bar.
        if (AppUtils.isServiceRunning(this, PlayAudioService.class)) {
            LocalBroadcastManager.getInstance(ExistsAudioActivity.this).sendBroadcast(new Intent("com.daldanor.azan.zikr.receiver.LastStateBroadcast"));
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               togglePlayPause();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               stopPlayback();
            }
        });
        final AdView mAdView =  findViewById(R.id.library_ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner is shown only once an ad has loaded and removed from layout on failure; the
        // other ad events need no handling.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                mAdView.setVisibility(View.GONE);

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });

        // Only files that AppUtils.listSupportedFiles accepts under filesDir/audio are listed;
        // with none found, no adapter is created and only a toast is shown.
        ArrayList<String> audioFileList = AppUtils.listSupportedFiles(getFilesDir().getAbsolutePath() + "/audio");
        if (audioFileList.size() > 0) {
            adapter = new LibraryAdapter(audioFileList, this, this);
            recyclerView.setAdapter(adapter);
        } else
            Toast.makeText(ExistsAudioActivity.this, getString(R.string.no_audio_found), Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and the Calligraphy font wrapper wraps the result,
        // so both language and fonts take effect before any view inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes this screen; other items fall through to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCompleted(AudioItem item, int position, File file) {
        currentItemPosition = position;
        // Redraws the tapped row so the adapter can show it against the new currentItemPosition.
        adapter.notifyItemChanged(currentItemPosition);
        Intent intent = new Intent(this, PlayAudioService.class);
        if (playbackState == PlaybackState.NORMAL) {
            intent.setAction("ACTION_PLAY");
            intent.putExtra("AUDIO_NAME", file.getName());
            intent.putExtra("ITEM_POSITION", currentItemPosition);
            intent.putExtra("AUDIO_PATH", file.getAbsolutePath());
            playbackState = PlaybackState.PLAYING;
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
        } else if (playbackState == PlaybackState.PLAYING) {
            intent.setAction("ACTION_PAUSE");
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
            playbackState = PlaybackState.PAUSED;
        } else if (playbackState == PlaybackState.PAUSED) {
            intent.setAction("ACTION_RESUME");
            playbackState = PlaybackState.PLAYING;
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
        }
        // The player box slides up over 500 ms the first time a command makes it needed; when it
        // is already shown it is left alone.
        if (!playBox.isShown()) {
            Animation pop_enter_slide_up = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
            pop_enter_slide_up.setDuration(500);
            playBox.setAnimation(pop_enter_slide_up);
            playBox.setVisibility(View.VISIBLE);
        }
        // ContextCompat chooses startForegroundService on newer platforms and startService on
        // older ones; each command reaches the service this way rather than through a binding.
        ContextCompat.startForegroundService(ExistsAudioActivity.this, intent);
    }

    /**
     * Play-button handler: toggles only between PLAYING and PAUSED. In NORMAL neither branch runs,
     * so the intent is sent with no action set.
     */
    private void togglePlayPause() {
        Intent intent = new Intent(this, PlayAudioService.class);
        if (playbackState == PlaybackState.PLAYING) {
            intent.setAction("ACTION_PAUSE");
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
            playbackState = PlaybackState.PAUSED;
        } else if (playbackState == PlaybackState.PAUSED) {
            intent.setAction("ACTION_RESUME");
            playbackState = PlaybackState.PLAYING;
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
        }
        if (!playBox.isShown()) {
            Animation pop_enter_slide_up = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
            pop_enter_slide_up.setDuration(500);
            playBox.setAnimation(pop_enter_slide_up);
            playBox.setVisibility(View.VISIBLE);
        }
        ContextCompat.startForegroundService(ExistsAudioActivity.this, intent);
    }


    @Override
    public void onProgress(int position, File file) {
        // Resets the play button and stops playback
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
        stopPlayback();
    }

    /**
     * State is reset to NORMAL before the box is hidden and ACTION_STOP is sent. Both the stop
     * button and onProgress(int, File) end up here.
     */
    private void stopPlayback() {
        playbackState = PlaybackState.NORMAL;
        if (playBox.isShown()) {
            Animation exit_slide_down = AnimationUtils.loadAnimation(this, R.anim.exit_slide_down);
            exit_slide_down.setDuration(500);
            playBox.setAnimation(exit_slide_down);
            playBox.setVisibility(View.GONE);
        }
        Intent intent = new Intent(this, PlayAudioService.class);
        intent.setAction("ACTION_STOP");
        ContextCompat.startForegroundService(ExistsAudioActivity.this, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered to pair with its registration in onCreate.
        currentItemPosition = -1;
        if (receiver != null)
            LocalBroadcastManager.getInstance(ExistsAudioActivity.this).unregisterReceiver(receiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are forwarded as ACTION_SEEK. The setProgress calls in onUpdate
        // and onCancel arrive with fromUser false, so service updates are not echoed back. The
        // progress uses the same units as the duration set as max.
        if (fromUser) {
            Intent intent = new Intent(this, PlayAudioService.class);
            intent.setAction("ACTION_SEEK");
            intent.putExtra("SEEK_PROGRESS", progress);
            ContextCompat.startForegroundService(ExistsAudioActivity.this, intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgress(int position, int duration) {
        playbackState = PlaybackState.PLAYING;
        seekBar.setMax(duration);
        totalProgressText.setText(AppUtils.formatDuration(duration));
        if (!playBox.isShown()) {
            Animation pop_enter_slide_up = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
            pop_enter_slide_up.setDuration(500);
            playBox.setAnimation(pop_enter_slide_up);
            playBox.setVisibility(View.VISIBLE);
        }
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
    }

    @Override
    public void onFailed(AudioItem item) {
    }

    @Override
    public void onPlaybackPaused() {
        playbackState = PlaybackState.PAUSED;
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
    }

    @Override
    public void onFinish() {
        playbackState = PlaybackState.PLAYING;
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
    }

    @Override
    public void onCancel() {
        playbackState = PlaybackState.NORMAL;
        seekBar.setProgress(0);
        currentProgressText.setText(AppUtils.formatDuration(0L));
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
        if (playBox.isShown()) {
            Animation exit_slide_down = AnimationUtils.loadAnimation(this, R.anim.exit_slide_down);
            exit_slide_down.setDuration(500);
            playBox.setAnimation(exit_slide_down);
            playBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdate(int itemPosition, int position, int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        currentProgressText.setText(AppUtils.formatDuration(position));
    }

}
