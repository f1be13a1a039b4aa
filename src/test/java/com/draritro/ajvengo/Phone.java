/*
 * Stands in for a device in Robolectric tests. It can write a test-book OBB and builds
 * MainActivity. After every gesture it idles the main looper and lets Launcher.runService start or
 * stop the service, keeping the resulting controller in player. Every gesture method ends in
 * settle(), so assertions see the app after it has reacted. close() must run after each test that
 * may have started the service.
 */
package com.draritro.ajvengo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.draritro.ajvengo.device.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The tests' phone: places the book, opens the screen and runs the service that it starts. */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller from the last open(); tests use it to pause, resume or destroy the screen.
     */
    ActivityController<MainActivity> screen;
    /**
     * Null while no service runs; replaced on each settle round by whatever Launcher.runService
     * returns for the previous controller.
     */
    ServiceController<? extends Service> player;
    MainActivity main;

    /** Opens the app on a book with chapters of the given seconds, and waits until it has loaded. */
    MainActivity open(int... seconds) throws IOException, InterruptedException {
        // With no seconds the OBB already on disk is kept, so a second open() sees the book and
        // the prefs left by the first.
        if (seconds.length > 0) {
            TestBook.obb(new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/com.draritro.ajvengo/main.16.com.draritro.ajvengo.obb"), seconds);
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Polls up to 500 times at 10 ms, about five seconds, until the title layout shows or the
        // activity finishes, settling each time so work posted to the main looper runs.
        for (int i = 0; i < 500 && main.titleLayout.getVisibility() != View.VISIBLE && !main.isFinishing(); i++) {
            Thread.sleep(10);
            settle();
        }
        return main;
    }

    Phone set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
        return this;
    }

    /** Runs what the app asked of Android: stops and starts its service as the screen's intents say. */
    void settle() {
        // Four rounds of idling and running the service let posted work and the service starts or
        // stops it triggers play out in turn; each round passes the previous controller back in.
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            player = Launcher.runService(app, player);
        }
    }

    /** Ends the test as Android ends the process: the service stops, and its position timer with it. */
    void close() {
        if (player != null) player.destroy();
        player = null;
    }

    AudiobookService service() {
        // Null once the service has been stopped, which tests use to assert that playback ended.
        return player == null ? null : (AudiobookService) player.get();
    }

    /**
     * Lets the app's clock run on. The service's position timer ticks in real time, 100 ms after a
     * start and then every second: waiting out the first tick keeps it from landing mid-jump.
     */
    void pass(long ms) throws InterruptedException {
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    void key(int code) {
        // A down and then an up, as a real key press sends; MediaButtonReceiverTest shows that
        // only the up is acted on.
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }
}
