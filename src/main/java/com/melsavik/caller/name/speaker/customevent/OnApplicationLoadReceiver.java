/*
 * One-method callback that receives an ArrayList of InstalledAppsData through onApplicationLoad
 * and returns nothing.
 */
package com.melsavik.caller.name.speaker.customevent;

import com.melsavik.caller.name.speaker.ui.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> installedAppList);
}
