/*
 * Tests single rules through Phone. They cover how the service treats out-of-range chapter
 * requests, which byte offset and length it hands to the MediaPlayer for a position, and that
 * restarting keeps one receiver. They also check how the screen follows the service's broadcasts,
 * how times are formatted, and that changed settings apply on the next play. Each test opens its
 * own book, and close() stops the service afterwards, so no player or timer carries over.
 */
package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The rules under what the user does: the service's chapters and byte offsets, the screen's times. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void theServiceIgnoresAChapterOutOfRange() throws Exception {
        phone.open(10, 10);
        // ImageButton5 is play/pause; this tap starts the service on the first chapter.
        phone.tap(R.id.ImageButton5);
        DataSource playing = shadowOf(phone.service().mediaPlayer).getDataSource();
        // Index 2 is one past the last of two chapters and -1 is below the first; both must leave
        // the track and the data source as they were.
        for (int track : new int[] {2, -1}) {
            phone.send(new Intent("com.draritro.ajvengo.service").putExtra("newtrack", track).putExtra("newpos", 0));
            assertEquals(0, phone.service().trackIndex);
            assertEquals(playing, shadowOf(phone.service().mediaPlayer).getDataSource());
        }
    }

    /** The byte offset that the player is handed for a position, and one second before the end. */
    long offset(int position) {
        phone.send(new Intent("com.draritro.ajvengo.service").putExtra("newtrack", 0).putExtra("newpos", position));
        AudiobookService service = phone.service();
        long length = new File(service.tracks[0]).length();
        // Bytes per millisecond by integer division, times the position. The 10 s test chapter is
        // 160355 bytes, 160355 / 10008 = 16, so 4000 ms maps to byte 64000.
        long expected = length / UserActionsTest.CHAPTER * position;
        // Within 1000 bytes of the end, the start moves back to one second before the end. At
        // CHAPTER, 16 * 10008 = 160128 leaves 227 bytes, so the start becomes 160355 - 16000.
        if (length - expected < 1000) expected = length - length / UserActionsTest.CHAPTER * 1000;
        // The expected data source is the service's open descriptor from that offset, with the
        // whole file length passed as the length.
        assertEquals(DataSource.toDataSource(service.trackDescriptor.getFileDescriptor(), expected, length),
                shadowOf(service.mediaPlayer).getDataSource());
        return expected;
    }

    @Test
    public void thePlayerStartsAtTheByteOffsetOfThePosition() throws Exception {
        phone.open(10);
        phone.tap(R.id.ImageButton5);
        assertEquals(16 * 4000, offset(4000));
        assertEquals(new File(phone.service().tracks[0]).length() - 16000, offset(UserActionsTest.CHAPTER));
    }

    @Test
    public void aSecondStartOfTheServiceKeepsOneSeekReceiver() throws Exception {
        phone.open(10);
        phone.main.togglePlay();
        phone.main.togglePlay();
        phone.settle();
        // Exactly one receiver for the service's action may be registered, however many times the
        // service was started.
        assertEquals(1, shadowOf(phone.app).getReceiversForIntent(new Intent("com.draritro.ajvengo.service")).size());
    }

    @Test
    public void theScreenFollowsTheServicesChapterAndStop() throws Exception {
        MainActivity main = phone.open(10, 20);
        // Chapter index 1 is the 20 s chapter, whose 769 frames give the 20040 ms seek bar
        // maximum; with playing false the screen's playState must be 1.
        phone.send(new Intent("com.draritro.ajvengo").putExtra("idtoMain", 1).putExtra("posreseive", 1500)
                .putExtra("playing", false));
        assertEquals("Chapter 2", ((TextView) main.findViewById(R.id.nazvanie)).getText().toString());
        assertEquals(20040, main.seekBar.getMax());
        assertEquals(1500, main.seekBar.getProgress());
        assertEquals(1, main.playState);
        phone.send(new Intent("com.draritro.ajvengo").putExtra("idtoMain", 1).putExtra("posreseive", 2500)
                .putExtra("stopped", true));
        assertEquals(0, main.playState);
        assertEquals(1, main.prefs.getInt("id", 0));
        assertEquals(2500, main.prefs.getInt("pos", 0));
        // Index 7 is past the two chapters, so the screen keeps chapter index 1.
        phone.send(new Intent("com.draritro.ajvengo").putExtra("idtoMain", 7));
        assertEquals(1, main.trackIndex);
    }

    @Test
    public void formatTimeShowsMinutesAndSecondsAndHoursWhenThereAreAny() throws Exception {
        MainActivity main = phone.open();
        // Milliseconds are cut to whole seconds, and hours appear, unpadded, only when non-zero:
        // 3723000 ms is 1 h 2 min 3 s.
        assertEquals("00:00", main.formatTime(999));
        assertEquals("01:05", main.formatTime(65000));
        assertEquals("59:59", main.formatTime(3599000));
        assertEquals("1:02:03", main.formatTime(3723000));
    }

    @Test
    public void theSettingsReachTheServiceOnTheNextPlay() throws Exception {
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        phone.open(10);
        phone.tap(R.id.ImageButton5);
        // Before the effect settings are turned on, no effect objects exist, yet audio focus is
        // requested.
        assertNull(phone.service().reverb);
        assertNull(phone.service().virtualizer);
        assertNull(phone.service().equalizer);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // The second tap stops playback, so the new settings are read on the next start.
        phone.tap(R.id.ImageButton5);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Pausing and resuming lets the screen reread the preferences; the focus refusal queued
        // above must not matter, because audiofocus is now off.
        phone.set("reverberation", true).set("virtualization", true).set("equilizer", true).set("audiofocus", false)
                .screen.pause().resume();
        phone.tap(R.id.ImageButton5);
        AudiobookService service = phone.service();
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.reverb.getEnabled());
        assertTrue(service.virtualizer.getEnabled());
        assertTrue(service.equalizer.getEnabled());
        assertFalse(service.focusRequested);
    }
}
