/*
 * Reacts to phone-state broadcasts. On ringing it looks up the caller's contact name into the
 * static callerName and, depending on the ringer mode and the user's "SpeakCallerName"
 * preferences, writes a "sound_off" flag and then starts CallServices. On idle or offhook it stops
 * that service and resets the CALL_STATUS flag. startCallService and stopCallService both first
 * ask isCallServiceRunning, which matches running services by class name, so a start is skipped
 * while an instance is up and a stop is skipped when none is.
 */
package com.melsavik.caller.name.speaker.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.speaker.R;
import com.melsavik.caller.name.speaker.services.CallServices;
import com.melsavik.caller.name.speaker.services.SMSServices;
import com.melsavik.caller.name.speaker.ui.AppDefaultValues;
import com.melsavik.caller.name.speaker.ui.Shared;

import java.util.List;

public class CallReceiver extends BroadcastReceiver {
    /**
     * The looked-up contact name of the caller; it is "Unknown" when no contact matches and is
     * cleared on an unrecognised state.
     */
    public static String callerName;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every receiver instance shares it; onReceive resets it to 1 on each broadcast.
     */
    static int countRepeatSpeakingName = 1;

    Context mContext;
    Intent callServices, smsServices;
    private AudioManager audioManager;
    private SharedPreferences.Editor prefEditor;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        sharedPreferences =
                mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

        callServices = new Intent(mContext, CallServices.class);
        smsServices = new Intent(mContext, SMSServices.class);
        countRepeatSpeakingName = 1;
        // Assumes the broadcast carries extras with a state; without them this line or the state
        // comparisons below throw NullPointerException.
        String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

        String receivedNo = intent.getExtras().getString("incoming_number");

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (getCallStatus(context)) {
                setCallStatus(true, context);
            }

            // No name lookup or announcement happens unless AppDefaultValues reports the battery
            // check as passing.
            if (AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                callerName = getContactName(receivedNo);

                // Normal mode always announces, with sound_off false. Silent and vibrate announce
                // only if their own preference is true (default false), and then set sound_off
                // true. Any other mode announces nothing.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:

                        // commit() writes synchronously, so the flag is stored before
                        // startCallService runs.
                        prefEditor = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                        prefEditor.putBoolean("sound_off", false);
                        prefEditor.commit();
                        startCallService(context);

                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        if (sharedPreferences.getBoolean("AnnouncewhileSilentMode",
                                false)) {

                            prefEditor = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                            prefEditor.putBoolean("sound_off", true);
                            prefEditor.commit();
                            startCallService(context);
                        }
                        break;

                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (sharedPreferences.getBoolean("AnnouncewhileVibrationMode",
                                false)) {
                            prefEditor = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                            prefEditor.putBoolean("sound_off", true);
                            prefEditor.commit();
                            startCallService(context);
                        }
                        break;
                }
            }

        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

            // Idle ends the call: the announcement stops and both CALL_STATUS and the
            // call_is_active preference are cleared.
            stopCallService(mContext);
            setCallStatus(false, context);
            Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.call_is_active), false, mContext);

        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            // Answering stops the announcement, but call_is_active stays set until the idle
            // broadcast clears it.
            stopCallService(mContext);
            setCallStatus(false, context);

        } else {
            // Any unrecognised state clears the name and stops the service, but leaves the status
            // flags as they are.
            callerName = "";
            stopCallService(mContext);
        }
    }

    /**
     * status of call.
     */
    private boolean getCallStatus(Context context) {
        // Returns false when the key has never been written.
        return context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).getBoolean("CALL_STATUS", false);
    }

    /**
     * set call status.
     */
    private void setCallStatus(boolean status, Context context) {
        prefEditor = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("CALL_STATUS", status);
        prefEditor.commit();
    }

    /**
     * The expected class name is the application package plus ".services.CallServices", so it
     * matches only while the service class sits in that package. Any exception is printed and
     * reported as not running.
     */
    public boolean isCallServiceRunning(Context context) {
        try {
            String packName = context.getPackageName();
            String serviceName = packName + ".services.CallServices";
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Get the services
            serviceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);

            // Check whether your service is running
            for (ActivityManager.RunningServiceInfo service : serviceInfos) {
                // Returns on the first match; an empty list or no match falls through to false.
                if (serviceName.equals(service.service.getClassName())) {
                    return true;

                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    public void startCallService(Context context) {
        if (!isCallServiceRunning(context)) {

            // From Android 8.0 a background start must use startForegroundService, and the started
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, CallServices.class));
            } else {
                try {
                    // An IllegalArgumentException here is swallowed, and the call_is_active flag
                    // below is still set to true.
                    context.startService(new Intent(context, CallServices.class));
                } catch (IllegalArgumentException ex) {


                }
            }

            // Set only when a start was attempted, that is, when no instance was already running.
            Shared.getInstance().saveBooleanToPreferences(context.getResources().getString(R.string.call_is_active), true, context);

        }
    }

    public void stopCallService(Context context) {
        // When no instance is running, nothing is sent.
        if (isCallServiceRunning(context)) {

            context.stopService(new Intent(context, CallServices.class));

        }
    }

    /**
     * get contact name by number of incoming call .
     */
    public String getContactName(String phoneNumber) {
        try {
            // PhoneLookup matches the number against stored contacts, and the name is taken from
            // the first matching row. For example, a number with no saved contact gives a count of
            // 0, so the result is "Unknown". Any exception in building the URI or in the query
            // also yields "Unknown".
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

            String contactName = "Unknown";
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

            // A null cursor throws here; the catch below turns that into "Unknown".
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int nameIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                contactName = cursor.getString(nameIdx);
            }
            cursor.close();

            return contactName;

        } catch (Exception e) {

        }
        return "Unknown";

    }


}
