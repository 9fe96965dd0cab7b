/*
 * Content observer that compares the music stream volume with the last volume it recorded. When
 * the "volumeUpDown" preference is on (default true) and the volume has moved in either direction,
 * it stops both CallServices and SMSServices and updates its baseline. Whenever that preference is
 * on, it also cancels notification 111 through SMSServices' static notification manager, even if
 * the volume did not change. Any exception inside onChange is swallowed.
 */
package com.melsavik.caller.name.speaker.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.melsavik.caller.name.speaker.services.CallServices;
import com.melsavik.caller.name.speaker.services.SMSServices;

public class VolumeDetecor extends ContentObserver {
    Context mContext;
    int preVolume;
    private SharedPreferences sharedPreferences;

    public VolumeDetecor(Context context, Handler handler) {
        super(handler);
        mContext = context;
        sharedPreferences =
                mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // The baseline is taken at construction; later changes are measured against the last
        // volume that differed.
        preVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * onChange on volume key press.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        try {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // A positive delta means the volume went down. For example, preVolume 7 and current 5
            // give delta 2, which stops both services and sets preVolume to 5. A delta of 0 leaves
            // the baseline unchanged.
            int delta = preVolume - currentVolume;
            if (sharedPreferences.getBoolean("volumeUpDown", true)) {
                if (delta > 0) {
                    preVolume = currentVolume;

                    mContext.stopService(new Intent(mContext, CallServices.class));
                    mContext.stopService(new Intent(mContext, SMSServices.class));

                } else if (delta < 0) {
                    preVolume = currentVolume;
                    mContext.stopService(new Intent(mContext, CallServices.class));
                    mContext.stopService(new Intent(mContext, SMSServices.class));
                }
                // Runs whenever the preference is on, including when the volume is unchanged; a
                // failure here is swallowed by the catch.
                SMSServices.mNotificationManager.cancel(111);
            }
        } catch (Exception e) {

        }

    }
}
