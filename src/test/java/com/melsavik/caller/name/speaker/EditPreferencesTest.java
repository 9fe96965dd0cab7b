/*
 * Checks that EditPreferences copies the ringtone, notification and alarm choices from the default
 * shared preferences into the system settings once its screen is paused.
 */
package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.melsavik.caller.name.speaker.preferences.EditPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

    @Test
    public void choicesBecomeSystemDefaultsWhenTheScreenPauses() {
        ActivityController<EditPreferences> screen = Robolectric.buildActivity(EditPreferences.class).setup();
        ContentResolver resolver = Host.app().getContentResolver();
        // Starts empty, so the values asserted later can only come from the pause.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
        // Written directly to storage after setup, so only a read made at pause time could pick
        // them up; they are not entered through the screen.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("ringtone", "content://media/internal/audio/media/1")
                .putString("notification", "content://media/internal/audio/media/2")
                .putString("alarm", "content://media/internal/audio/media/3").commit();

        // The copy happens here; nothing is written to Settings.System while the screen is only
        // set up.
        screen.pause();
        assertEquals("content://media/internal/audio/media/1", Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals("content://media/internal/audio/media/2", Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals("content://media/internal/audio/media/3", Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
    }
}
