package com.lt.plugin;

import android.content.Context;
import android.location.LocationManager;

/**
 * Stand-in for the host app's plug-in SDK: sends results to the caller and reads the device's state.
 */
public class PluginHelper {
    public static void sendResult(int code, String result, CallbackContext callbackContext) {
        sendResultKeep(code, result, callbackContext, false);
    }

    public static void sendResultKeep(int code, String result, CallbackContext callbackContext, boolean keep) {
        callbackContext.sendPluginResult(code, result, keep);
    }

    public static boolean isLocationEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
    }
}
