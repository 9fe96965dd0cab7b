/*
 * Speaks a general new-notification phrase for notifications from other apps. onCreate starts the
 * text-to-speech engine and the shake listener and reads the settings from the "SpeakCallerName"
 * preferences. onInit selects the language from "key1" and runs callRunnable, which speaks
 * "<before> You have new Notification" and sets a progress listener. When that utterance finishes,
 * onDone stops this service, or stops CallServices if RepeatSpeakCount is below 1, because count
 * is never changed in this class. Unlike CallServices it never calls startForeground.
 */
package com.melsavik.caller.name.speaker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.melsavik.caller.name.speaker.listener.Shake_Listner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Notficationservice extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake_Listner.Listener {

    int delayAnnouncement;
    int repeatAnnouncement;
    private TextToSpeech textToSpeech;
    boolean pauseRingtone;
    int currentRingVolume = 1;
    Context mContext;
    String before_announcement_pref, after_announcement_pref;
    private SharedPreferences sharedPreferences;
    int count = 1;
    private Shake_Listner shakeListener;


    @Override
    public void onCreate() {
        mContext = this;
        textToSpeech = new TextToSpeech(this, this);
        pauseRingtone = true;
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        delayAnnouncement = sharedPreferences.getInt("DelayInMilliSeconds", 2000);
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 3);
        // The default here is "Sir", which is not the default that CallServices uses for the same
        // key, so without a stored value each service speaks a different prefix.
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref", "Sir");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref", "is calling you");
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeListener = new Shake_Listner(this) {
            @Override
            public void hearShake() {
            }
        };
        shakeListener.start(sensorManager);

    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {


                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                // Same handling as in CallServices: any result other than LANG_AVAILABLE opens the
                // install-data screen in a new task, and setup goes on to setLanguage.
                if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    ArrayList<String> languages = new ArrayList<String>();
                    languages.add(sharedPreferences.getString("key1", "eng"));
                    installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);


                }

                // Missing data or an unsupported language stops the service before anything is
                // spoken.
                int result = textToSpeech.setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    stopSelf();
                } else {


                    // "call" also gates this announcement; when it is false nothing is spoken and
                    // the service keeps running.
                    if (sharedPreferences.getBoolean("call", true)) {
                        callRunnable.run();
                    }
                }


            } else if (status == TextToSpeech.ERROR) {
                Log.e("Engine", "Unable to initialize Text-To-Speech engine");
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        stopSelf();
    }

    private Handler handler = new Handler();
    private Runnable callRunnable = new Runnable() {
        @Override
        public void run() {

            speakOut();


        }
    };


    /**
     * Speaks once with the stored rate and pitch (default 1.0); the utterance id lets the listener
     * set just after speak receive onDone.
     */
    private void speakOut() {

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");


        textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
        textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));

        // With the default prefix the text is "Sir You have new Notification"; no sender or app
        // name is included.
        textToSpeech.speak( before_announcement_pref+" You have new Notification",TextToSpeech.QUEUE_FLUSH,params);

        // Below API 16 no listener is set, so the service is not stopped after it speaks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {

                // count stays 1, so with the default limit of 3 this branch runs and the service
                // stops after one announcement.
                if (count <= repeatAnnouncement) {
                    try {


                        stopSelf();


                    } catch (Exception e) {

                    }


                } else {
                    // Reached only when RepeatSpeakCount is stored as 0 or less; it stops
                    // CallServices and leaves this service running.
                    mContext.stopService(new Intent(mContext,
                            CallServices.class));
                }
            }

            @Override
            public void onError(String utteranceId) {

            }

            @Override
            public void onStart(String utteranceId) {

            }
        });
        }
    }








    @Override
    public void onDestroy() {
        // Stops the shake listener and releases the engine, so a later start creates a fresh
        // engine in onCreate.
        shakeListener.stop();

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }


        handler.removeCallbacks(callRunnable);

        new Thread() {
            public void run() {
                try {

                    sleep(3000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void hearShake() {
        // Same shake rule as CallServices: "shake_device" defaults to true.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            stopSelf();
        }
    }
}
