/*
 * Listens to every posted status-bar notification and decides whether to announce it.
 * Notifications whose when time is more than 3 seconds old, and this app's own, are ignored. For
 * the default SMS app, the ticker text is split at its first colon into sender and message, and a
 * sender containing '+' or '0' becomes "Unknown". If the power, SMS, ringer-mode and battery
 * checks pass and no call is marked active, both strings go into SMSServices' static fields and
 * that service is restarted. For any other app, Notficationservice is started when the power
 * switch, the apps switch and that app's own switch are all on.
 */
package com.melsavik.caller.name.speaker.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.melsavik.caller.name.speaker.R;
import com.melsavik.caller.name.speaker.ui.AppDefaultValues;
import com.melsavik.caller.name.speaker.ui.Shared;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService  extends NotificationListenerService {
    public static NotificationManager mNotificationManager;
    public int mId = 111;
    String ticker;
    String text = "";
    /**
     * Parse state kept on the instance while the ticker is scanned; these four fields are reset
     * after each SMS that passes the checks, so the next one starts empty.
     */
    public String mtitle = "";
    public String message = "";
    public Boolean now_text = false;
    public Boolean un_known = false;
    String title;
    String after_announcement_pref;
    String before_announcement_pref;
    String specific_name_for_unknown;
    Boolean announce_unknown_pref_switch_sms;
    private SharedPreferences sharedPreferences;
    Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        specific_name_for_unknown = sharedPreferences.getString("Specific_name_4_unknown_sms", "an unknown ");
        announce_unknown_pref_switch_sms = sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms", true);
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref_sms", "You have a message from !");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref_sms", "! and the message is ");

        context = this;


    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // The switch of the posting app; other apps are announced only while theirs is on.
        boolean app_notification = Shared.getInstance().getBooleanValueFromPreference(packageName, false, getApplicationContext());
        // Each switch is read through Shared with the default shown, so power, SMS and the
        // app-list switches are on until turned off.
        boolean powerEnable = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
        boolean sms_notification = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
        boolean apps_notification = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());

        String defaultSMSApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Before KitKat it stays empty, so no package name matches the SMS branch.
            defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }

        long time = sbn.getNotification().when;
        // Example: a notification whose when is 5000 ms before now gives 5000 > 3000 and is
        // skipped; updates to a notification that keep an old when value are skipped the same way.
        if (System.currentTimeMillis() - time > 3000) {
            // Ignore notifications older than 3 seconds
            return;
        } else if (packageName.equalsIgnoreCase(getPackageName())) {
            // Skips this app's own notifications, such as the foreground notification of
            // CallServices.
            return;
        } else if (packageName.equalsIgnoreCase(defaultSMSApp)) {
            // A notification without ticker text has no sender and text to split, so it is not
            // announced.
            if (sbn.getNotification().tickerText != null) {
                ticker = sbn.getNotification().tickerText.toString();
            } else {
                return;
            }
            if (powerEnable) {
                if (sms_notification) {
                    // isAudioEnabledForSms compares the current ringer mode with the switch for
                    // that mode.
                    if (isAudioEnabledForSms(getApplicationContext())) {

                        if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
                            // Split the ticker into sender and message at the colon
                            try {
                                // Example: the ticker "+4412: hello" leaves mtitle "+4412" and
                                // message ": hello", because the colon itself starts the message;
                                // the '+' sets un_known, and any '0' in the sender part would set
                                // it as well.
                                for (int i = 0; i <= ticker.length(); i++)
                                {
                                    String sub = String.valueOf(ticker.charAt(i));
                                    if (sub.equalsIgnoreCase(":"))
                                    {
                                        now_text = true;
                                    }
                                    if (now_text)
                                    {
                                        message = message + sub;
                                    }
                                    else
                                    {
                                        mtitle = mtitle + sub;
                                        if (sub.equalsIgnoreCase("+") || sub.equalsIgnoreCase("0"))
                                        {
                                            un_known = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                if (un_known)
                {
                    // Replaces the whole sender text, so the speech only says the sender is
                    // unknown.
                    mtitle = "Unknown";
                }


                            // While the call_is_active preference is true (default false), nothing
                            // is started and the parsed text is dropped.
                            if(!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_is_active),false,context)) {
                                // Stops any SMSServices still running before its static fields are
                                // overwritten, then starts a new instance.
                                stopService(new Intent(context, SMSServices.class));
                                SMSServices.mtitle = mtitle;
                                SMSServices.message = message;


                                Intent in = new Intent(context, SMSServices.class);
                                // From Android O on, a start from the background has to go through
                                // startForegroundService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    context.startForegroundService(in);
                                }
                                else
                                {
                                    context.startService(in);
                                }

                            }
                            // Reset even when an active call skipped the announcement; without it
                            // the next SMS would be added onto this one's sender and message.
                            now_text = false;
                            un_known = false;
                            mtitle = "";
                            message = "";
                        }
                    }
                }
            }
        } else if (powerEnable && apps_notification && app_notification) {
            // If a Notficationservice is still running, startService only reaches its
            // onStartCommand, which speaks nothing again.
            startService(new Intent(context, Notficationservice.class));
        }
    }

    /**
     * Maps the ringer mode to its switch: normal defaults to on, silent and vibrate default to
     * off, and any other mode returns true.
     */
    private boolean isAudioEnabledForSms(Context context) {
        boolean enable = true;
        switch (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                enable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                enable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                enable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), false, context);
                break;
        }
        return enable;
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; nothing is stopped or spoken.
        Log.i("Msg", "Notification Removed");
    }


}
