package com.melsavik.caller.name.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Default values of the app; announcing stops once the battery is at or below its low level.
 */
public class AppDefaultValues {
    private static AppDefaultValues instance;
    /**
     * A percent; announcing needs the battery level strictly above it.
     */
    int lowBatteryLevel = 15;

    public static AppDefaultValues getInstance() {
        if (instance == null) {
            instance = new AppDefaultValues();
        }
        return instance;
    }

    /**
     * battery level above the low level; true when no battery status can be read.
     */
    public boolean isBatteryAvailable(Context context) {
        // A null receiver only returns the last sticky battery broadcast and keeps nothing
        // registered.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return true;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing or bad extras count as enough battery.
        if (level < 0 || scale <= 0) {
            return true;
        }
        // Integer percent: 10 of 100 gives 10, not above 15, so false; 32 of 200 gives 16, so
        // true.
        return level * 100 / scale > lowBatteryLevel;
    }
}
