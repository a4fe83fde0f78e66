package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in SDK: a result or an error handed back.
 */
public interface Callback<T, E> {
    void onResult(T result, E error);
}
