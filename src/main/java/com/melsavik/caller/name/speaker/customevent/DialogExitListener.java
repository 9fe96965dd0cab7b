/*
 * One-method callback: implementers define onExit, which takes no arguments and returns nothing.
 */
package com.melsavik.caller.name.speaker.customevent;

public interface DialogExitListener {
    void onExit();
}
