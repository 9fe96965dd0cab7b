/*
 * Handles incoming SMS broadcasts. It rebuilds the text from the broadcast's PDUs, resolves the
 * sender's contact name, and passes both to SMSServices through that class's static fields. Then,
 * depending on the ringer mode and preferences, it restarts that service. On every broadcast it
 * also replaces a static PhoneStateListener; when a call goes offhook, that listener starts or
 * stops SMSServices according to "announceWhenCallReceived". An exception while parsing or looking
 * up the sender skips the announcement, but the listener is still registered.
 */
package com.melsavik.caller.name.speaker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.speaker.services.CallServices;
import com.melsavik.caller.name.speaker.services.SMSServices;
import com.melsavik.caller.name.speaker.ui.AppDefaultValues;

public class SMSReceiver extends BroadcastReceiver {


    Intent callServices, smsServices;

    /**
     * Name of the first PDU's sender from the latest SMS; it keeps its old value if parsing fails
     * before it is set.
     */
    public static String senderName;
    /**
     * All PDU bodies of the latest SMS joined in arrival order; it is reset to empty at the start
     * of each parse.
     */
    public static String message = "";
    AudioManager audioManager;
    Context mContext;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so the next broadcast can unregister the listener that an earlier receiver instance
     * left registered.
     */
    static PhoneStateListener listener;

    /**
     * on receive sms callback and handle sms according as per device ringer mode .
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        callServices = new Intent(context, CallServices.class);
        smsServices = new Intent(context, SMSServices.class);
        mContext = context;

        Bundle intentExtras = intent.getExtras();
        sharedPreferences =
                context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (intentExtras != null) {
            try {
                // A long SMS arrives as several PDUs; each element is cast to byte[]. A missing
                // "pdus" extra throws here and lands in the catch.
                Object[] sms = (Object[]) intentExtras.get("pdus");
                final SmsMessage[] messages = new SmsMessage[sms.length];

                message = "";
                for (int i = 0; i < messages.length; i++) {
                    // From API 23 the overload that takes the broadcast's "format" extra is used;
                    // older versions only have the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        String format = intentExtras.getString("format");
                        messages[i] = SmsMessage.createFromPdu((byte[]) sms[i], format);
                    } else {

                        messages[i] = SmsMessage.createFromPdu((byte[]) sms[i]);
                    }

                    // The sender is read from the first part only. For example, three PDUs give
                    // message = body0 + body1 + body2, with the name resolved from part 0.
                    if (i == 0) {
                        senderName = getContactName(messages[i].getDisplayOriginatingAddress());

                    }
                    message += messages[i].getDisplayMessageBody();

                }
                // Set before the service is started below, so the start happens with this
                // message's title and text in place.
                SMSServices.mtitle = senderName;
                SMSServices.message = message;

                if (AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL:

                            // Stopping first means a running instance from an earlier message is
                            // stopped before the new start.
                            context.stopService(new Intent(context, SMSServices.class));
                            context.startService(new Intent(context, SMSServices.class));
                            break;
                        // Silent and vibrate modes announce only when their preference is true,
                        // which defaults to false.
                        case AudioManager.RINGER_MODE_SILENT:
                            if (sharedPreferences.getBoolean("AnnouncewhileSilentMode",
                                    false)) {

                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));

                            }
                            break;

                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (sharedPreferences.getBoolean("AnnouncewhileVibrationMode",
                                    false)) {
                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));

                            }
                            break;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached whether or not the SMS was parsed, so a listener is registered for every
        // broadcast.
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The previous SMS's listener is removed, so the offhook handling runs once.
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        listener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // The listener captures the context, preferences and smsServices intent of the
                // receive that registered it.
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Only the offhook state is handled; ringing and idle are ignored.
                        if (sharedPreferences.getBoolean("announceWhenCallReceived", false))
                            context.startService(smsServices);
                        else {
                            context.stopService(smsServices);
                        }
                        break;
                }
            }
        };
        // The registration outlives this onReceive call and lasts until the next SMS broadcast
        // replaces it.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * get contact name by sender mobile number.
     */
    public String getContactName(String phoneNumber) {

        // Unlike the call receiver, this throws on a null cursor. The caller's catch then skips
        // the announcement.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "Unknown";
        // Returns "Unknown" when no contact row matches the number.
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int nameIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            contactName = cursor.getString(nameIdx);
        }
        cursor.close();

        return contactName;
    }
}
