/*
 * Callback for three outcomes: failure with a message, a response message, or no network.
 */
package com.melsavik.caller.name.speaker.customevent;

public interface ResponseApi {
    void onFailed(String msg);

    void onResponse(String msg);

    void onNetworkNotAvailable();
}
