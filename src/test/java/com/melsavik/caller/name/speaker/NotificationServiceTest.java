/*
 * Robolectric tests for how NotificationService routes posted notifications: ticker text from the
 * default SMS app starts SMSServices with a sender and text, and another app's notification starts
 * Notficationservice only while a switch named after its package is on. Each notification is
 * posted to a freshly created listener, and each started service is run through Host so that its
 * speech can be checked.
 */
package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.melsavik.caller.name.speaker.services.Notficationservice;
import com.melsavik.caller.name.speaker.services.NotificationService;
import com.melsavik.caller.name.speaker.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.setUp();
        preferences = Host.app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        // Marks "com.example.sms" as the default SMS app, so its notifications are told apart from
        // those of other apps.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
    }

    /**
     * Every call creates a new service and posts a notification whose ticker carries the text
     * under test.
     */
    private void postNotification(String packageName, String ticker) {
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.tickerText = ticker;
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, notification.when));
    }

    @Test
    public void smsAppNotificationSpeaksSenderAndText() throws Exception {
        // A notification from the SMS app without ticker text starts nothing.
        postNotification("com.example.sms", null);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        postNotification("com.example.sms", "Anna: see you at 5");

        SMSServices service = Host.startService(SMSServices.class);
        // For "Anna: see you at 5" the sender is "Anna" and the spoken text keeps the colon, ":
        // see you at 5".
        assertEquals("You have a message from ! Anna ! and the message is  : see you at 5", Host.spoken(1).get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // While a call is active, an SMS notification starts no service.
        preferences.edit().putBoolean("call_is_active", true).commit();
        postNotification("com.example.sms", "Anna: see you at 6");
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void numberSenderIsSpokenAsUnknownOnlyWhileItsSwitchIsOn() throws Exception {
        postNotification("com.example.sms", "+15550199: hello");

        Host.startService(SMSServices.class);
        assertEquals("You have a message from ! an unknown  ! and the message is  : hello", Host.spoken(1).get(0));

        // With the switch off, the service still starts but takes the unknown-sender branch, says
        // nothing and stops itself.
        preferences.edit().putBoolean("Announce_unknow_pref_switch_sms", false).commit();
        postNotification("com.example.sms", "+15550199: hello again");
        SMSServices service = Host.startService(SMSServices.class);
        assertEquals(0, Host.spoken(0).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void otherAppNotificationIsAnnouncedOnceWhileItsSwitchIsOn() throws Exception {
        postNotification("com.example.chat", "Bob: hi");
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // Another app's notifications are announced only when a true boolean is stored under its
        // package name.
        preferences.edit().putBoolean("com.example.chat", true).commit();
        postNotification("com.example.chat", "Bob: hi");
        Notficationservice service = Host.startService(Notficationservice.class);
        // Spoken once, as a fixed phrase without the ticker text, and no installer is opened.
        assertEquals(Arrays.asList("Sir You have new Notification"), Host.spoken(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // "fra" is not available, so the notification service also opens the data installer and
        // stops itself.
        preferences.edit().putString("key1", "fra").commit();
        postNotification("com.example.chat", "Bob: hi");
        service = Host.startService(Notficationservice.class);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
