// Stand-in for the phone and the user's hands. Robolectric is the app's host: the launcher places the
// OBB where the store would, starts the app from its launch intent, then reads commands from standard
// input, one a line, and prints the screen after each. It starts, stops and destroys the app's
// services and screens from the app's own intents, as Android does.
package com.draritro.ajvengo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "session"));
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Application app;
    AudioManager audio;
    ActivityController<? extends Activity> main, top;
    ServiceController<? extends Service> service;
    Toast shownToast;
    List<String> outside = new ArrayList<>();
    boolean refusing;
    ShadowAudioManager.AudioFocusRequest refusedAfter;

    @Test
    public void session() throws Exception {
        // Robolectric's own messages go to a log, so that standard output shows only the screen.
        System.setErr(new PrintStream(new FileOutputStream("target/launcher.log"), true));
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        String obb = System.getProperty("obb", "");
        if (!obb.isEmpty()) {
            String name = app.getPackageName();
            // The OBB name carries the fixed version 16, whereas the store names the main OBB
            // after the app's own version code.
            File target = new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/" + name + "/main.16." + name + ".obb");
            target.getParentFile().mkdirs();
            Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        open();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                command(line.trim().split("\\s+"));
                settle();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    /** Starts the app from its launch intent and waits until the book has loaded. */
    void open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(screenClass(launch), launch).create();
        top = null;
        print();
        main.start().postCreate(null).resume().visible();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !main.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    Class<? extends Activity> screenClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    Activity screenOrNull() {
        return top != null ? top.get() : main != null ? main.get() : null;
    }

    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    void command(String[] words) throws Exception {
        Activity screen = screenOrNull();
        Dialog dialog = dialog();
        if (screen == null && !words[0].equals("restart")) {
            System.out.println("! the app is closed: restart opens it");
            return;
        }
        switch (words[0]) {
            case "tap":
                View view = dialog != null ? dialog.findViewById(id(words[1])) : null;
                if (view == null) view = screen.findViewById(id(words[1]));
                if (view.isEnabled()) view.performClick();
                else System.out.println("! " + words[1] + " is disabled");
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(words[1]));
                break;
            case "pick":
                shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
                break;
            case "seek":
                SeekBar bar = screen.findViewById(id("seekBar"));
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(words[1]));
                listener.onStopTrackingTouch(bar);
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString(words[1]);
                // The key goes out as a broadcast that any media-button receiver in the process
                // gets, whereas Android hands a media key to the app holding the media button
                // rather than broadcasting it.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
                break;
            case "notify":
                if (notification() == null) System.out.println("! no notification");
                else notification().actions[Integer.parseInt(words[1])].actionIntent.send();
                break;
            case "pref":
                PreferenceScreen prefs = settings().getPreferenceScreen();
                ReflectionHelpers.callInstanceMethod(prefs.findPreference(words[1]), "performClick",
                        ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, prefs));
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed();
                else screen.onBackPressed();
                break;
            case "focus":
                ShadowAudioManager.AudioFocusRequest holder = shadowOf(audio).getLastAudioFocusRequest();
                if (service != null && holder != null && holder.listener != null) {
                    holder.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
                } else {
                    // Another app holds the focus: the app's next request is refused.
                    refusing = true;
                    refusedAfter = holder;
                    // Only one request is refused: once the app asks again, settle grants every
                    // later request, whereas on Android the focus stays with the other app until
                    // that app lets it go.
                    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
                }
                break;
            case "install":
                install(app, words[1]);
                break;
            case "restart":
                close(main);
                settle();
                open();
                break;
            case "wait":
                for (int i = 0; i < Double.parseDouble(words[1]) * 10; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            default:
                System.out.println("! unknown command");
        }
    }

    /** Installs an app with a launch screen under that package name. */
    public static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The installed package has only a package record and a launcher entry with no code behind
        // them, so starting it lands only in the outside list that settle fills.
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launch = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launch);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launch, filter);
    }

    void close(ActivityController<? extends Activity> screen) {
        if (screen == null) return;
        if (!screen.get().isFinishing()) screen.get().finish();
        screen.pause().stop().destroy();
        if (screen == top) {
            top = null;
            main.restart().start().resume();
        } else {
            if (top != null) close(top);
            main = null;
        }
    }

    /** Runs what the app asked of Android: its services and screens, until nothing more happens. */
    void settle() throws Exception {
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            service = runService(app, service);
            if (refusing && shadowOf(audio).getLastAudioFocusRequest() != refusedAfter) {
                refusing = false;
                shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            Intent opened;
            while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName component = opened.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    // The old screen is paused and stopped before the new one is built, whereas
                    // Android stops it only after the new screen shows; a second screen of the app
                    // replaces top without destroying the one before, so there is no back stack.
                    main.pause().stop();
                    top = Robolectric.buildActivity(screenClass(opened), opened).setup();
                } else {
                    // Screens of other apps are only recorded for print, never started.
                    outside.add(opened.toUri(0));
                }
            }
            if (top != null && top.get().isFinishing()) close(top);
            if (main != null && main.get().isFinishing()) close(main);
        }
    }

    /**
     * Does what Android does with the app's service intents: destroys the service when it is stopped
     * or stops itself, and creates it for a start. Gives the service that runs then, or null.
     */
    public static ServiceController<? extends Service> runService(Application app,
            ServiceController<? extends Service> service) {
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ReflectionHelpers.loadClass(app.getClassLoader(),
                        start.getComponent().getClassName()).asSubclass(Service.class), start).create();
            }
            // Every start passes flags 0 and start id 1, whereas Android gives each start a new,
            // rising id.
            service.withIntent(start).startCommand(0, 1);
        }
        return service;
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    PreferenceFragment settings() {
        return (PreferenceFragment) top.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    String name(int id) {
        return id == View.NO_ID || id == 0 ? "" : app.getResources().getResourceEntryName(id);
    }

    String art(Drawable drawable) {
        return drawable == null ? "none" : name(shadowOf(drawable).getCreatedFromResId());
    }

    String time(int ms) {
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Prints what a person would see: the screen, the dialog, the toast, the notification, the sound. */
    void print() {
        StringBuilder out = new StringBuilder();
        Activity screen = screenOrNull();
        out.append("== screen: ").append(screen == null ? "none (the app is closed)" : screen.getClass().getSimpleName()).append('\n');
        if (screen != null && top == null) views(screen.getWindow().getDecorView(), out, "  ");
        if (top != null) {
            PreferenceScreen prefs = settings().getPreferenceScreen();
            for (int i = 0; i < prefs.getPreferenceCount(); i++) {
                Preference pref = prefs.getPreference(i);
                out.append("  [").append(((TwoStatePreference) pref).isChecked() ? 'x' : ' ').append("] ")
                        .append(pref.getKey()).append(": ").append(pref.getTitle()).append('\n');
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog\n");
            views(dialog.getWindow().getDecorView(), out, "  ");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Notification notification = notification();
        if (notification != null) {
            out.append("== notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" /");
            for (Notification.Action action : notification.actions) out.append(" [").append(action.title).append(']');
            out.append('\n');
        }
        out.append("== player: ");
        MediaPlayer player = service == null ? null : ReflectionHelpers.getField(service.get(), "mediaPlayer");
        if (player != null && player.isPlaying()) {
            String[] tracks = ReflectionHelpers.getField(service.get(), "tracks");
            int track = ReflectionHelpers.getField(service.get(), "trackIndex");
            int from = ReflectionHelpers.getField(service.get(), "positionOffset");
            out.append(new File(tracks[track]).getName()).append(" at ").append(time(from + player.getCurrentPosition()));
            for (String effect : new String[] {"virtualizer", "reverb", "equalizer"})
                if (ReflectionHelpers.getField(service.get(), effect) != null) out.append(", ").append(effect);
        } else {
            out.append("silent");
        }
        out.append("; music volume ").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).append('/')
                .append(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append('\n');
        for (String intent : outside) out.append("== opened outside the app: ").append(intent).append('\n');
        outside.clear();
        System.out.print(out);
        System.out.flush();
    }

    void views(View view, StringBuilder out, String indent) {
        if (!view.isShown()) return;
        String id = name(view.getId());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.append(indent).append(list.isItemChecked(i) ? "(x) " : "( ) ").append(i).append(' ')
                        .append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(indent).append(id).append(": ").append(bar.getProgress()).append(" of ").append(bar.getMax()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(indent).append(id.isEmpty() ? "text" : id).append(": ")
                    .append(text.toString().replace("\n", " | ")).append('\n');
        } else if (view instanceof ImageView) {
            out.append(indent).append(id).append(": ").append(art(((ImageView) view).getDrawable()));
            int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            if (background != 0 && app.getResources().getResourcePackageName(background).equals(app.getPackageName()))
                out.append(" on ").append(name(background));
            out.append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), out, indent);
        }
    }
}
