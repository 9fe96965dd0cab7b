/*
 * Robolectric tests for how phone-state broadcasts drive CallServices: ringing starts it and the
 * name is spoken three times, offhook and idle stop it and change two call flags, and ringer mode,
 * low battery and a missing language each keep it silent or end it. Each step broadcasts a state,
 * drains the main looper, and then checks the started and stopped services, the spoken text and
 * the ring volume.
 */
package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.speaker.services.CallServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.setUp();
        preferences = Host.app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    }

    /**
     * The broadcast is processed on the main looper, so it must be drained before any assertion
     * can see the receiver's effects.
     */
    private void phoneState(String state, String number) {
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        Host.idle();
    }

    @Test
    public void ringingSpeaksTheContactNameThreeTimes() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);

        // Fails unless the receiver asked for CallServices, because Host.startService checks the
        // last started intent and then reports the engine ready.
        Host.startService(CallServices.class);
        // Three identical phrases are expected, with two spaces after "me" in each.
        assertEquals(Collections.nCopies(3, "Excuse me  Anna is calling you"), Host.spoken(3));
        assertEquals(CallServices.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // The announcement leaves the ring stream at volume 1, so the stop must come after the
        // speaking.
        assertEquals(1, Host.app().getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void stoppingWhileARepeatWaitsEndsTheRepeats() throws Exception {
        // Overrides the zero delay set by Host.setUp; with 300 ms between repeats, destroying the
        // service after 100 ms lands inside the first wait.
        preferences.edit().putInt("DelayInMilliSeconds", 300).commit();
        AudioManager audioManager = Host.app().getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);

        CallServices service = Host.startService(CallServices.class);
        Host.spoken(1);
        Thread.sleep(100);
        service.onDestroy();
        // Sleeping and then idling past the delay gives any pending repeat the chance to run, so a
        // count of one shows the repeats were cancelled and a ring volume of 5 shows it was
        // restored.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Host.spoken(1).size());
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void aMissingLanguageOpensTheInstallerAndEndsTheService() {
        // Host.setUp makes only Locale.US available, so "fra" fails setLanguage and the service
        // opens the data installer.
        preferences.edit().putString("key1", "fra").commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);
        CallServices service = Host.startService(CallServices.class);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With activity checking on, the installer intent cannot be resolved; the second run shows
        // the service still stops itself when that launch fails.
        shadowOf(Host.app()).checkActivities(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);
        assertTrue(shadowOf(Host.startService(CallServices.class)).isStoppedBySelf());
    }

    @Test
    public void ringingFromAnUnknownNumberSpeaksAnUnknown() throws Exception {
        // Host.Contacts answers only for ANNA, so this number has no contact name.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550199");

        Host.startService(CallServices.class);
        assertEquals("Excuse me  an unknown  is calling you", Host.spoken(1).get(0));
    }

    @Test
    public void offhookAndIdleStopTheAnnouncement() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Host.app(), CallServices.class);
        // The receiver must see CallServices in the running-service list before offhook or idle
        // will stop it.
        shadowOf(Host.app().getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        preferences.edit().putBoolean("CALL_STATUS", true).putBoolean("call_is_active", true).commit();

        // Offhook stops the service and clears CALL_STATUS but leaves call_is_active set; only
        // idle clears call_is_active.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(CallServices.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(preferences.getBoolean("CALL_STATUS", true));
        assertTrue(preferences.getBoolean("call_is_active", false));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallServices.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(preferences.getBoolean("call_is_active", true));
    }

    @Test
    public void silentAndVibrateAnnounceOnlyWithTheirOptIn() {
        AudioManager audioManager = Host.app().getSystemService(AudioManager.class);
        String[] optIns = {"AnnouncewhileSilentMode", "AnnouncewhileVibrationMode"};
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE};
        // Indexes pair each ringer mode with its opt-in key; in each round the first ring starts
        // nothing and the second, after the opt-in, starts the service and sets "sound_off".
        for (int i = 0; i < modes.length; i++) {
            audioManager.setRingerMode(modes[i]);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);
            assertNull(shadowOf(Host.app()).getNextStartedService());

            preferences.edit().putBoolean(optIns[i], true).commit();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);
            assertEquals(CallServices.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
            assertTrue(preferences.getBoolean("sound_off", false));
        }
    }

    @Test
    public void lowBatteryAnnouncesNothing() {
        // The sticky intent is what registerReceiver(null, ...) returns;
        // AppDefaultValues.isBatteryAvailable computes 10 * 100 / 100 = 10, which is not above 15.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, Host.ANNA);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
