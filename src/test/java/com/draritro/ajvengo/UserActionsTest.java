/*
 * Runs user scenarios end to end. Each test opens a Phone with a book of given chapter lengths,
 * then taps buttons, menu items and dialogs or sends media keys and notification intents. It then
 * checks the screen's texts and icons, the service's chapter and start offset, the saved prefs,
 * and Robolectric's record of toasts, dialogs and started activities. ImageButton1 is previous
 * chapter, ImageButton2 and ImageButton3 skip five seconds forward and back, ImageButton4 is next
 * chapter and ImageButton5 is play/pause. Saved progress is kept in the default shared preferences
 * as id, the chapter index, and pos, the position in ms.
 */
package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draritro.ajvengo.device.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the user does, from the screen through the service and the receivers as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class UserActionsTest {
    // Each chapter of 10 s is 384 frames: 10008 ms as the app reads it.
    static final int CHAPTER = 10008;
    Phone phone = new Phone();
    /**
     * The same preferences the app reads, so resume() can plant a saved spot before open().
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

    String text(int id) {
        return ((TextView) phone.main.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the play button's drawable was made from, which tells the play icon from the
     * pause icon.
     */
    int icon() {
        return shadowOf(((ImageButton) phone.main.findViewById(R.id.ImageButton5)).getDrawable()).getCreatedFromResId();
    }

    void resume(int track, int position) {
        prefs.edit().putInt("id", track).putInt("pos", position).commit();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a button of the newest dialog, then settles, so any service start or stop it causes
     * has run.
     */
    void press(int button) {
        dialog().getButton(button).performClick();
        phone.settle();
    }

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void openShowsTheBook() throws Exception {
        // Chapters of 10, 20 and 10 s give 10008 + 20040 + 10008 = 40056 ms in all, shown as
        // 00:40.
        phone.open(10, 20, 10);
        assertEquals("Chapter 1", text(R.id.nazvanie));
        assertEquals("Author", text(R.id.textViewAuthor));
        assertEquals("Book", text(R.id.textViewNazvanie));
        assertEquals("Reader", text(R.id.textViewRead));
        assertEquals("\nOwner", text(R.id.textViewCopyright));
        assertEquals("Total time\n00:40", text(R.id.textViewTotalTime));
        assertEquals("Time elapsed\n00:00", text(R.id.textViewTimePast));
        // The first line is the chapter length, the second the time elapsed in it.
        assertEquals("00:10\n00:00", text(R.id.timing));
        assertEquals(CHAPTER, phone.main.seekBar.getMax());
        assertEquals(R.drawable.folder, shadowOf(phone.main.coverImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playStartsAtTheSavedSpotAndPauseStopsAndSaves() throws Exception {
        // The saved spot is chapter index 1 at 2000 ms, so the first play tap must resume there.
        resume(1, 2000);
        phone.open(10, 10, 10);
        phone.tap(R.id.ImageButton5);
        assertEquals(1, phone.service().trackIndex);
        assertEquals(2000, phone.service().positionOffset);
        assertEquals(android.R.drawable.ic_media_pause, icon());
        assertEquals(R.drawable.big_circle__focused, shadowOf(phone.main.playButton.getBackground()).getCreatedFromResId());
        Notification shown = shadowOf(phone.service()).getLastForegroundNotification();
        assertEquals("Chapter 2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Author - Book", shown.extras.getString(Notification.EXTRA_TEXT));
        // Notification actions come in the order previous, pause, next;
        // notificationButtonsActLikeTheScreens relies on this order.
        assertEquals("Previous Pause Next", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
        // The real sleep lets the service's wall-clock timer tick, and pass then moves the
        // looper's clock on by the same amount.
        Thread.sleep(1300);
        phone.pass(1300);
        assertTrue(phone.main.seekBar.getProgress() > 2000);
        phone.tap(R.id.ImageButton5);
        assertNull(phone.service());
        assertEquals(android.R.drawable.ic_media_play, icon());
        // Pausing saves exactly the position the seek bar shows.
        assertEquals(phone.main.seekBar.getProgress(), prefs.getInt("pos", 0));
        assertTrue(prefs.getInt("pos", 0) > 2000);
    }

    @Test
    public void nextAndPreviousSwitchTheScreenOrThePlayerAndStopAtTheEnds() throws Exception {
        phone.open(10, 20, 10);
        // Three next taps on three chapters reach chapter 3 and stop there; elapsed time then sums
        // the first two, 10008 + 20040 = 30048 ms, shown as 00:30.
        for (int i = 0; i < 3; i++) phone.tap(R.id.ImageButton4);
        assertEquals("Chapter 3", text(R.id.nazvanie));
        assertEquals("Time elapsed\n00:30", text(R.id.textViewTimePast));
        for (int i = 0; i < 3; i++) phone.tap(R.id.ImageButton1);
        assertEquals("Chapter 1", text(R.id.nazvanie));
        // While playing, next and previous switch the running service's chapter and start it at 0.
        phone.tap(R.id.ImageButton5);
        phone.tap(R.id.ImageButton4);
        assertEquals(1, phone.service().trackIndex);
        assertEquals(0, phone.service().positionOffset);
        assertEquals("Chapter 2", text(R.id.nazvanie));
        assertEquals(20040, phone.main.seekBar.getMax());
        phone.tap(R.id.ImageButton1);
        assertEquals(0, phone.service().trackIndex);
        assertEquals("Chapter 1", text(R.id.nazvanie));
    }

    @Test
    public void skipsMoveFiveSecondsWithinTheChapter() throws Exception {
        // An 8 s chapter is 307 frames, read as 8000 ms, so the seek bar runs from 0 to 8000.
        phone.open(8, 10);
        // Back from 0 stays at 0; two forward skips give 5000 and then clamp at the 8000 maximum.
        phone.tap(R.id.ImageButton3);
        assertEquals(0, phone.main.seekBar.getProgress());
        phone.tap(R.id.ImageButton2);
        assertEquals(5000, phone.main.seekBar.getProgress());
        phone.tap(R.id.ImageButton2);
        assertEquals(phone.main.seekBar.getMax(), phone.main.seekBar.getProgress());
        phone.tap(R.id.ImageButton3);
        // One back skip from 8000 leaves 3000; play starts there, and a back skip while playing
        // clamps the service to 0.
        phone.tap(R.id.ImageButton5);
        phone.tap(R.id.ImageButton3);
        assertEquals(0, phone.service().positionOffset);
    }

    @Test
    public void releasingTheSeekBarWhilePlayingPlaysFromThere() throws Exception {
        phone.open(10, 10);
        phone.tap(R.id.ImageButton5);
        // Moving the bar updates both time labels; releasing it sends the position to the playing
        // service.
        phone.main.seekBar.setProgress(7000);
        assertEquals("00:10\n00:07", text(R.id.timing));
        assertEquals("Time elapsed\n00:07", text(R.id.textViewTimePast));
        phone.main.seekListener.onStopTrackingTouch(phone.main.seekBar);
        phone.settle();
        assertEquals(7000, phone.service().positionOffset);
    }

    @Test
    public void theChapterListSwitchesAndPlaysAndClosesAsSet() throws Exception {
        phone.open(10, 10, 10);
        shadowOf(phone.main).clickMenuItem(R.id.action_open);
        // The chapter list shows the tag titles, with the current chapter checked.
        assertEquals("Chapter 3", dialog().getListView().getAdapter().getItem(2));
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(2);
        phone.settle();
        assertEquals(2, phone.service().trackIndex);
        assertEquals("Chapter 3", text(R.id.nazvanie));
        // With the default list behaviour, choosing a chapter closes the list.
        assertFalse(dialog().isShowing());
        // After list_behavior is turned off and the screen rereads its settings, the list stays
        // open after a choice; a tap on the chapter title also opens it.
        phone.set("list_behavior", false).screen.pause().resume();
        phone.tap(R.id.nazvanie);
        shadowOf(dialog()).clickOnItem(0);
        phone.settle();
        assertEquals(0, phone.service().trackIndex);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void settingsOpenOnlyWhileStopped() throws Exception {
        phone.open(10);
        shadowOf(phone.main).clickMenuItem(R.id.action_settings);
        // While stopped the settings activity is started; while playing only a toast appears and
        // no activity starts.
        assertEquals(Prefs.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        phone.tap(R.id.ImageButton5);
        shadowOf(phone.main).clickMenuItem(R.id.action_settings);
        assertEquals(phone.app.getString(R.string.stop_to_settings), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void timerAndCatalogueOpenTheAppOrOfferTheStore() throws Exception {
        phone.open(10);
        shadowOf(phone.main).clickMenuItem(R.id.action_timer);
        // While the companion app is not installed, a dialog offers its store page; once both
        // packages are installed, the menu items start them directly.
        assertEquals(phone.app.getString(R.string.loadtimer), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.draritro.timer", shadowOf(phone.app).getNextStartedActivity().getDataString());
        shadowOf(phone.main).clickMenuItem(R.id.action_catalogue);
        assertEquals(phone.app.getString(R.string.loadcatalog), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.draritro.ardiscatalog", shadowOf(phone.app).getNextStartedActivity().getDataString());
        Launcher.install(phone.app, "com.draritro.timer");
        Launcher.install(phone.app, "com.draritro.ardiscatalog");
        shadowOf(phone.main).clickMenuItem(R.id.action_timer);
        assertEquals("com.draritro.timer", shadowOf(phone.app).getNextStartedActivity().getPackage());
        shadowOf(phone.main).clickMenuItem(R.id.action_catalogue);
        assertEquals("com.draritro.ardiscatalog", shadowOf(phone.app).getNextStartedActivity().getPackage());
    }

    @Test
    public void annotationAboutAndPrivacyShowTheirTexts() throws Exception {
        phone.open(10);
        shadowOf(phone.main).clickMenuItem(R.id.action_annotation);
        assertEquals(phone.app.getString(R.string.annotation), shadowOf(dialog()).getMessage());
        // The cover picture opens the same annotation dialog as the menu.
        phone.tap(R.id.picture);
        assertEquals(phone.app.getString(R.string.annotation), shadowOf(dialog()).getMessage());
        shadowOf(phone.main).clickMenuItem(R.id.action_confiden);
        assertEquals(phone.app.getString(R.string.confident), shadowOf(dialog()).getMessage());
        shadowOf(phone.main).clickMenuItem(R.id.action_about);
        // The about text is in the dialog's custom view, not its message.
        assertEquals(phone.app.getString(R.string.about), ((TextView) shadowOf(dialog()).getView()).getText().toString());
        dialog().cancel();
        phone.tap(R.id.textViewCopyright);
        assertEquals(phone.app.getString(R.string.about_title), shadowOf(dialog()).getTitle());
    }

    @Test
    public void voteOpensTheStorePage() throws Exception {
        phone.open(10);
        shadowOf(phone.main).clickMenuItem(R.id.action_vote);
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.draritro.ajvengo", opened.getDataString());
    }

    @Test
    public void backAsksWhilePlayingAndClosesWhenStopped() throws Exception {
        phone.open(10);
        phone.tap(R.id.ImageButton5);
        // Back while playing asks first: the negative button keeps playing, and the positive one
        // stops the service and finishes.
        phone.main.onBackPressed();
        assertEquals(phone.app.getString(R.string.exit), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(phone.service().mediaPlayer.isPlaying());
        phone.main.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(phone.service());
        assertTrue(phone.main.isFinishing());
        // A fresh open while stopped: back finishes at once with no dialog.
        phone.open();
        phone.main.onBackPressed();
        assertTrue(phone.main.isFinishing());
    }

    @Test
    public void mediaKeysReachTheScreenThroughTheManifestReceiver() throws Exception {
        phone.open(10, 10);
        // Keys travel the broadcast path, so next and previous change the screen's chapter without
        // starting playback.
        phone.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Chapter 2", text(R.id.nazvanie));
        phone.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Chapter 1", text(R.id.nazvanie));
        phone.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(phone.service().mediaPlayer.isPlaying());
        // The headset hook acts as play/pause, so this press stops the player started above.
        phone.key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertNull(phone.service());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // Two volume-up presses reach the stream's maximum.
        phone.key(KeyEvent.KEYCODE_VOLUME_UP);
        phone.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        phone.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationButtonsActLikeTheScreens() throws Exception {
        phone.open(10, 10);
        phone.tap(R.id.ImageButton5);
        // actions[2] is next, actions[0] is previous and actions[1] is pause, each sent as the
        // system would on a tap.
        shadowOf(phone.service()).getLastForegroundNotification().actions[2].actionIntent.send();
        phone.settle();
        assertEquals(1, phone.service().trackIndex);
        assertEquals("Chapter 2", shadowOf(phone.service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shadowOf(phone.service()).getLastForegroundNotification().actions[0].actionIntent.send();
        phone.settle();
        assertEquals(0, phone.service().trackIndex);
        shadowOf(phone.service()).getLastForegroundNotification().actions[1].actionIntent.send();
        phone.settle();
        assertNull(phone.service());
    }

    @Test
    public void theNextStartOpensWhereTheLastOneStopped() throws Exception {
        phone.open(10, 10);
        // Next chapter and a seek to 3000 ms while stopped; destroying the screen must keep that
        // spot for the next open.
        phone.tap(R.id.ImageButton4);
        phone.main.seekBar.setProgress(3000);
        phone.main.seekListener.onStopTrackingTouch(phone.main.seekBar);
        phone.screen.pause().stop().destroy();
        phone.open();
        assertEquals("Chapter 2", text(R.id.nazvanie));
        assertEquals(3000, phone.main.seekBar.getProgress());
        // Going back to chapter 1 and pressing play saves chapter 0 at position 0 at once.
        phone.tap(R.id.ImageButton1);
        phone.tap(R.id.ImageButton5);
        assertEquals(0, prefs.getInt("id", -1));
        assertEquals(0, prefs.getInt("pos", -1));
    }

    @Test
    public void atAChaptersEndTheNextPlaysAndAfterTheLastTheBookGoesBackToTheStart() throws Exception {
        // Starting 9000 ms into a 10008 ms chapter, 1500 ms of play runs past its end, so chapter
        // 2 plays from 0.
        resume(0, 9000);
        phone.open(10, 10);
        phone.tap(R.id.ImageButton5);
        MediaPlayer player = phone.service().mediaPlayer;
        phone.pass(1500);
        assertEquals(1, phone.service().trackIndex);
        assertEquals(0, phone.service().positionOffset);
        assertEquals("Chapter 2", text(R.id.nazvanie));
        // The same from 9000 in the last chapter ends the book: the service stops, the screen and
        // prefs return to chapter 1 at 0, and the old player reaches the END state.
        phone.main.seekBar.setProgress(9000);
        phone.main.seekListener.onStopTrackingTouch(phone.main.seekBar);
        phone.pass(1500);
        assertNull(phone.service());
        assertEquals("Chapter 1", text(R.id.nazvanie));
        assertEquals(0, phone.main.seekBar.getProgress());
        assertEquals(0, prefs.getInt("id", -1));
        assertEquals(0, prefs.getInt("pos", -1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void losingTheAudioFocusStopsAndARefusalKeepsSilent() throws Exception {
        phone.open(10);
        phone.tap(R.id.ImageButton5);
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's focus request is called directly, as the system would on
        // a permanent loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        phone.settle();
        assertNull(phone.service());
        assertEquals(android.R.drawable.ic_media_play, icon());
        // The next focus request is refused: the tap shows a toast, starts no service and leaves
        // the play button enabled with the play icon.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        phone.tap(R.id.ImageButton5);
        assertEquals(phone.app.getString(R.string.stopAnotherSounds), ShadowToast.getTextOfLatestToast());
        assertNull(phone.service());
        assertEquals(android.R.drawable.ic_media_play, icon());
        assertTrue(phone.main.playButton.isEnabled());
    }
}
