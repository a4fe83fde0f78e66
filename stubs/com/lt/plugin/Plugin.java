package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in SDK: the type by which the host finds a plug-in.
 */
public interface Plugin {
}
