/*
 * Only data: public fields and no logic, filled field by field and sent to the caller as JSON,
 * where the tests read success, latitude, longitude and locationType back under these exact names.
 */
package model;

/**
 * A location sent to the caller as JSON: what AmapLoc copies from AMapLocation.
 */
public class LocationResult {
    public boolean success;
    public String string;
    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public float speed;
    public float bearing;
    public String buildingId;
    public String floor;
    public String address;
    public String street;
    public String streetNumber;
    public String district;
    public String city;
    public String province;
    public String country;
    public String cityCode;
    public String adCode;
    public String poiName;
    public String aoiName;
    public String locationDetail;
    public int locationType;
    public String gpsAccuracyStatus;
    /**
     * Declared as Object, so its JSON form follows whatever value is put in it.
     */
    public Object extra;
}
