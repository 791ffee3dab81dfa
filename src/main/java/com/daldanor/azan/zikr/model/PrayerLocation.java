/*
 * Plain holder for a place used for prayer times: city name, time-zone string, latitude and
 * longitude as doubles, and altitude and accuracy as floats. Fields are set one by one through
 * setters with no validation or unit checks.
 */
package com.daldanor.azan.zikr.model;

public class PrayerLocation {
    private String cityName, timeZone;
    /**
     * Unset coordinates read as 0.0, which is itself a valid coordinate, so a fresh object looks
     * like a location at 0, 0.
     */
    private double latitude, longitude;
    private float altitude, accuracy;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Stored as a plain string; nothing checks that it names a real zone.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

}
