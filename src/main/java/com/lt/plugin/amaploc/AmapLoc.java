/*
 * Exposes AMap location to a web page plugin: device id lookup, one-shot or continuous
 * positioning, and stopping. A position request goes from getCurrentPosition through locate and a
 * chain of permission callbacks into startLocation. That chain asks for fine location, and for
 * watches on newer Android also background location and notifications. startLocation configures
 * one shared AMapLocationClient held in a field. Each fix reaches LocationResultListener, becomes
 * a LocationResult or an error string, and goes back through the callback, optionally also posted
 * as JSON to postToUrl. Because the client and listener are instance fields, each new start
 * replaces the previous listener and options.
 */
package com.lt.plugin.amaploc;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.koushikdutta.ion.Ion;
import com.lt.plugin.ActivityBase;
import com.lt.plugin.Callback;
import com.lt.plugin.CallbackContext;
import com.lt.plugin.Plugin;
import com.lt.plugin.PluginHelper;
import com.lt.plugin.Utils;
import com.lt.plugin.amap_loc.R;

import model.LocationParam;
import model.LocationResult;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmapLoc implements Plugin, LocationService {
    /**
     * Set after the SDK privacy flags have been sent, so they are sent at most once per instance.
     */
    public boolean isAgree = false;
    /**
     * Created lazily by startLocation and reused by later starts; stop only halts it and never
     * releases it.
     */
    public AMapLocationClient amapLocationClient = null;
    /**
     * The listener most recently registered on the client, kept so the next start can unregister
     * it before adding a new one.
     */
    public LocationResultListener locationResultListener = null;

    public void getDeviceId(JSONObject args, ActivityBase activity, final CallbackContext callbackContext) {
        // Replies with code 0 and a JSON object holding only the SDK device id for this activity.
        String result = Utils.newJsonBuilder(1).put("deviceId", AMapLocationClient.getDeviceId(activity)).toString();
        PluginHelper.sendResult(0, result, callbackContext);
    }

    /**
     * Halts updates and background mode if a client exists; the reply is code 0 with an empty
     * string either way, even when nothing was started.
     */
    public void stop(JSONObject args, ActivityBase activity, CallbackContext callbackContext) {
        if (amapLocationClient != null) {
            amapLocationClient.stopLocation();
            amapLocationClient.disableBackgroundLocation(true);
        }
        PluginHelper.sendResult(0, "", callbackContext);
    }

    public void getCurrentPosition(JSONObject args, ActivityBase activity, final CallbackContext callbackContext) {
        // Arguments are mapped onto LocationParam through JSON; if that yields null the method
        // returns without sending any reply.
        final LocationParam param = Utils.fromJson(args.toString(), LocationParam.class);
        if (param == null) return;
        locate(param, activity, (result, error) -> sendLocationResult(callbackContext, param, result, error));
    }

    /**
     * Successes go out as code 0 with the serialized LocationResult and failures as code 1 with
     * the error text; param.watch is passed as the keep flag on both paths.
     */
    public static void sendLocationResult(CallbackContext callbackContext, LocationParam param, LocationResult result, String error) {
        if (result != null) {
            PluginHelper.sendResultKeep(0, Utils.toJson(result), callbackContext, param.watch);
        } else {
            PluginHelper.sendResultKeep(1, error, callbackContext, param.watch);
        }
    }

    /**
     * Entry point of the permission chain: with system location enabled it asks for fine location
     * and continues in requestBackgroundLocation. Otherwise it answers at once with a
     * LocationResult whose success is false and a null error, which sendLocationResult sends as
     * code 0.
     */
    @Override
    public void locate(LocationParam param, ActivityBase activity, final Callback<LocationResult, String> callback) {
        if (param == null) {
            return;
        }
        if (PluginHelper.isLocationEnabled(activity)) {
            String[] arr = {Manifest.permission.ACCESS_FINE_LOCATION};
            activity.requestPermission((granted, reject) -> requestBackgroundLocation(param, activity, callback, granted, reject), arr);
        } else {
            if (callback != null) {
                LocationResult errorResult = new LocationResult();
                errorResult.success = false;
                callback.onResult(errorResult, null);
            }
        }
    }

    /**
     * Configures and starts the shared client from param; within this class it is reached only
     * from the permission callbacks, after the needed requests have been answered.
     */
    public final void startLocation(LocationParam param, ActivityBase activity, Callback<LocationResult, String> callback) {
        Context notifyCtx = null;
        // An existing client is stopped and detached from its listener rather than rebuilt, so
        // privacy setup and construction happen once.
        if (amapLocationClient != null) { //stop
            amapLocationClient.stopLocation();
            amapLocationClient.setLocationListener(null);
        } else {
            try {
                if (!isAgree) {
                    AMapLocationClient.updatePrivacyShow(activity, true, true);
                    AMapLocationClient.updatePrivacyAgree(activity, true);
                    isAgree = true;
                }
                amapLocationClient = new AMapLocationClient(activity.getApplicationContext());
            } catch (Exception e) {
                // Construction can throw; the message goes to the callback, nothing starts, and
                // amapLocationClient stays null so the next call tries again.
                if (callback != null) callback.onResult(null, e.getMessage());
                return;
            }
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        if (param.watch) { //持续定位
            option.setOnceLocation(false);
            // Continuous updates also switch the client to background mode with the notification
            // from buildNotification.
            amapLocationClient.enableBackgroundLocation(2001, buildNotification(param, activity));
            int interval = param.watchInterval;
            // Interval is in seconds with a floor of 1: zero or negative becomes 1000 ms, and 5
            // gives 5000 ms.
            if (interval <= 0) interval = 1;
            option.setInterval(interval * 1000L);
        } else { //仅定位一次
            // A one-shot request turns background mode off in case an earlier watch left it on.
            amapLocationClient.disableBackgroundLocation(true);
            option.setOnceLocation(true);
        }
        // locationMode 2 and 3 select device-sensor and battery-saving modes; any other value,
        // including 0, means high accuracy.
        switch (param.locationMode) {
            case 2:
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                break;
            case 3:
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                break;
            default:
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                break;
        }
        int timeout = param.timeout;
        // Outside 1 to 60 seconds the HTTP timeout falls back to 30: 0 or 90 become 30000 ms,
        // while 45 becomes 45000 ms.
        if (timeout < 1 || timeout > 60) timeout = 30;
        option.setHttpTimeOut(timeout * 1000);
        option.setBeidouFirst(param.beidouFirst);
        option.setLocationCacheEnable(param.cacheEnable);
        if (param.cacheEnable) {
            // The timeout variable is reused; the cache timeout has only a lower bound, so 0 gives
            // 10000 ms and 300 stays 300000 ms.
            timeout = param.cacheTimeout;
            if (timeout < 1) timeout = 10;
            option.setCacheTimeOut(timeout * 1000);
        }
        option.setGpsFirst(param.gpsFirst);
        if (param.gpsFirst) {
            // The GPS-first timeout uses the same 1 to 60 range and 30-second fallback as the HTTP
            // timeout.
            timeout = param.gpsFirstTimeout;
            if (timeout < 1 || timeout > 60) timeout = 30;
            option.setGpsFirstTimeout(timeout * 1000);
        }
        option.setSensorEnable(param.sensorEnable);
        // notAddress is inverted, so its default false asks for an address.
        option.setNeedAddress(!param.notAddress);
        option.setMockEnable(param.mockEnable);
        option.setWifiScan(param.wifiScan);
        // A non-empty postToUrl that is not absolute http or https is resolved against the
        // WebView's current page URL, so a path like api/loc becomes a sibling of that page. The
        // result is written back into param, and a failure leaves it unchanged.
        if (!TextUtils.isEmpty(param.postToUrl) && (!URLUtil.isHttpsUrl(param.postToUrl) && !URLUtil.isHttpUrl(param.postToUrl))) {
            WebView wv = activity.getWebView();
            if (wv != null) {
                try {
                    param.postToUrl = new URL(new URL(wv.getUrl()), param.postToUrl).toString();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        // Only an http or https target turns posting on; anything else, including a path that
        // could not be resolved, is not posted.
        if (!TextUtils.isEmpty(param.postToUrl) && (URLUtil.isHttpsUrl(param.postToUrl) || URLUtil.isHttpUrl(param.postToUrl))) {
            notifyCtx = activity.getApplicationContext();
        }
        // The old listener is unregistered before the new one is set, so earlier callbacks stop
        // receiving fixes from this client.
        if (locationResultListener != null) amapLocationClient.unRegisterLocationListener(locationResultListener);
        if (notifyCtx != null) {
            final Context finalNotifyCtx = notifyCtx;
            final Callback<LocationResult, String> finalCallback = callback;
            // The callback is wrapped so each result reaches the original callback first and is
            // then posted; final copies are needed because callback is reassigned.
            callback = (result, error) -> postLocationResult(finalCallback, finalNotifyCtx, param, result, error);
        }
        locationResultListener = new LocationResultListener(callback);
        amapLocationClient.setLocationOption(option);
        amapLocationClient.setLocationListener(locationResultListener);
        // Options and listener are set before starting so the first fix already uses them.
        amapLocationClient.startLocation();
    }

    /**
     * Second step of the chain. With fine location granted, a watch on Android 10 or later also
     * needs background location before starting, while one-shot requests and older versions start
     * at once. A denial ends the chain with an error string and no result.
     */
    private void requestBackgroundLocation(LocationParam param, ActivityBase activity, final Callback<LocationResult, String> callback,
                                           Boolean granted, Boolean reject) {
        if (granted) {
            //是否请求后台获取定位权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && param.watch) { //Android 10并且是持续定位,则需要(始终允许时需要)后台权限
                String[] arr = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                activity.requestPermission((granted_, reject_) -> requestNotificationPermission(activity, param, callback, granted_, reject_), arr);
            } else {
                startLocation(param, activity, callback);
            }
        } else {
            if (callback != null) {
                callback.onResult(null, "没有地理定位权限");
            }
        }
    }

    /**
     * Third step, reached only for watches on Android 10 or later. A granted background permission
     * leads, on Android 13 or later, to a notification permission request, otherwise straight to
     * startLocation. A denial reports an error.
     */
    private void requestNotificationPermission(ActivityBase activity, LocationParam param, final Callback<LocationResult, String> callback,
                                               Boolean granted, Boolean reject) {
        if (granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //需要持续定位,则需要通知权限
                String[] arr = {Manifest.permission.POST_NOTIFICATIONS};
                activity.requestPermission((granted_, reject_) -> onNotificationPermissionResult(param, activity, callback, granted_, reject_), arr);
            } else {
                startLocation(param, activity, callback);
            }
        } else {
            if (callback != null) {
                callback.onResult(null, "没有后台定位权限，请开启始终允许定位。");
            }
        }
    }

    /*通知权限请求回调*/
    private void onNotificationPermissionResult(LocationParam param, ActivityBase activity, final Callback<LocationResult, String> callback,
                                                Boolean granted, Boolean reject) {
        // Location starts whatever the user answered; the notification permission result is not
        // checked.
        startLocation(param, activity, callback);
    }

    /**
     * Creates the low-importance AMAP_LOC channel, then builds a notification that opens the app's
     * launch intent. An empty title or content falls back to the app name or a plugin string
     * resource.
     */
    public final Notification buildNotification(LocationParam param, Context context) {
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder("AMAP_LOC", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("定位")
                .build();
        // Android 8 and later need the channel to exist before a notification uses it; creating an
        // existing channel again has no effect.
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
        Intent intent = Utils.getLaunchIntent(context, null);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "AMAP_LOC")
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(param.notifyTitle) ? context.getString(R.string.app_name) : param.notifyTitle)
                .setContentText(TextUtils.isEmpty(param.notifyContent) ? context.getString(R.string.p_amaploc_notify_content) : param.notifyContent);
        return builder.build();
    }

    /**
     * Reports to the wrapped callback first, then posts JSON to param.postToUrl. A result is
     * round-tripped through JSON into a map, and an error becomes errorCode 2 with errorMessage.
     */
    private void postLocationResult(final Callback<LocationResult, String> callback, Context context,
                                    LocationParam param, LocationResult result, String error) {
        if (callback != null) callback.onResult(result, error);
        Map map;
        if (result != null) {
            map = Utils.fromJsonType(Utils.toJson(result), new MapTypeToken());
        } else {
            map = new HashMap<>(2);
            map.put("errorCode", 2);
            map.put("errorMessage", error);
        }
        // The POST uses a 5-second timeout and its returned future is never read, so the upload
        // outcome does not affect the callback.
        Ion.with(context).load("POST", param.postToUrl)
                .setTimeout(5000).setJsonPojoBody(map)
                .asString();
    }

    /**
     * Adapts AMap fixes to the plugin callback; startLocation creates one instance per start and
     * registers it on the shared client.
     */
    public static class LocationResultListener implements AMapLocationListener {
        public final Callback<LocationResult, String> callback;

        public LocationResultListener(Callback<LocationResult, String> callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null location or callback is ignored, so no reply is produced for it.
            if (aMapLocation != null && callback != null) {
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    LocationResult result = new LocationResult();
                    result.success = true;
                    result.string = aMapLocation.toStr();
                    result.latitude = aMapLocation.getLatitude();
                    result.longitude = aMapLocation.getLongitude();
                    result.accuracy = aMapLocation.getAccuracy();
                    result.altitude = aMapLocation.getAltitude();
                    result.speed = aMapLocation.getSpeed();
                    result.bearing = aMapLocation.getBearing();
                    result.buildingId = aMapLocation.getBuildingId();
                    result.floor = aMapLocation.getFloor();
                    result.address = aMapLocation.getAddress();
                    result.street = aMapLocation.getStreet();
                    result.streetNumber = aMapLocation.getStreetNum();
                    result.district = aMapLocation.getDistrict();
                    result.city = aMapLocation.getCity();
                    result.province = aMapLocation.getProvince();
                    result.country = aMapLocation.getCountry();
                    result.cityCode = aMapLocation.getCityCode();
                    result.adCode = aMapLocation.getAdCode();
                    result.poiName = aMapLocation.getPoiName();
                    result.aoiName = aMapLocation.getAoiName();
                    result.locationDetail = aMapLocation.getLocationDetail();
                    result.locationType = aMapLocation.getLocationType();
                    // The SDK accuracy constant becomes a readable name; any other value is
                    // reported as unknown.
                    switch (aMapLocation.getGpsAccuracyStatus()) {
                        case AMapLocation.GPS_ACCURACY_BAD:
                            result.gpsAccuracyStatus = "GPS_ACCURACY_BAD";
                            break;
                        case AMapLocation.GPS_ACCURACY_GOOD:
                            result.gpsAccuracyStatus = "GPS_ACCURACY_GOOD";
                            break;
                        default:
                            result.gpsAccuracyStatus = "GPS_ACCURACY_UNKNOWN";
                            break;
                    }
                    Bundle bundle = aMapLocation.getExtras();
                    if (bundle != null) {
                        Utils.JsonBuilder extraBuilder = Utils.newJsonBuilder(8);
                        // Every extras key is copied as-is into a JSON object stored in
                        // result.extra; without a bundle, extra stays unset.
                        for (String key : bundle.keySet()) extraBuilder.put(key, bundle.get(key));
                        result.extra = extraBuilder.build();
                    }
                    callback.onResult(result, null);
                } else {
                    // Errors are reported as code and info joined by a colon, so code 4 with text
                    // t becomes 4:t.
                    callback.onResult(null, aMapLocation.getErrorCode() + ":" + aMapLocation.getErrorInfo());
                }
            }
        }
    }
}
