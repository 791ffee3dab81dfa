package com.daldanor.azan.zikr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/** J48: the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayAudioServiceTest {

    @Test
    public void runsInForegroundAndStopsOnIntentWithoutAction() {
        ShadowService service = shadowOf(Robolectric.buildService(PlayAudioService.class, new Intent())
                .create().startCommand(0, 1).get());
        assertEquals(15, service.getLastForegroundNotificationId());
        assertEquals("Audio", service.getLastForegroundNotification().getChannelId());
        assertTrue(service.isStoppedBySelf());
    }
}
