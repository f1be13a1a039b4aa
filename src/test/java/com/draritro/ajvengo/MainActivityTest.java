/*
 * Starts the main activity and the settings activity under Robolectric. It checks the outcome when
 * the book cannot be loaded and that the settings screen builds. The error tests read the latest
 * toast and require the activity to be finishing.
 */
package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutTheObbTheScreenShowsTheErrorAndCloses() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.obberror), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anObbWithoutTheBookShowsTheErrorAndCloses() throws Exception {
        // A freshly formatted 4 MiB FAT image at the path the app looks for: a valid file system
        // that holds no Book folder.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.draritro.ajvengo/main.16.com.draritro.ajvengo.obb");
        obb.getParentFile().mkdirs();
        FileDisk disk = FileDisk.create(obb, 4 << 20);
        SuperFloppyFormatter.get(disk).format().close();
        disk.close();
        // Phone.open with no seconds keeps the image written above instead of writing a test book
        // over it.
        Activity activity = new Phone().open();
        assertEquals(activity.getString(R.string.obberror), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsScreenShowsEverySetting() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) prefs.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // Counts only top-level preferences; the fragment's screen must list exactly five.
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
    }
}
