/*
 * Opens AzanActivity with the extras PrayerService passes: breakpoints in milliseconds as strings,
 * and the scrolling text. With the main looper paused, advancing its clock reaches each
 * breakpoint, and each breakpoint adds one animation to the image. Closing is checked two ways. A
 * finish_animation_dialog broadcast finishes the screen. The close button sends "myFilter" and
 * finishes without the activity being destroyed.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.List;

/** The azan screen as PrayerService opens it. */
@RunWith(RobolectricTestRunner.class)
public class AzanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private AzanActivity open() {
        // NEW_TASK matches a start from a service context. The breakpoints 2000 and 5000 are times
        // from the start.
        Intent intent = new Intent(app, AzanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("breakpoints", new String[]{"2000", "5000"})
                .putExtra("scroll_text", "Fajr Mecca");
        return Robolectric.buildActivity(AzanActivity.class, intent).setup().get();
    }

    @Test
    public void stepsAtBreakpointsAndClosesOnBroadcastOrButton() {
        AzanActivity activity = open();
        assertEquals("Fajr Mecca",
                ((TextView) activity.findViewById(R.id.azan_scroll_text)).getText().toString());
        ShadowView image = shadowOf((View) activity.findViewById(R.id.azan_image));
        assertEquals(0, image.getAnimations().size());
        // The looper clock moves 2000 ms, reaching the first breakpoint. The next 3000 ms brings
        // the total to 5000, reaching the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, image.getAnimations().size()); // first breakpoint
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, image.getAnimations().size());

        // idle() delivers the broadcast to the screen's registered receiver before isFinishing is
        // checked.
        app.sendBroadcast(new Intent("finish_animation_dialog")); // the azan ended
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A fresh instance is needed because the first one is already finishing.
        activity = open();
        activity.findViewById(R.id.azan_close).performClick();
        // Only the latest broadcast is checked, so "myFilter" must be the last thing the close
        // button sends.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("myFilter", sent.get(sent.size() - 1).getAction()); // stops PrayerService
        assertTrue(activity.isFinishing());
        // finish() only marks the activity as finishing; Robolectric does not destroy it until its
        // lifecycle is driven further.
        assertFalse(activity.isDestroyed());
    }
}
