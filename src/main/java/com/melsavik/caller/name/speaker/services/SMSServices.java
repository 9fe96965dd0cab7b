/*
 * Speaks one received SMS aloud and then stops itself. onCreate registers a notification channel
 * and enters the foreground on Android O and later, creates the speech engine, reads the
 * announcement preferences once, and starts the shake detector and the volume observer. The
 * engine's asynchronous onInit sets the language and calls speakOut, which reads the static mtitle
 * and message, so both must hold the SMS before the service starts. The finished utterance, a
 * failed language, a shake or an unknown sender with its switch off each end the service, and
 * onDestroy releases the engine, the observer and the detector.
 */
package com.melsavik.caller.name.speaker.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.melsavik.caller.name.speaker.R;
import com.melsavik.caller.name.speaker.listener.Shake_Listner;
import com.melsavik.caller.name.speaker.listener.VolumeDetecor;

import java.util.HashMap;
import java.util.Locale;

/**
 * Foreground service that speaks the sender and the text of a received SMS once, between the SMS
 * prefix and suffix, then stops itself.
 */
public class SMSServices extends Service implements TextToSpeech.OnInitListener, Shake_Listner.Listener {

    /**
     * Static and assigned in every onCreate, so it keeps the last instance's manager after that
     * service is gone.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Static sender, read only by speakOut; the exact text "Unknown", in any case, selects the
     * unknown-sender branch, and the value stays in place for later instances until it is
     * overwritten.
     */
    public static String mtitle = "";
    public static String message = "";
    private TextToSpeech textToSpeech;
    /**
     * Read once in onCreate, so preference changes made while an announcement runs apply only to
     * the next service instance.
     */
    String before_announcement_pref, after_announcement_pref, specific_name_for_unknown;
    boolean announce_unknown_pref_switch_sms;
    private SharedPreferences sharedPreferences;
    private VolumeDetecor volumeDetecor;
    /**
     * The anonymous subclass's empty hearShake only fills the abstract method; the detector
     * reports shakes to the listener given to its constructor, which is this service.
     */
    private Shake_Listner shakeListener;

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O no channel is created and the service never enters the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "SMS_Speaker";
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(111, new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher).build());
        }

        // Engine start-up is asynchronous, so speaking has to wait for onInit; it cannot start
        // here.
        textToSpeech = new TextToSpeech(this, this);
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref_sms", "You have a message from !");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref_sms", "! and the message is ");
        specific_name_for_unknown = sharedPreferences.getString("Specific_name_4_unknown_sms", "an unknown ");
        // Defaults to true, so unknown senders are announced unless the switch has been turned
        // off.
        announce_unknown_pref_switch_sms = sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms", true);
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeListener = new Shake_Listner(this) {
            @Override
            public void hearShake() {
            }
        };
        // Registers a sensor listener that stays active until onDestroy calls stop.
        shakeListener.start(sensorManager);
        volumeDetecor = new VolumeDetecor(this, new Handler());
        // Observes all of Settings.System, descendants included, so per-stream volume settings
        // such as "volume_music_speaker" reach the observer.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeDetecor);
    }

    @Override
    public void onInit(int status) {
        // An init failure, missing language data or an unsupported language all fall through to
        // stopSelf, and nothing is spoken.
        if (status == TextToSpeech.SUCCESS) {
            // The stored code becomes a Locale as is, so the default "eng" or a value such as
            // "fra" must be known to the engine for speakOut to run.
            int result = textToSpeech.setLanguage(new Locale(sharedPreferences.getString("key1", "eng")));
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                speakOut();
                return;
            }
        }
        stopSelf();
    }

    private void speakOut() {
        String sender = mtitle;
        // A sender that is no contact is spoken by the name set for unknown senders, or not at all.
        if (sender.equalsIgnoreCase("Unknown")) {
            if (!announce_unknown_pref_switch_sms) {
                stopSelf();
                return;
            }
            sender = specific_name_for_unknown;
        }
        HashMap<String, String> params = new HashMap<>();
        // The speech engine calls the progress listener only for utterances that carry an ID, so
        // without this entry onDone never runs and the service never stops itself.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");
        textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
        textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
        // Set before speak so that a short utterance cannot finish before the listener is in
        // place.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                stopSelf();
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onStart(String utteranceId) {
            }
        });
        // Parts are joined by single spaces, so the default suffix's trailing space yields two
        // spaces; sender "Anna" with message ": see you at 5" becomes "You have a message from !
        // Anna ! and the message is  : see you at 5". QUEUE_FLUSH drops anything already queued.
        textToSpeech.speak(before_announcement_pref + " " + sender + " " + after_announcement_pref + " " + message, TextToSpeech.QUEUE_FLUSH, params);
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // Both the observer and the detector must be released here, or they stay registered after
        // the service is gone.
        getContentResolver().unregisterContentObserver(volumeDetecor);
        shakeListener.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when it is started.
        return null;
    }

    @Override
    public void hearShake() {
        // Defaults to true, so a shake ends the announcement unless the "shake_device" switch is
        // turned off.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            stopSelf();
        }
    }
}
