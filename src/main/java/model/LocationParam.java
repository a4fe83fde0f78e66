/*
 * Only data, with no initializers, so any field the parsed JSON does not set holds Java's default
 * of false, 0 or null.
 */
package model;

/**
 * The caller's options for getCurrentPosition, read from its JSON under these names.
 */
public class LocationParam {
    public boolean watch;
    public int watchInterval;
    public int locationMode;
    public int timeout;
    public boolean beidouFirst;
    public boolean cacheEnable;
    public int cacheTimeout;
    public boolean gpsFirst;
    public int gpsFirstTimeout;
    public boolean sensorEnable;
    public boolean notAddress;
    public boolean mockEnable;
    public boolean wifiScan;
    public String postToUrl;
    public String notifyTitle;
    public String notifyContent;
}
