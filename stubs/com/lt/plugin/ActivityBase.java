/*
 * Shows a bare WebView; requestPermission asks Android only when some permission is missing and
 * keeps one pending callback, cleared on the result.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the host app's Activity: shows the page in a WebView and asks Android for permissions.
 */
public class ActivityBase extends Activity {
    private WebView webView;
    private Callback<Boolean, Boolean> permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public void requestPermission(Callback<Boolean, Boolean> callback, String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback = callback;
                requestPermissions(permissions, 1);
                return;
            }
        }
        callback.onResult(true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        Callback<Boolean, Boolean> callback = permissionCallback;
        permissionCallback = null;
        if (callback != null) callback.onResult(granted, !granted);
    }
}
