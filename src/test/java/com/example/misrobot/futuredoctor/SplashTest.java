/*
 * Checks the timing of the cover screen: with the main looper paused, advancing the clock 1900 ms
 * starts nothing and leaves the cover open. Another 100 ms (2000 ms in all) starts LoginActivity
 * and finishes the cover. idleFor advances the simulated clock and runs only the tasks that come
 * due, so no real time passes.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.misrobot.futuredoctor.Activity.CoverActivity;
import com.example.misrobot.futuredoctor.Activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashOpensLoginAfterTwoSecondsAndNotBefore() {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(cover.isFinishing());

        // Reaching exactly 2000 ms shows that the hand-off is due no later than two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cover.isFinishing());
    }
}
