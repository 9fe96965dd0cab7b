/*
 * Tests the two ways of cutting an announcement short: a volume change stops both CallServices and
 * SMSServices while "volumeUpDown" is on, and a shake makes a service stop itself only while
 * "shake_device" is on. The final checks show that every speaking service removes its shake
 * listener on destroy.
 */
package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;

import com.melsavik.caller.name.speaker.broadcast.CallReceiver;
import com.melsavik.caller.name.speaker.services.CallServices;
import com.melsavik.caller.name.speaker.services.Notficationservice;
import com.melsavik.caller.name.speaker.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StopSpeakingTest {
    SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.setUp();
        preferences = Host.app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    }

    /**
     * Each run creates its own service, so each stop comes from that instance's observer before it
     * is destroyed.
     */
    private Set<String> stoppedWhenVolumeMoves(Class<? extends Service> running) {
        ServiceController<? extends Service> service = Robolectric.buildService(running).create();
        AudioManager audioManager = Host.app().getSystemService(AudioManager.class);
        // Changing the volume by one makes sure the stored value really differs before observers
        // are notified.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        // The observers are registered on Settings.System with descendants, so a change to this
        // per-stream setting reaches them.
        Host.app().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        Host.idle();
        service.destroy();
        Set<String> stopped = new HashSet<>();
        // Drains every stopped-service intent, so the set holds each class once no matter how many
        // stops were recorded.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    @Test
    public void volumeKeyStopsBothServicesWhileSwitchedOn() {
        Set<String> both = Set.of(CallServices.class.getName(), SMSServices.class.getName());
        // Either service's observer stops both services, not only itself.
        assertEquals(both, stoppedWhenVolumeMoves(CallServices.class));
        assertEquals(both, stoppedWhenVolumeMoves(SMSServices.class));

        preferences.edit().putBoolean("volumeUpDown", false).commit();
        // With the switch off, the volume change stops nothing.
        assertEquals(Set.of(), stoppedWhenVolumeMoves(CallServices.class));
    }

    @Test
    public void shakeStopsTheSpeakingWhileSwitchedOn() throws Exception {
        SensorManager sensorManager = Host.app().getSystemService(SensorManager.class);
        // Without an accelerometer in the shadow sensor manager, the shake detector would have
        // nothing to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Gives CallServices a name to speak without a ringing broadcast.
        CallReceiver.callerName = "Anna";
        for (boolean shakeDevice : new boolean[]{false, true}) {
            preferences.edit().putBoolean("shake_device", shakeDevice).commit();
            // Queues the start intent that Host.startService expects to find.
            Host.app().startService(new Intent(Host.app(), CallServices.class));
            CallServices service = Host.startService(CallServices.class);
            for (int i = 0; i < 10; i++) {
                // Ten readings 50 ms apart, each with magnitude sqrt(3 * 20²), about 34.6 m/s².
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{20, 20, 20}).setTimestamp(i * 50_000_000L).build());
            }
            // The service stops itself exactly when "shake_device" is true.
            assertEquals(shakeDevice, shadowOf(service).isStoppedBySelf());
            // Calling onDestroy directly stops the detector before the next round starts a new
            // service.
            service.onDestroy();
        }
        Robolectric.buildService(SMSServices.class).create().destroy();
        Robolectric.buildService(Notficationservice.class).create().destroy();
        // Zero listeners after all three services have been created and destroyed shows that each
        // one unregisters from the sensor manager.
        assertEquals(0, shadowOf(sensorManager).getListeners().size());
    }
}
