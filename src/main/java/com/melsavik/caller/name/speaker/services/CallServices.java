/*
 * Announces an incoming call by voice. onCreate puts the service in the foreground, starts the
 * text-to-speech engine, reads the announcement settings from the "SpeakCallerName" preferences
 * and starts the shake listener and a settings observer. When the engine is ready, onInit selects
 * the language and runs callRunnable, which speaks a phrase built from CallReceiver.callerName.
 * The progress listener set by repeatAnnounce then restores the ring volume, waits
 * delayAnnouncement milliseconds on a new thread and speaks again while count allows, and stops
 * the service after the last one. count, ringVolume and the two volume flags are shared between
 * engine callbacks and these repeat threads, and onDestroy sets destroyed first so a waiting
 * repeat is dropped.
 */
package com.melsavik.caller.name.speaker.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.melsavik.caller.name.speaker.R;
import com.melsavik.caller.name.speaker.broadcast.CallReceiver;
import com.melsavik.caller.name.speaker.listener.Shake_Listner;
import com.melsavik.caller.name.speaker.listener.VolumeDetecor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Foreground service that speaks the incoming caller's name or an "unknown" phrase, repeats it
 * up to RepeatSpeakCount times and can lower the ring volume while speaking.
 */
public class CallServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake_Listner.Listener {

    /**
     * Pause in milliseconds before each repeat, from "DelayInMilliSeconds" (default 2000); read
     * once in onCreate, so a change applies only to the next service instance.
     */
    int delayAnnouncement;
    /**
     * Repeat limit from "RepeatSpeakCount" (default 3), compared with count in onDone.
     */
    int repeatAnnouncement;
    private TextToSpeech textToSpeech;
    boolean pauseRingtone;
    /**
     * ringVolume is the ring level saved by lowerVolume and written back by restoreVolume; it
     * stays 0 until lowerVolume first runs.
     */
    int currentRingVolume = 1, ringVolume;
    Context mContext;
    String before_announcement_pref, after_announcement_pref;
    private SharedPreferences sharedPreferences;
    /**
     * Starts at 1 and speakOut adds 1 before each utterance, so after the first announcement it
     * already reads 2.
     */
    int count = 1;
    /**
     * Both flags are read again from preferences on every speakOut, so the restore calls use the
     * settings from the latest announcement.
     */
    boolean vibration_or_silent_mode;
    boolean volumeLower;
    private VolumeDetecor volumeDetecor;
    private Shake_Listner shakeListener;
    // Set by onDestroy, so a repeat still waiting out its delay is not spoken after a stop.
    volatile boolean destroyed;

    /**
     * Only on Android O and later does this create the notification channel and call
     * startForeground with id 1; on earlier versions the service runs without a foreground
     * notification. A NullPointerException in that block calls startForeground again with the same
     * channel id without creating the channel, and any other exception is dropped.
     */
    public void startForegroundNotification() {
        try {
            String NOTIFICATION_CHANNEL_ID = "Caller_Name_Speaker";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = getString(R.string.app_name);
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                chan.setDescription("Caller Name Speaker");
                NotificationManager manager = getSystemService(NotificationManager.class);

                manager.createNotificationChannel(chan);
                startForeground(1, new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).setContentTitle("Caller Name Speaer")
                        .setSmallIcon(R.mipmap.ic_launcher).build());

            }

        }catch (NullPointerException e){
            startForeground(1, new Notification.Builder(getApplicationContext(), "Caller_Name_Speaker").setContentTitle("Caller Name Speaker")
                    .setSmallIcon(R.mipmap.ic_launcher).build());

        }catch (Exception e){}
    }

    @Override
    public void onCreate() {
        mContext = this;
        // Runs before the engine is created, so the foreground notification is up before onInit
        // can speak.
        startForegroundNotification();

        // The constructor only starts connecting to the engine; speaking waits for the
        // asynchronous onInit callback on this instance.
        textToSpeech = new TextToSpeech(this, this);
        // Nothing in this class sets it to false, so lowerVolume always drops the ring stream to
        // 1.
        pauseRingtone = true;
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        delayAnnouncement = sharedPreferences.getInt("DelayInMilliSeconds", 2000);
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 3);
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref", "Excuse me ");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref", "is calling you");
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The service is passed to the constructor; the subclass only gives Shake_Listner's own
        // hearShake an empty body.
        shakeListener = new Shake_Listner(this) {
            @Override
            public void hearShake() {
            }
        };
        shakeListener.start(sensorManager);
        volumeDetecor = new VolumeDetecor(this, new Handler());
        // Watches Settings.System and every URI under it (notifyForDescendants true) until
        // onDestroy unregisters it.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeDetecor);

    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {


                // The language code comes from "key1", default "eng", with no country part.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                // Any result other than LANG_AVAILABLE opens the engine's install-data screen in a
                // new task, which starting an activity from a service needs, and setup still goes
                // on to setLanguage.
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

                int result = textToSpeech.setLanguage(locale);
                // Missing data or an unsupported language means nothing is spoken, so the service
                // stops.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    stopSelf();
                } else {
                    // With "call" set to false no announcement is made, and the service keeps
                    // running until something else stops it, such as a shake.
                    if (sharedPreferences.getBoolean("call", true)) {
                        // First announcement runs synchronously on the callback thread;
                        // repeatAnnounce installs the listener that schedules the repeats.
                        callRunnable.run();
                        repeatAnnounce();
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

    /**
     * Stops the service when the engine reports a finished utterance through this older listener
     * interface.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        stopSelf();
    }

    private Handler handler = new Handler();
    /**
     * Speaks once and then sets the progress listener again; the repeat thread in onDone calls
     * this runnable, which chains one announcement to the next.
     */
    private Runnable callRunnable = new Runnable() {
        @Override
        public void run() {

            speakOut();

            repeatAnnounce();

        }
    };

    /**
     * Reads the volume switches, rate and pitch again on every call, so each repeat picks up
     * changed settings; QUEUE_FLUSH drops any speech still queued.
     */
    public void speakOut() {
        try {

            count++;
            String callerName = CallReceiver.callerName;

            HashMap<String, String> params = new HashMap<>();
            // With an utterance id set, the engine reports onDone and onError for this utterance
            // to the progress listener.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");
            vibration_or_silent_mode = sharedPreferences.getBoolean("sound_off", false);
            volumeLower = sharedPreferences.getBoolean("allowVolumeLower", true);


            // CallReceiver.callerName must be set before this service starts; a null throws
            // here and is only printed, so nothing is spoken.
            if (callerName.equalsIgnoreCase("Unknown")) {
                // A callerName of "Unknown", in any letter case, is replaced by the an_unknown
                // string resource plus a space.
                String specific_name = getResources().getString(R.string.an_unknown) +" ";

                // The volume is lowered only when "allowVolumeLower" (default true) is on and
                // "sound_off" (default false) is off; the same two checks guard every
                // restoreVolume call except the one in onError.
                if (volumeLower) {
                    if (!vibration_or_silent_mode) {
                        lowerVolume();
                    }
                } else {
                    Log.d("Volumer", "False");
                }
                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));

                textToSpeech.speak(before_announcement_pref + " " + specific_name + " " + after_announcement_pref, TextToSpeech.QUEUE_FLUSH, params);
            } else {

                if (volumeLower) {
                    if (!vibration_or_silent_mode) {
                        lowerVolume();
                    }

                } else {
                    Log.d("Volumer", "False");
                }
                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));

                // With the default texts this speaks "Excuse me " + " " + callerName + " " + "is
                // calling you".
                textToSpeech.speak(before_announcement_pref + " " + callerName + " " + after_announcement_pref, TextToSpeech.QUEUE_FLUSH, params);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void lowerVolume() {

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The ring level is saved each time before it is changed, and onDone restores it before
        // the next speakOut, so the saved value is the restored level and not the lowered 1.
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentRingVolume = ringVolume;
        System.out.println("Music Volume:" + musicVolume);

        if (pauseRingtone) {
            // With pauseRingtone true (set in onCreate) the ring stream is set to 1, with no flags.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        } else {
            // Writes back the level just read, leaving the ring stream unchanged.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
        }
    }

    /**
     * Sets STREAM_RING back to the saved ringVolume with no flags; any exception from the audio
     * service is dropped.
     */
    public void restoreVolume() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
        } catch (Exception e) {

        }
    }

    // Re-announces after each utterance until the repeat count is reached, then stops the service
    private void repeatAnnounce() {
        // The listener is set only above ICE_CREAM_SANDWICH_MR1; on older versions nothing repeats
        // and nothing here stops the service after speaking. The engine keeps one progress
        // listener, so each call replaces the previous one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {

                    // Example with repeatAnnouncement 3: the first onDone sees count 2 and
                    // repeats, the second sees 3 and repeats, the third sees 4 and stops, giving
                    // three announcements in all.
                    if (count <= repeatAnnouncement) {
                        // Sleeping on a separate thread keeps the engine's onDone callback from
                        // blocking while the delay passes.
                        new Thread() {
                            public void run() {
                                try {

                                    // The ring level is restored before the pause, so the phone
                                    // rings at its normal level between announcements until
                                    // speakOut lowers it again.
                                    if (volumeLower) {
                                        if (!vibration_or_silent_mode) {
                                            restoreVolume();
                                        }
                                    }
                                    sleep(delayAnnouncement);
                                    // A stop during the sleep sets destroyed, so on waking nothing
                                    // is spoken through an engine that has been shut down.
                                    if (!destroyed) {
                                        callRunnable.run();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();


                    } else {
                        // Leads to onDestroy, where the engine is shut down and the ring volume is
                        // restored.
                        mContext.stopService(new Intent(mContext,
                                CallServices.class));
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Restores the ring level after a failed utterance without checking
                    // volumeLower, and no repeat is scheduled.
                    if (!vibration_or_silent_mode) {
                        restoreVolume();
                    }
                }

                @Override
                public void onStart(String utteranceId) {

                }
            });
        }

    }

    @Override
    public void onDestroy() {
        // Set before the engine is shut down, so a repeat thread that wakes from its sleep sees it
        // and skips speaking.
        destroyed = true;
        shakeListener.stop();

        if (textToSpeech != null) {
            textToSpeech.stop();
            // stop drops queued speech and shutdown releases the engine.
            textToSpeech.shutdown();
        }

        handler.removeCallbacks(callRunnable);
        // Matches the registerContentObserver call in onCreate.
        getContentResolver().unregisterContentObserver(volumeDetecor);


        // The restore runs three seconds after the stop on its own thread and uses the flags last
        // read by speakOut.
        new Thread() {
            public void run() {
                try {

                    sleep(3000);
                    if (volumeLower) {
                        if (!vibration_or_silent_mode) {
                            restoreVolume();
                        }

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the system kills it, so a call that is over is not announced again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void hearShake() {
        // "shake_device" defaults to true, so a shake stops the announcement unless the user has
        // turned that switch off.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            stopSelf();
        }
    }
}
