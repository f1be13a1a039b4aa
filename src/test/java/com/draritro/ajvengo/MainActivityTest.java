package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutTheObbTheScreenShowsTheErrorAndCloses() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.obberror), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsScreenShowsEverySetting() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) prefs.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
    }
}
