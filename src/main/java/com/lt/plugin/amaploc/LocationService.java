/*
 * Abstracts one location request that reports a LocationResult or an error string through a
 * callback.
 */
package com.lt.plugin.amaploc;

import com.lt.plugin.ActivityBase;
import com.lt.plugin.Callback;

import model.LocationParam;
import model.LocationResult;

public interface LocationService {
    void locate(LocationParam param, ActivityBase activity, final Callback<LocationResult, String> callback);
}
