/*
 * Shows the audio items of one category fetched from the server and plays them, either through the
 * foreground PlayAudioService for files already on disk or by streaming them through a local
 * MediaPlayer. The field playState mirrors the service's playback (NORMAL, PLAYING, PAUSED) and
 * decides which action intent each tap sends. It is changed both by taps and by callbacks the
 * receivers or the adapter deliver. A local PlayAudioReceiver and a NotifyAdapterReceiver for the
 * "notify_adapter" broadcast are registered in onCreate and must be unregistered in onDestroy. A
 * bottom play box with a seek bar slides in whenever playback is shown and slides out on stop or
 * cancel.
 */
package com.daldanor.azan.zikr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.adapter.LibraryContentAdapter;
import com.daldanor.azan.zikr.api.ApiClient;
import com.daldanor.azan.zikr.model.AudioItem;
import com.daldanor.azan.zikr.receivers.PlayAudioReceiver;
import com.daldanor.azan.zikr.service.DownloadService;
import com.daldanor.azan.zikr.service.PlayAudioService;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.FileCallback;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.daldanor.azan.zikr.utils.PlaybackState;
import com.daldanor.azan.zikr.utils.TaskListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the listener for its own streaming MediaPlayer, for the seek bar, and as the
 * FileCallback and TaskListener handed to the adapter and the receiver. Service playback and local
 * streaming are tracked separately: playState only follows the service.
 */
public class LibraryContent extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, FileCallback, TaskListener {

    /**
     * Category id read from the launching intent's "type" extra; it must be set before loadAudios
     * runs, because it selects which list getAudiosByType returns.
     */
    private int type;
    /**
     * Adapter position of the item last passed to onCompleted, or -1 when none; streaming
     * callbacks refresh that row, and onDestroy resets it to -1.
     */
    public int playingIndex = -1;

    private LibraryContentAdapter adapter;
    private RecyclerView libraryList;

    private LinearLayout retryLayout;
    private ProgressBar progressBar;

    private NotifyAdapterReceiver notifyReceiver;
    private PlayAudioReceiver playAudioReceiver;

    /**
     * Created lazily by the first startStreaming call and reused afterwards, so it stays null if
     * nothing was ever streamed.
     */
    private MediaPlayer mediaPlayer;

    private ImageButton playButton;
    private RelativeLayout playBox;
    private SeekBar seekBar;
    private TextView currentProgressText, totalProgressText;

    /**
     * Starts as NORMAL, meaning nothing has been sent to the service yet; onCompleted moves it to
     * PLAYING, and taps then alternate PLAYING and PAUSED until a stop or cancel sets NORMAL
     * again.
     */
    public PlaybackState playState;

    public LibraryContent() {
        playState = PlaybackState.NORMAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_library);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.audio_library));
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playAudioReceiver = new PlayAudioReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it; this activity becomes its listener right after.
        LocalBroadcastManager.getInstance(this).registerReceiver(playAudioReceiver, new IntentFilter("com.daldanor.diarynote.receiver.playrecordreceiver"));
        playAudioReceiver.setListener(this);

        notifyReceiver = new NotifyAdapterReceiver();
        // Not exported where Android allows it (13 and later), so only this app's DownloadService
        // reaches it: its msgRes goes to getString.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(notifyReceiver, new IntentFilter("notify_adapter"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(notifyReceiver, new IntentFilter("notify_adapter"));

        // Precondition: the activity is started with extras. getExtras() returns null otherwise
        // and this line throws; if the "type" key is absent, getInt yields 0.
        type = getIntent().getExtras().getInt("type");

        libraryList = findViewById(R.id.library_list);

        retryLayout = findViewById(R.id.retry_layout);
        progressBar = findViewById(R.id.progress);

        playButton = findViewById(R.id.play);
        ImageButton stopButton = findViewById(R.id.stop);
        playBox = findViewById(R.id.playbox);

        seekBar = findViewById(R.id.seekbar);
        currentProgressText = findViewById(R.id.current_progress_text_view);
        totalProgressText = findViewById(R.id.total_progress_text_view);

        libraryList.setLayoutManager(new LinearLayoutManager(this));
        seekBar.setOnSeekBarChangeListener(this);

        // Retry simply reruns loadAudios, which shows the progress bar again and issues a fresh
        // request.
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAudios();
            }
        });

        // The request is asynchronous, so the list fills in after onCreate returns.
        loadAudios();

        // Only when PlayAudioService is already running from an earlier visit is the last-state
        // broadcast sent; a fresh start sends nothing and the play box stays hidden.
        if (AppUtils.isServiceRunning(this, PlayAudioService.class))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.daldanor.azan.zikr.receiver.LastStateBroadcast"));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                togglePlayPause();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopPlayback();
            }
        });

        final AdView adView = findViewById(R.id.library_ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The ad view stays in its layout state until a result arrives; a load shows it and a
        // failure removes it from the layout with GONE.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Retrofit delivers these callbacks on the main thread, so views are touched directly. A
     * network failure shows the retry layout. A reply with a null or empty body only shows a
     * toast, and any retry layout already on screen is left as it is.
     */
    private void loadAudios() {

        progressBar.setVisibility(View.VISIBLE);

        ApiClient.getInstance().getService()
                .getAudiosByType(type)
                .enqueue(new Callback<List<AudioItem>>() {
                    @Override
                    public void onResponse(Call<List<AudioItem>> call, Response<List<AudioItem>> response) {

                        progressBar.setVisibility(View.GONE);

                        List<AudioItem> audios = response.body();
                        // Example: a non-2xx reply has a null body, so it takes the toast branch,
                        // not the retry layout.
                        if (audios != null && audios.size() > 0) {

                            retryLayout.setVisibility(View.GONE);

                            // A new adapter is built on each successful load, replacing any
                            // earlier one; this activity is passed twice as its callbacks.
                            adapter = new LibraryContentAdapter(audios, LibraryContent.this, LibraryContent.this);
                            libraryList.setAdapter(adapter);

                        } else
                            Toast.makeText(LibraryContent.this, getString(R.string.no_result), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<List<AudioItem>> call, Throwable t) {

                        progressBar.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied to the base context first, and Calligraphy then wraps that
        // localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, then, for a file on disk, sends the service an action chosen only by
     * playState. NORMAL plays the file, PLAYING pauses, and PAUSED resumes. Example: while
     * PLAYING, a tap on any row sends ACTION_PAUSE whatever pos is. Without the file, playback
     * streams from the server.
     */
    @Override
    public void onCompleted(AudioItem audio, int pos, File file) {

        playingIndex = pos;

        if (file.exists()) {
            Intent intent = new Intent(this, PlayAudioService.class);

            if (playState == PlaybackState.NORMAL) {
                intent.setAction("ACTION_PLAY");
                // Uses the Arabic name only when the current language is "ar"; every other
                // language gets the English name.
                intent.putExtra("AUDIO_NAME", LocaleHelper.getCurrentLanguage(this).equals("ar") ? audio.getNameAr() : audio.getNameEn());
                intent.putExtra("ITEM_POSITION", playingIndex);
                intent.putExtra("AUDIO_PATH", file.getAbsolutePath());

                playState = PlaybackState.PLAYING;
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
            } else if (playState == PlaybackState.PLAYING) {
                intent.setAction("ACTION_PAUSE");

                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));

                playState = PlaybackState.PAUSED;
            } else if (playState == PlaybackState.PAUSED) {
                intent.setAction("ACTION_RESUME");

                playState = PlaybackState.PLAYING;
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
            }

            // The box slides in over 500 ms only when it is not already visible, so repeated taps
            // do not restart the animation.
            if (!playBox.isShown()) {
                Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
                slideUpAnimation.setDuration(500);
                playBox.setAnimation(slideUpAnimation);
                playBox.setVisibility(View.VISIBLE);
            }

            ContextCompat.startForegroundService(this, intent);
        } else {

            // not downloaded yet: stream it from the server
            if (AppUtils.isNetworkAvailable(this)) {
                startStreaming(audio);
            } else
                Toast.makeText(LibraryContent.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the play box button. In NORMAL neither branch runs, so the intent is sent with no
     * action and playState stays NORMAL.
     */
    private void togglePlayPause() {

        Intent intent = new Intent(this, PlayAudioService.class);
        if (playState == PlaybackState.PLAYING) {
            intent.setAction("ACTION_PAUSE");
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
            playState = PlaybackState.PAUSED;
        } else if (playState == PlaybackState.PAUSED) {
            intent.setAction("ACTION_RESUME");
            playState = PlaybackState.PLAYING;
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
        }
        if (!playBox.isShown()) {
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
            slideUpAnimation.setDuration(500);
            playBox.setAnimation(slideUpAnimation);
            playBox.setVisibility(View.VISIBLE);
        }
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a background download of the item when a network is available; otherwise it only
     * shows a toast.
     */
    @Override
    public void onFailed(AudioItem audio) {

        if (AppUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, DownloadService.class);

            // The remote-config "domain" string is joined directly to the item path with no
            // separator added, so one of the two must carry the slash.
            String url = FirebaseRemoteConfig.getInstance().getString("domain") + audio.getPath();
            intent.putExtra("url", url);

            ContextCompat.startForegroundService(this, intent);

            Toast.makeText(this, getString(R.string.wait_downloading), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the icon, then stops service playback when the file exists. Otherwise it stops the
     * streaming player. The empty catch absorbs the null player (never streamed) and stop() from
     * an illegal state.
     */
    @Override
    public void onProgress(int pos, File file) {

        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));

        if (file.exists())
            stopPlayback();
        else
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
    }

    /**
     * Always sends ACTION_STOP, even when nothing is playing. The box slides out over 500 ms only
     * if it is showing.
     */
    private void stopPlayback() {

        playState = PlaybackState.NORMAL;

        if (playBox.isShown()) {
            Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_slide_down);
            slideDownAnimation.setDuration(500);
            playBox.setAnimation(slideDownAnimation);
            playBox.setVisibility(View.GONE);
        }

        Intent intent = new Intent(this, PlayAudioService.class);
        intent.setAction("ACTION_STOP");
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * On reuse, reset() returns the player to the idle state, which setDataSource requires.
     * prepareAsync returns at once and onPrepared starts playback. An IOException is only logged,
     * and playState is not touched by streaming.
     */
    private void startStreaming(AudioItem audio) {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else
            mediaPlayer.reset();

        try {
            String url = FirebaseRemoteConfig.getInstance().getString("domain") + audio.getPath();
            mediaPlayer.setDataSource(url);

            mediaPlayer.prepareAsync();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Called once prepareAsync finishes; it starts the stream and redraws the playingIndex row so
     * the adapter can reflect it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));

        mp.start();

        if (adapter != null)
            adapter.notifyItemChanged(playingIndex);
    }

    /**
     * Called when a stream ends, and also after onError, because onError returns false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));

        if (adapter != null)
            adapter.notifyItemChanged(playingIndex);
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion,
     * which resets the icon and the row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resetting to -1 means no row counts as playing once the screen is gone.
        playingIndex = -1;

        // mediaPlayer is null if nothing was ever streamed. The catch covers that case along with
        // stop() from a state that disallows it (an error, or still preparing), which must not
        // skip the release.
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
        if (mediaPlayer != null)
            mediaPlayer.release();

        // Both receivers are always created in onCreate; each must be unregistered from the same
        // manager it was registered with, or this activity would stay referenced after
        // destruction.
        if (notifyReceiver != null)
            unregisterReceiver(notifyReceiver);

        if (playAudioReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playAudioReceiver);

    }

    /**
     * Only user drags are forwarded as ACTION_SEEK. The setProgress calls in onUpdate and onCancel
     * arrive with fromUser false, so the seek bar's own updates never send seeks back. The
     * progress value is in the same units as the max set from the reported durations.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
            Intent intent = new Intent(this, PlayAudioService.class);
            intent.setAction("ACTION_SEEK");
            intent.putExtra("SEEK_PROGRESS", progress);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The service reports that playback has started. It sets the seek bar range and the total time
     * label, shows the box if needed, and marks the state PLAYING.
     */
    @Override
    public void onProgress(int pos, int totalDuration) {

        playState = PlaybackState.PLAYING;

        seekBar.setMax(totalDuration);
        totalProgressText.setText(AppUtils.formatDuration(totalDuration));

        if (!playBox.isShown()) {
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_enter_slide_up);
            slideUpAnimation.setDuration(500);
            playBox.setAnimation(slideUpAnimation);
            playBox.setVisibility(View.VISIBLE);
        }

        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
    }

    /**
     * Keeps playState and the icon in step with a pause that came from the service side.
     */
    @Override
    public void onPlaybackPaused() {

        playState = PlaybackState.PAUSED;
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sets PLAYING with the pause icon, the same end state a resume tap produces.
     */
    @Override
    public void onFinish() {

        playState = PlaybackState.PLAYING;
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
    }

    /**
     * Returns everything to the NORMAL starting point. The seek bar and the elapsed label go back
     * to zero, and the box slides out if visible.
     */
    @Override
    public void onCancel() {

        playState = PlaybackState.NORMAL;

        // reset seekbar progress
        seekBar.setProgress(0);
        currentProgressText.setText(AppUtils.formatDuration(0));

        // change button icon
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));

        if (playBox.isShown()) {
            Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_slide_down);
            slideDownAnimation.setDuration(500);
            playBox.setAnimation(slideDownAnimation);
            playBox.setVisibility(View.GONE);
        }
    }

    /**
     * The max is reset on every update, so a change in reported duration is picked up without a
     * separate call.
     */
    @Override
    public void onUpdate(int pos, int currentPosition, int duration) {

        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
        currentProgressText.setText(AppUtils.formatDuration(currentPosition));
    }

    /**
     * A non-static inner class, so it can reach the activity's adapter and getString directly. It
     * is only registered while the activity exists.
     */
    class NotifyAdapterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 marks "no message". Example: a broadcast with no "msgRes" extra refreshes the
            // list but shows no toast.
            int msgRes = intent.getIntExtra("msgRes", -1);

            // The adapter is null until the first successful load, so a broadcast arriving earlier
            // is ignored for the list.
            if (libraryList != null && adapter != null)
                adapter.notifyDataSetChanged();

            if (msgRes != -1)
                Toast.makeText(context, getString(msgRes), Toast.LENGTH_LONG).show();
        }
    }
}
