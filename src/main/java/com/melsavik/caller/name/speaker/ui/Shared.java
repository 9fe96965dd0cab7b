/*
 * Saves and reads boolean switches in the "SpeakCallerName" preferences through whichever Context
 * the caller passes; the singleton holds no state of its own.
 */
package com.melsavik.caller.name.speaker.ui;

import android.content.Context;

/**
 * Keeps the app's switches as booleans in the "SpeakCallerName" preferences.
 */
public class Shared {
    private static Shared instance;

    public static Shared getInstance() {
        if (instance == null) {
            instance = new Shared();
        }
        return instance;
    }

    /**
     * commit writes synchronously, so a read made right after this call already returns the new
     * value.
     */
    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
