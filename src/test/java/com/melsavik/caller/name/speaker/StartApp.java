package com.melsavik.caller.name.speaker;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric, its host here, starts the launcher activity that the manifest
 * names, and this prints what its screen shows. Run by `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This is the launcher activity that the manifest names.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println(screen.getTitle());
        // Assumes the launcher is a PreferenceActivity; any other activity fails this cast.
        PreferenceScreen preferences = ((PreferenceActivity) screen).getPreferenceScreen();
        // After the title, prints one indented line per top-level preference.
        for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            System.out.println("  " + preferences.getPreference(i).getTitle());
        }
    }
}
