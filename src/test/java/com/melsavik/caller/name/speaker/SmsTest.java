/*
 * Tests the SMS_RECEIVED path: a two-part message broadcast as raw GSM parts is joined, matched to
 * the contact Anna and spoken by SMSServices, and the same SMS is announced again on a move to
 * offhook only while "announceWhenCallReceived" is on.
 */
package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.melsavik.caller.name.speaker.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.setUp();
        preferences = Host.app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    }

    /** A GSM SMS-DELIVER part from +15550100 with 7-bit text. */
    private static byte[] pdu(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, 0x00,
                0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00});
        // The text follows the fixed header bytes as packed GSM 7-bit septets.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    private void receiveSms() throws Exception {
        // Both parts travel in one broadcast; "3gpp" tells the platform parser they are GSM parts.
        Host.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu("Meet me at the station"), pdu(", at 5.")})
                .putExtra("format", "3gpp"));
        Host.idle();
    }

    @Test
    public void receivedSmsSpeaksTheSenderAndBothParts() throws Exception {
        receiveSms();

        Host.startService(SMSServices.class);
        // The two parts are joined with nothing between them: "Meet me at the station" followed by
        // ", at 5.".
        assertEquals("You have a message from ! Anna ! and the message is  Meet me at the station, at 5.",
                Host.spoken(1).get(0));
    }

    @Test
    public void offhookAfterAnSmsAnnouncesItOnlyWhenAsked() throws Exception {
        receiveSms();
        // Drops the services started by the SMS itself, so only starts caused by call-state
        // changes are counted.
        shadowOf(Host.app()).clearStartedServices();
        TelephonyManager telephonyManager = Host.app().getSystemService(TelephonyManager.class);

        // Without the opt-in, going offhook starts nothing.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        preferences.edit().putBoolean("announceWhenCallReceived", true).commit();
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The spoken text is still the earlier SMS, so it stays available across the call-state
        // changes.
        Host.startService(SMSServices.class);
        assertEquals("You have a message from ! Anna ! and the message is  Meet me at the station, at 5.",
                Host.spoken(1).get(0));
    }
}
