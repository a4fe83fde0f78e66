package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in SDK: the host's handle on the caller's JavaScript callback.
 * keep leaves the callback open for more results.
 */
public interface CallbackContext {
    void sendPluginResult(int code, String result, boolean keep);
}
