/*
 * Checks how back presses end the launcher activity: after a second of main-looper time, the first
 * press is taken without finishing and the second finishes; with no wait, one press finishes.
 */
package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class AdsTest extends LauncherTestCase {

    @Test
    public void failedAdRequestShowsBubbleThatBackHidesFirst() {
        // Advances the main looper's clock one second, running anything posted with a delay up to
        // then, before any press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutVisibleBubbleLeaves() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
