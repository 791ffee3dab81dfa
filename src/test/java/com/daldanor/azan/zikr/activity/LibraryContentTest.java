/*
 * Runs LibraryContent against the stub server for categories 1 and 2. Whether a row counts as
 * downloaded depends on a file existing under the app's files/audio. The tests cover listing, and
 * the no_result toast for an unknown type. They cover playback through PlayAudioService, with its
 * state reported back to the screen and to a reopened one. They also cover switching rows,
 * streaming only with a network, downloading through DownloadService, and removal after a
 * confirmation dialog. ShadowMediaPlayer can prepare only sources registered with media info, so
 * the playback tests register theirs first.
 */
package com.daldanor.azan.zikr.activity;

import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.StubServerRule;
import com.daldanor.azan.zikr.service.DownloadService;
import com.daldanor.azan.zikr.service.PlayAudioService;
import com.daldanor.azan.zikr.utils.PlaybackState;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;


/** The items of one category and what their rows do. */
@RunWith(RobolectricTestRunner.class)
public class LibraryContentTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the screen checks for the takbeer item. Each test instance resolves it against the
     * files directory.
     */
    private final File takbeer = new File(app.getFilesDir(), "audio/takbeer.mp3");

    /**
     * Builds the screen for a category type and waits until its first row is laid out before
     * returning it.
     */
    private static LibraryContent open(int type) throws Exception {
        LibraryContent activity = Robolectric.buildActivity(LibraryContent.class,
                new Intent().putExtra("type", type)).setup().get();
        final RecyclerView list = activity.findViewById(R.id.library_list);
        waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    private static View row(LibraryContent activity, int position, int id) {
        // getChildAt indexes laid-out children. It matches adapter positions only while the list
        // sits unscrolled at the top.
        return ((RecyclerView) activity.findViewById(R.id.library_list)).getChildAt(position).findViewById(id);
    }

    /**
     * Copies the real file from the stub data, so the bytes are real. Files.copy throws
     * FileAlreadyExistsException if the target exists, so each test calls this at most once.
     */
    private void download() throws Exception {
        takbeer.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/audio/takbeer.mp3").toPath(), takbeer.toPath());
    }

    @Test
    public void categoryItemsAreListed() throws Exception {
        // Category 2 holds a single item.
        LibraryContent activity = open(2);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.library_list)).getAdapter().getItemCount());
        assertEquals("Eid takbeer", ((TextView) row(activity, 0, R.id.audio_text)).getText());

        // For type 9 the screen shows the no_result toast. A null latest toast means none has
        // appeared yet, which is what the wait checks for.
        Robolectric.buildActivity(LibraryContent.class, new Intent().putExtra("type", 9)).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingDownloadedItemFollowsServiceState() throws Exception {
        download();
        // MediaInfo(3000, 0) means a duration of 3000 ms and no preparation delay. That is why the
        // total reads "00:03" below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(takbeer.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        final LibraryContent activity = open(2);
        row(activity, 0, R.id.audio_play).performClick();
        // The play intent carries the file path and the item's display name.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_PLAY", play.getAction());
        assertEquals(takbeer.getAbsolutePath(), play.getStringExtra("AUDIO_PATH"));
        assertEquals("Eid takbeer", play.getStringExtra("AUDIO_NAME"));

        // The service plays and reports back; a pause from its notification reaches the screen.
        PlayAudioService service = Robolectric.buildService(PlayAudioService.class, play).create().startCommand(0, 1).get();
        // The total appears only after the service reports the duration: 3000 ms is shown as
        // "00:03".
        final TextView total = activity.findViewById(R.id.total_progress_text_view);
        waitFor(() -> "00:03".equals(total.getText().toString()));
        assertEquals("00:03", total.getText().toString());
        // ACTION_PAUSE is delivered straight to the running service, as a tap on its notification
        // would. startId 2 follows the first start's 1.
        service.onStartCommand(new Intent("ACTION_PAUSE"), 0, 2);
        waitFor(() -> activity.playState == PlaybackState.PAUSED);
        assertEquals(PlaybackState.PAUSED, activity.playState);

        // A reopened screen asks the running service for its state.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Listing the service as running in the ActivityManager shadow makes the reopened screen
        // treat it as active and ask it for its state.
        running.service = new ComponentName(app, PlayAudioService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        final LibraryContent reopened = open(2);
        waitFor(() -> reopened.playState == PlaybackState.PAUSED);
        assertEquals(PlaybackState.PAUSED, reopened.playState);
    }

    @Test
    public void tappingAnotherDownloadedItemWhileOnePlaysPlaysIt() throws Exception {
        File madinah = new File(app.getFilesDir(), "audio/azan_madinah.mp3");
        madinah.getParentFile().mkdirs();
        madinah.createNewFile();
        new File(app.getFilesDir(), "audio/azan_makkah.mp3").createNewFile();
        // Both files of category 1 exist, though empty, so both rows count as downloaded.
        LibraryContent activity = open(1);
        row(activity, 0, R.id.audio_play).performClick();
        assertEquals("ACTION_PLAY", shadowOf(activity).getNextStartedService().getAction());
        row(activity, 1, R.id.audio_play).performClick();
        // The second tap while the first sound plays starts a new ACTION_PLAY for row 1, whose
        // file is azan_madinah.mp3.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_PLAY", play.getAction());
        assertEquals(madinah.getAbsolutePath(), play.getStringExtra("AUDIO_PATH"));
    }

    @Test
    public void streamingNeedsNetwork() throws Exception {
        // The streaming URL on the stub server's port is registered so ShadowMediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/audio/azan_madinah.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        LibraryContent activity = open(1);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline, so the tap only shows the no_connection toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(activity, 0, R.id.audio_play).performClick();
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Row 1 is streamed from the registered URL. Its play button switches to the stop label
        // once playback starts.
        row(activity, 1, R.id.audio_play).performClick();
        waitFor(() -> activity.getString(R.string.stop).equals(((TextView) row(activity, 1, R.id.audio_play)).getText().toString()));
        assertEquals(activity.getString(R.string.stop), ((TextView) row(activity, 1, R.id.audio_play)).getText().toString());
    }

    @Test
    public void downloadSavesFileAndRefreshesRow() throws Exception {
        // Registers file system statistics for the files directory, so the screen's free-space
        // check has figures to read.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        final LibraryContent activity = open(2);
        row(activity, 0, R.id.audio_download).performClick();
        assertEquals(activity.getString(R.string.wait_downloading), ShadowToast.getTextOfLatestToast());
        // The screen only starts DownloadService; Robolectric does not run it, so the test builds
        // and runs it by hand below.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("http://127.0.0.1:18080/audio/takbeer.mp3", intent.getStringExtra("url"));

        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        waitFor(() -> activity.getString(R.string.download_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
        // The saved file's size must equal the source's size, so the whole file came through the
        // stub server.
        assertEquals(new File("stubs/data/audio/takbeer.mp3").length(), takbeer.length());
        // A visible remove button shows the row was refreshed as downloaded.
        assertEquals(View.VISIBLE, row(activity, 0, R.id.audio_remove).getVisibility());
    }

    @Test
    public void removeAsksThenDeletesFile() throws Exception {
        download();
        LibraryContent activity = open(2);
        // Remove first asks for confirmation in a MaterialDialog; the file is deleted only after
        // the positive button is pressed.
        row(activity, 0, R.id.audio_remove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(takbeer.exists());
    }
}
