/*
 * Shows the preference screen built from the preferences XML resource and, each time the screen
 * resumes and again when it pauses, copies three stored URI strings (keys "ringtone",
 * "notification" and "alarm") from the default shared preferences into the system's default
 * ringtone, notification and alarm sounds. A key holding "<unset>" leaves its system default as it
 * is. Each pass does the three writes in order inside one try, so an exception from one write
 * skips the writes after it and is dropped without a log.
 */
package com.melsavik.caller.name.speaker.preferences;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.melsavik.caller.name.speaker.R;

public class EditPreferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items added here save their values to the default shared preferences, the same store
        // that onResume and onPause read by key.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {

            // Looked up again on every resume, so a value saved while this screen was open is seen
            // here.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A key that was never stored yields "<unset>", and that system default is left as it
            // is.
            String ringtone = preferences.getString("ringtone", "<unset>");
            // Parsing happens before the "<unset>" check, so the placeholder is parsed as well but
            // its Uri is never used.
            Uri ringtoneUri = Uri.parse(ringtone);
            if (!ringtone.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            }

            String notification = preferences.getString("notification", "<unset>");
            Uri notificationUri = Uri.parse(notification);
            if (!notification.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION, notificationUri);
            }

            String alarm = preferences.getString("alarm", "<unset>");
            Uri alarmUri = Uri.parse(alarm);
            if (!alarm.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_ALARM, alarmUri);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Repeats the onResume writes, so a sound picked while this screen was open reaches the system
     * when the user leaves, not only on the next resume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String ringtone = preferences.getString("ringtone", "<unset>");
            Uri ringtoneUri = Uri.parse(ringtone);
            if (!ringtone.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            }

            String notification = preferences.getString("notification", "<unset>");
            Uri notificationUri = Uri.parse(notification);
            if (!notification.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION, notificationUri);
            }

            String alarm = preferences.getString("alarm", "<unset>");
            Uri alarmUri = Uri.parse(alarm);
            if (!alarm.equals("<unset>")) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_ALARM, alarmUri);
            }
        } catch (Exception e) {

        }
    }
}
