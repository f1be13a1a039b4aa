/*
 * Calls MediaButtonReceiver.onReceive directly with media-button intents and reads back the
 * broadcasts it sends through the application. On a key-up, each key maps to an int in the
 * play_or_stop extra of one fixed action. A key-down or a non-button intent sends nothing.
 */
package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns every broadcast recorded so far, not just this press's, so callers clear the list
     * between presses.
     */
    List<Intent> press(int action, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        new MediaButtonReceiver().onReceive(app, intent);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void eachKeyUpSendsItsCode() {
        // Pairs of key code and expected play_or_stop value; play/pause and the headset hook share
        // 1.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1}, {KeyEvent.KEYCODE_HEADSETHOOK, 1},
                {KeyEvent.KEYCODE_MEDIA_NEXT, 2}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 3},
                {KeyEvent.KEYCODE_VOLUME_UP, 4}, {KeyEvent.KEYCODE_VOLUME_DOWN, 5}};
        for (int[] key : keys) {
            Intent sent = press(KeyEvent.ACTION_UP, key[0]).get(0);
            assertEquals("com.draritro.ajvengo.fromclass", sent.getAction());
            assertEquals(key[1], sent.getIntExtra("play_or_stop", 0));
            // Clearing keeps get(0) on the next press pointing at that press's broadcast.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void keyDownAndOtherActionsSendNothing() {
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT).isEmpty());
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_VIEW));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
