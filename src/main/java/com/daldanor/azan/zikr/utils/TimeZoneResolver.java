package com.daldanor.azan.zikr.utils;

import java.util.TimeZone;

import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Finds the IANA time zone of a point offline, from the time-zone map of the timezonemap package.
 * Only a small box around the point is loaded, which keeps the look-up quick enough for the main
 * thread. Where no zone covers the point, the device's zone is returned.
 */
public class TimeZoneResolver {

    private static final double BOX = 0.5;

    public String getTimeZoneId(double latitude, double longitude) {
        TimeZoneMap map = TimeZoneMap.forRegion(Math.max(-90, latitude - BOX),
                Math.max(-180, longitude - BOX), Math.min(90, latitude + BOX),
                Math.min(180, longitude + BOX));
        us.dustinj.timezonemap.TimeZone zone = map.getOverlappingTimeZone(latitude, longitude);
        return zone == null ? TimeZone.getDefault().getID() : zone.getZoneId();
    }
}
