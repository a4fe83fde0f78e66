/*
 * Robolectric harness that plays both the host app and the user. start() sets up the shadow
 * LocationManager, launches an ActivityBase on the page and builds AmapLoc by reflection. call()
 * invokes a plug-in method by name, then await() pumps the main looper, answering each new
 * permission prompt and injecting a fix every round until a result arrives. All results go to the
 * shared results list that AmapLocTest reads. start must precede call, and deny is read at every
 * prompt, so it may change between calls.
 */
package com.lt.plugin.amaploc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.lt.plugin.ActivityBase;
import com.lt.plugin.CallbackContext;
import com.lt.plugin.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, under Robolectric as the phone: the Activity with its WebView on a page, the plug-in called by
 * method name; as the user, answers each permission prompt and feeds GPS fixes. Prints each result as "code keep body".
 * Input (-D): calls ("method {json};..."), url, fixes ("lat,lon;..."), locationOff=true, deny (permission names).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * A record compares by its three components, so tests check a whole Result with one
     * assertEquals.
     */
    record Result(int code, boolean keep, String body) {
    }

    /**
     * Never cleared; call and await detect progress only by its size growing.
     */
    final List<Result> results = new ArrayList<>();
    ActivityBase activity;
    /**
     * Matched with contains against each permission's name after its last dot, so "" allows all
     * and several names can share one string.
     */
    String deny = "";
    private Plugin plugin;
    private ShadowLocationManager locationManager;
    /**
     * getLastRequestedPermission keeps returning a request after it is handled, so this, compared
     * by identity, stops answering one prompt twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        deny = System.getProperty("deny", "");
        start(System.getProperty("url", "http://127.0.0.1/index.html"), !Boolean.getBoolean("locationOff"));
        String[] fixes = System.getProperty("fixes", "").split(";");
        // "".split(";") gives one empty string, so a missing property must become zero fixes here.
        if (fixes[0].isEmpty()) fixes = new String[0];
        for (String call : System.getProperty("calls", "getDeviceId {}").split(";")) {
            // Splits at the first space only, so spaces inside the JSON stay in the args.
            String[] parts = call.trim().split(" ", 2);
            call(parts[0], parts[1], fixes);
        }
    }

    HostExample start(String url, boolean locationOn) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is always enabled, so only the device-wide location switch varies between runs.
        locationManager.setLocationEnabled(locationOn);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.setupActivity(ActivityBase.class);
        activity.getWebView().loadUrl(url);
        // A fresh plug-in, loaded by class name through its no-arg constructor, on every start.
        plugin = (Plugin) Class.forName("com.lt.plugin.amaploc.AmapLoc").getDeclaredConstructor().newInstance();
        return this;
    }

    /** Calls a method as the host's bridge does, then feeds each fix ("lat,lon") until a result comes or time runs out. */
    void call(String method, String args, String... fixes) throws Exception {
        CallbackContext callbackContext = (code, body, keep) -> {
            System.out.println(code + " " + keep + " " + body);
            results.add(new Result(code, keep, body));
        };
        int before = results.size();
        plugin.getClass().getMethod(method, JSONObject.class, ActivityBase.class, CallbackContext.class)
                .invoke(plugin, new JSONObject(args), activity, callbackContext);
        // A result sent during invoke skips this; otherwise, with no fixes, one wait runs without
        // injecting anything.
        if (fixes.length == 0 && results.size() == before) await(null);
        // Each fix waits for its own new result; if none comes within 80 rounds, the next fix is
        // tried anyway.
        for (String fix : fixes) await(fix.split(","));
    }

    private void await(String[] fix) throws InterruptedException {
        int before = results.size();
        // At most 80 rounds; each idles the looper 100 ms of simulated time (500 ms without a fix)
        // plus 50 ms of real sleep.
        for (int i = 0; i < 80 && results.size() == before; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                String permission = request.requestedPermissions[0];
                // For example "android.permission.ACCESS_FINE_LOCATION" is checked as
                // "ACCESS_FINE_LOCATION".
                boolean allow = !deny.contains(permission.substring(permission.lastIndexOf('.') + 1));
                //as on a phone, fine location brings coarse along
                if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission, permission.replace("FINE", "COARSE"));
                // One result is sent for the first permission only, so the grant array always has
                // length 1.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                // Replays the system's answer through the activity, so it reaches
                // ActivityBase.onRequestPermissionsResult as on a phone.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
            }
            if (fix != null) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(fix[0]));
                location.setLongitude(Double.parseDouble(fix[1]));
                location.setAccuracy(5);
                // Both timestamps come from Robolectric's clocks, so each fix carries the current
                // simulated time.
                location.setTime(ShadowSystem.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                locationManager.simulateLocation(location);
            }
            // The looper is paused under Robolectric; idling advances its clock and runs whatever
            // the plug-in posted.
            ShadowLooper.idleMainLooper(fix == null ? 500 : 100, TimeUnit.MILLISECONDS);
            // Real time, giving any other threads the plug-in started a chance to deliver before
            // the next size check.
            Thread.sleep(50);
        }
    }
}
