package com.melsavik.caller.name.speaker.ui;

/**
 * An installed app, as handed on by OnApplicationLoadReceiver.
 */
public class InstalledAppsData {
}
