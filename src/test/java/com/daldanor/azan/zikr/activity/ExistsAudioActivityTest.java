/*
 * Exercises the downloaded-sounds screen against files placed in the app's files/audio directory.
 * With no files, the screen shows the no_audio_found toast. With an .mp3 and a .txt, only the .mp3
 * is listed, because the list keeps only the extensions named in MediaFormat. The second test
 * plays one file, then taps another, and checks that the second ACTION_PLAY carries that file's
 * absolute path.
 */
package com.daldanor.azan.zikr.activity;

import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The downloaded sounds. */
@RunWith(RobolectricTestRunner.class)
public class ExistsAudioActivityTest {

    @Test
    public void listsDownloadedAudioFiles() throws Exception {
        // No audio directory exists yet at this point, so the screen finds nothing.
        ExistsAudioActivity empty = Robolectric.buildActivity(ExistsAudioActivity.class).setup().get();
        assertEquals(empty.getString(R.string.no_audio_found), ShadowToast.getTextOfLatestToast());

        // This is the directory the screen lists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio");
        dir.mkdirs();
        new File(dir, "takbeer.mp3").createNewFile();
        // "txt" is not a MediaFormat name, so this file is left out and the count stays 1.
        new File(dir, "notes.txt").createNewFile();
        ExistsAudioActivity activity = Robolectric.buildActivity(ExistsAudioActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.library_list);
        // Rows appear asynchronously, so the test steps the looper until the first one is laid
        // out.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("takbeer.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.audio_text)).getText());
    }

    @Test
    public void tappingAnotherFileWhileOnePlaysPlaysIt() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio");
        dir.mkdirs();
        new File(dir, "a.mp3").createNewFile();
        new File(dir, "b.mp3").createNewFile();
        ExistsAudioActivity activity = Robolectric.buildActivity(ExistsAudioActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.library_list);
        // Waits for both rows, since the test taps the second.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(0).findViewById(R.id.audio_play).performClick();
        assertEquals("ACTION_PLAY", shadowOf(activity).getNextStartedService().getAction());
        // The name is read from the row rather than assumed, because the test does not fix the
        // listing order.
        String other = ((TextView) list.getChildAt(1).findViewById(R.id.audio_text)).getText().toString();
        list.getChildAt(1).findViewById(R.id.audio_play).performClick();
        // getNextStartedService removes service starts in order, so this returns the start from
        // the second tap.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_PLAY", play.getAction());
        assertEquals(new File(dir, other).getAbsolutePath(), play.getStringExtra("AUDIO_PATH"));
    }
}
