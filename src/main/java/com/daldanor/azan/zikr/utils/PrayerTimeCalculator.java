package com.daldanor.azan.zikr.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Computes seven times in the order of timeNames: Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib,
 * Isha. Latitude, longitude, zone and julianDay are stored per call, so one instance must not
 * serve concurrent calls.
 */
public class PrayerTimeCalculator {

    private double timeZone;
    // --------------------- Global Variables --------------------
    private int calculationMethod;
    private int asrJuristicMethod;
    private int dhuhrOffset;
    private int highLatitudeMethod;
    private int timeFormat;

    private double latitude, longitude;
    private int formatDecimal; // floating point number
    // Calculation Parameters
    private HashMap<Integer, double[]> methodParameters;
    double julianDay;
    private ArrayList<String> timeNames;
    private String invalidTimeText;
    private int[] manualOffsets; //offsets in minutes


    // ------------------------------------------------------------

    // Calculation Methods
    public int
            methodJafari, // Shia Ithna-Ansari
            methodKarachi, // University of Islamic Sciences, Karachi
            methodIsna, // Islamic Society of North America (ISNA)
            methodMwl, // Muslim World League (MWL)
            methodMakkah, // Umm al-Qura, Makkah
            methodEgypt, // Egyptian General Authority of Survey
            methodIdSeven,
            methodTehran;

    // High latitude adjustment methods
    public int
            asrShafii, // Asr at a shadow factor of 1 (standard)
            asrHanafi, // Asr at a shadow factor of 2 (Hanafi)
            highLatitudeNone, // No adjustment
            highLatitudeMiddleNight, // middle of night
            highLatitudeOneSeventh, // 1/7th of night
            highLatitudeAngleBased, // angle based portion of night
            formatTwentyFourHour; // 24-hour format

    public int formatTwelveHour; // 12-hour format
    int formatTwelveHourNoSuffix; // 12-hour format with no suffix

    int refinementIterations;

    public PrayerTimeCalculator() {

        // The default method 0 derives Maghrib and Isha from angles. High-latitude method 1 is
        // compared against highLatitudeMiddleNight, which is set to 1 below.
        setCalculationMethod(0); // caculation method
        setAsrJuristicMethod(0); // Shafii (standard)
        setDhuhrOffset(0); // minutes after mid-day
        setHighLatitudeMethod(1); // middle of night method
        setTimeFormat(0); // 24 hour format

        setMethodJafari(0); // Shia Ithna-Ansari
        setMethodKarachi(1); // University of Islamic Sciences, Karachi
        setMethodIsna(2); // Islamic Society of North America (ISNA)
        setMethodMwl(3); // Muslim World League (MWL)
        setMethodMakkah(4); // Umm al-Qura, Makkah
        setMethodEgypt(5); // Egyptian General Authority of Survey
        setMethodTehran(6);
        setMethodIdSeven(7);

        setAsrShafii(0);
        setAsrHanafi(1);
        setHighLatitudeNone(0); // No adjustment
        setHighLatitudeMiddleNight(1); // middle of night
        setHighLatitudeOneSeventh(2); // 1/7th of night
        setHighLatitudeAngleBased(3); // angle based portion of night
        setFormatTwentyFourHour(0);

        setFormatTwelveHour(1); // 12-hour format
        setFormatTwelveHourNoSuffix(2); // 12-hour format with no suffix
        setFormatDecimal(3); // floating point number

        // The time names
        timeNames = new ArrayList<>();
        timeNames.add("Fajr");
        timeNames.add("Sunrise");
        timeNames.add("Dhuhr");
        timeNames.add("Asr");
        timeNames.add("Sunset");
        timeNames.add("Maghrib");
        timeNames.add("Isha");


        // What to return for invalid times
        invalidTimeText = "-----";

        setRefinementIterations(1);
        // Minutes added to each time, aligned by index with timeNames.
        manualOffsets = new int[7];
        manualOffsets[0] = 0;
        manualOffsets[1] = 0;
        manualOffsets[2] = 0;
        manualOffsets[3] = 0;
        manualOffsets[4] = 0;
        manualOffsets[5] = 0;
        manualOffsets[6] = 0;

        methodParameters = new HashMap<>();

        // Layout of each row: {Fajr angle, Maghrib selector, Maghrib value, Isha selector, Isha
        // value}. A selector of 0 means the value is a depression angle. A selector of 1 means
        // minutes: Maghrib after sunset, Isha after Maghrib. Method 4 thus gives Isha 90 minutes
        // after Maghrib.
        methodParameters.put(getMethodJafari(), new double[]{16.0, 0, 4.0, 0, 14.0});
        methodParameters.put(getMethodKarachi(), new double[]{18.0, 1, 0.0, 0, 18.0});
        methodParameters.put(getMethodIsna(), new double[]{15.0, 1, 0.0, 0, 15.0});
        methodParameters.put(getMethodMwl(), new double[]{18.0, 1, 0.0, 0, 17.0});
        methodParameters.put(getMethodMakkah(), new double[]{18.5, 1, 0.0, 1, 90.0});
        methodParameters.put(getMethodEgypt(), new double[]{19.5, 1, 0.0, 0, 17.5});
        methodParameters.put(getMethodTehran(), new double[]{17.7, 0, 4.5, 0, 14.0});
        methodParameters.put(getMethodIdSeven(), new double[]{18.0, 1, 0.0, 0, 17.0});
    }

    // ---------------------- Trigonometric Functions -----------------------
    // range reduce angle in degrees.
    private double normalizeDegrees(double a) {
        // Maps into [0, 360), so -30 becomes 330.
        double b = a - (360 * (Math.floor(a / 360.0)));
        b = b < 0 ? b + 360 : b;
        return b;
    }

    private double normalizeHours(double a) {
        double b = a - (24 * (Math.floor(a / 24.0)));
        b = b < 0 ? b + 24 : b;
        return b;
    }

    // radian to degree
    private double radToDeg(double alpha) {
        return (alpha * 180.0) / Math.PI;
    }

    // deree to radian
    private double degToRad(double alpha) {
        return (alpha * Math.PI) / 180.0;
    }

    // degree sin
    private double sinDegrees(double d) {
        return Math.sin(degToRad(d));
    }

    // degree cos
    private double cosDegrees(double d) {
        return Math.cos(degToRad(d));
    }

    // degree tan
    private double tanDegrees(double d) {
        return Math.tan(degToRad(d));
    }

    // degree arcsin
    private double asinDegrees(double x) {
        return radToDeg(Math.asin(x));
    }

    // degree arccos
    private double acosDegrees(double x) {
        return radToDeg(Math.acos(x));
    }

    // degree arctan2
    private double atan2Degrees(double y, double x) {
        return radToDeg(Math.atan2(y, x));
    }

    // degree arccot
    private double acotDegrees(double x) {
        // Computes atan2(1, x), the arccotangent of x in degrees. An input of 1 gives 45.
        return radToDeg(Math.atan2(1, x));
    }

    // ---------------------- Julian Date Functions -----------------------
    // calculate julian date from a calendar date

    /**
     * @param year 4 digit int
     * @param month ../01...12
     * @param day ../01....30..--
     *
     * @return julian day
     */
    public double toJulianDay(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year. 2 - A + floor(A/4)
        // is the Gregorian correction. 2000-01-01 gives A = 19, a correction of -13, and
        // 2451544.5, which is midnight of that date.
        int a = year;
        int b = month;

        if (month <= 2) {
            a -= 1;
            b += 12;
        }

        double julianCentury = Math.floor(a / 100.0);
        double julianDay = 2 - julianCentury + Math.floor(julianCentury / 4.0);
        julianDay += Math.floor(365.25 * (a + 4716)) + Math.floor(30.6001 * (b + 1)) + day - 1524.5;

        return julianDay;
    }

    /**
     * @param julianDay
     *
     * @return sun declination and equation of time
     */
    private double[] computeSunPosition(double julianDay) {
        // D counts days from the J2000 epoch. g is the mean anomaly, q the mean longitude, L the
        // ecliptic longitude and e the obliquity. The result holds declination in degrees at [0]
        // and the equation of time in hours at [1].
        double D = julianDay - 2451545.0;
        double g = normalizeDegrees((357.529 + 0.98560028 * D));
        double q = normalizeDegrees((280.459 + 0.98564736 * D));
        double L = normalizeDegrees(q + (1.915 * sinDegrees(g)) + (0.020 * sinDegrees(2 * g)));

        double e = 23.439 - (0.00000036 * D);

        double d = asinDegrees(sinDegrees(e) * sinDegrees(L));
        double RA = atan2Degrees((cosDegrees(e) * sinDegrees(L)), (cosDegrees(L))) / 15.0;
        RA = normalizeHours(RA);
        double equation = q / 15.0 - RA;
        double[] sPosition = new double[2];
        sPosition[0] = d;
        sPosition[1] = equation;

        return sPosition;
    }

    /**
     * Returns index 1, the equation of time in hours.
     */
    private double equationOfTime(double julianDay) {
        double[] sPosition = computeSunPosition(julianDay);
        return sPosition[1];
    }

    private double sunDeclination(double julianDay) {
        double[] sPosition = computeSunPosition(julianDay);
        return sPosition[0];
    }

    private double computeSolarNoon(double t) {
        // With an equation of time of +0.2 h, noon is 11.8 in local mean solar hours, before any
        // zone adjustment.
        return normalizeHours(12 - equationOfTime(getJulianDay() + t));
    }

    private double computeTimeAtAngle(double angle, double t) {
        double decl = sunDeclination(getJulianDay() + t);
        double noon = computeSolarNoon(t);
        // angle is a depression below the horizon, so a negative value means an altitude above it.
        // When the sun never reaches the angle, acos gets an argument outside [-1, 1] and returns
        // NaN. That NaN then becomes "-----" or is replaced in adjustHighLatitude.
        double temp = (-sinDegrees(angle) - sinDegrees(decl) * sinDegrees(getLatitude())) / (cosDegrees(decl) * cosDegrees(getLatitude()));

        // An angle above 90, such as 180 minus the Fajr angle, gives the same hour angle but
        // places the time before noon.
        temp = (acosDegrees(temp)) / 15.0;

        return noon + (angle > 90 ? -temp : temp);
    }

    // Computes the time at which the sun is at a specific Asr shadow length
    private double computeAsrTime(double factor, double t)
    {
        double decl = sunDeclination(getJulianDay() + t);
        // The factor is 1 or 2 shadow lengths added to the noon shadow. The arccotangent gives the
        // sun's altitude, and negating it turns that into a depression for computeTimeAtAngle.
        return computeTimeAtAngle(-acotDegrees(factor + tanDegrees(Math.abs(getLatitude() - decl))), t);
    }

    // ---------------------- Misc Functions -----------------------
    // compute the difference between two times
    private double hourDifference(double time1, double time2) {
        return normalizeHours(time2 - time1);
    }

    /**
     * @param year greagorian
     * @param month 1...12
     * @param day 1...30...--
     * @param latitude in degrees
     * @param longitude in degrees
     * @param timeZone GMT shift
     *
     * @return formatted prayer times
     */
    public ArrayList<String> getPrayerTimes(int year, int month, int day, double latitude, double longitude, double timeZone) {
        setLatitude(latitude);
        setLongitude(longitude);
        setTimeZone(timeZone);
        setJulianDay(toJulianDay(year, month, day));
        // This shifts the date to local mean midnight. A longitude of 45 subtracts 0.125 day, or 3
        // h.
        double lonDiff = longitude / (360);
        setJulianDay(getJulianDay() - lonDiff);
        return computeFinalTimes();
    }

    /**
     * Converts double type time to 24h format.
     *
     * @param time
     *
     * @return 24h format
     */
    public String formatTime24(double time) {
        if (Double.isNaN(time)) {
            return invalidTimeText;
        }
        String temp;
        // Adding half a minute before flooring rounds to the nearest minute. 5:59.75 becomes
        // 06:00, and 23:59.8 wraps to 00:00.
        time = normalizeHours(time + 0.5 / 60.0);// add 0.5 minutes to round

        int hour = (int) Math.floor(time);
        double minutes = Math.floor((time - hour) * 60.0);

        if ((hour >= 0 && hour <= 9) && (minutes >= 0 && minutes <= 9)) {
            temp = "0" + hour + ":0" + (Math.round(minutes));
        } else if ((hour >= 0 && hour <= 9)) {
            temp = "0" + hour + ":" + Math.round(minutes);
        } else if ((minutes >= 0 && minutes <= 9)) {
            temp = hour + ":0" + (Math.round(minutes));
        } else {
            temp = hour + ":" + Math.round(minutes);
        }

        return temp;
    }

    /**
     * Converts double type time to 12h format.
     *
     * @param time
     * @param noSuffix to avoid "am"/"pm"
     *
     * @return 12h time format
     */
    public String formatTime12(double time, boolean noSuffix) {
        if (Double.isNaN(time)) {
            return invalidTimeText;
        }
        String temp;
        time = normalizeHours(time + 0.5 / 60.0); // add 0.5 minutes to round
        int hour = (int) Math.floor(time);

        double minutes = Math.floor((time - (hour)) * 60.0);

        // The suffix is taken from the 24-hour value before the hour is remapped.
        String suffix = hour >= 12 ? "pm" : "am";

        // This maps 0 to 12, 12 to 12 and 13 to 1.
        hour = (hour + 12 - 1) % 12 + 1;
        if (noSuffix) {
            if ((hour >= 0 && hour <= 9) && (minutes >= 0 && minutes <= 9)) {
                temp = "0" + hour + ":0" + (Math.round(minutes));
            } else if ((hour >= 0 && hour <= 9)) {
                temp = "0" + hour + ":" + Math.round(minutes);
            } else if ((minutes >= 0 && minutes <= 9)) {
                temp = hour + ":0" + (Math.round(minutes));
            } else {
                temp = hour + ":" + Math.round(minutes);
            }
        } else {
            if ((hour >= 0 && hour <= 9) && (minutes >= 0 && minutes <= 9)) {
                temp = "0" + hour + ":0" + (Math.round(minutes)) + " " + suffix;
            } else if ((hour >= 0 && hour <= 9)) {
                temp = "0" + hour + ":" + Math.round(minutes) + " " + suffix;
            } else if ((minutes >= 0 && minutes <= 9)) {
                temp = hour + ":0" + (Math.round(minutes)) + " " + suffix;
            } else {
                temp = hour + ":" + Math.round(minutes) + " " + suffix;
            }
        }

        return temp;
    }

    // ---------------------- Compute Prayer Times -----------------------

    // compute prayer times at given julian date
    private double[] refineTimes(double[] times) {
        // The hour guesses become day fractions added to julianDay, so each time is recomputed at
        // its own estimated moment. The passed array is overwritten.
        times = toDayFractions(times);
        times[0] = computeTimeAtAngle(180 - methodParameters.get(getCalculationMethod())[0], times[0]);

        // 0.833 degrees below the horizon is the usual allowance for refraction and the sun's
        // radius. Subtracting it from 180 puts sunrise before noon.
        times[1] = computeTimeAtAngle(180 - 0.833, times[1]);

        times[2] = computeSolarNoon(times[2]);

        times[3] = computeAsrTime(1 + getAsrJuristicMethod(), times[3]);

        times[4] = computeTimeAtAngle(0.833, times[4]);

        // Maghrib and Isha are always computed from angles here. adjustTimes replaces them when
        // the method's selector is 1.
        times[5] = computeTimeAtAngle(methodParameters.get(getCalculationMethod())[2], times[5]);

        times[6] = computeTimeAtAngle(methodParameters.get(getCalculationMethod())[4], times[6]);

        return times;
    }

    private ArrayList<String> computeFinalTimes() {

        // default times
        double[] times = new double[]{
                5.0,
                6.0,
                12.0,
                13.0,
                18.0,
                18.0,
                18.0,
        };

        int i = 1;
        while (i <= getRefinementIterations()) {
            times = refineTimes(times);
            i++;
        }

        // Tune times
        times = adjustTimes(times);
        times = applyManualOffsets(times);
        return formatTimes(times);
    }

    // adjust times in a prayer time array
    private double[] adjustTimes(double[] times) {
        for (int i = 0; i < times.length; i++) {
            // Converts local mean solar time to zone time. Longitude 31.2 in zone 2 adds 2 - 2.08,
            // about -5 minutes.
            times[i] += getTimeZone() - getLongitude() / 15;
        }

        times[2] += getDhuhrOffset() / 60.0; // Dhuhr
        if (methodParameters.get(getCalculationMethod())[1] == 1) { // Maghrib
            // The row value here is minutes, so 0 puts Maghrib exactly at sunset.
            times[5] = times[4] + methodParameters.get(getCalculationMethod())[2] / 60;
        }
        if (methodParameters.get(getCalculationMethod())[3] == 1) { // Isha
            times[6] = times[5] + methodParameters.get(getCalculationMethod())[4] / 60;
        }

        // highLatitudeNone is 0. Methods 1, 2 and 3 correspond to middle of night, one seventh and
        // angle based.
        if (getHighLatitudeMethod() != getHighLatitudeNone()) {
            times = adjustHighLatitude(times);
        }

        return times;
    }

    // convert times array to give back
    private ArrayList<String> formatTimes(double[] times) {

        ArrayList<String> result = new ArrayList<>();
        // Decimal output gives raw hours without NaN replacement. After adjustTimes, values may
        // fall below 0 or above 24.
        if (getTimeFormat() == getFormatDecimal()) {
            for (double time : times) {
                result.add(String.valueOf(time));
            }
            return result;
        }

        for (int i = 0; i < 7; i++) {
            if (getTimeFormat() == getFormatTwelveHour()) {
                result.add(formatTime12(times[i], false));
            } else if (getTimeFormat() == getFormatTwelveHourNoSuffix()) {
                result.add(formatTime12(times[i], true));
            } else {
                result.add(formatTime24(times[i]));
            }
        }

        return result;
    }

    /**
     * adjust fajr, maghrib and isha time for higher latitudes.
     *
     * @param times calculated time array
     *
     * @return adjusted time array
     */
    private double[] adjustHighLatitude(double[] times) {
        // The difference wraps past midnight, so sunset 19.5 and sunrise 4.5 give a 9 h night.
        double nightTime = hourDifference(times[4], times[1]); // sunset to sunrise

        // Adjust Fajr
        double fajrDiff = nightPortion(methodParameters.get(getCalculationMethod())[0]) * nightTime;
        // Fajr is moved when it is NaN or falls earlier than the allowed portion before sunrise.
        // Middle of night with a 9 h night keeps it within 4.5 h of sunrise.
        if (Double.isNaN(times[0]) || hourDifference(times[0], times[1]) > fajrDiff) {
            times[0] = times[1] - fajrDiff;
        }

        // Adjust Isha
        double ishaAngle = (methodParameters.get(getCalculationMethod())[3] == 0) ? methodParameters.get(getCalculationMethod())[4] : 18;
        double ishaDiff = nightPortion(ishaAngle) * nightTime;
        if (Double.isNaN(times[6]) || hourDifference(times[4], times[6]) > ishaDiff) {
            times[6] = times[4] + ishaDiff;
        }

        // Adjust Maghrib
        double maghribAngle = (methodParameters.get(getCalculationMethod())[1] == 0) ? methodParameters.get(getCalculationMethod())[2] : 4;
        double maghribDiff = nightPortion(maghribAngle) * nightTime;
        if (Double.isNaN(times[5]) || hourDifference(times[4], times[5]) > maghribDiff) {
            times[5] = times[4] + maghribDiff;
        }

        return times;
    }

    // the night portion used for adjusting times in higher latitudes
    private double nightPortion(double angle) {

        // Angle based gives angle/60 of the night, so 18 degrees gives 0.3. 0.14286 is about one
        // seventh.
        if (highLatitudeMethod == highLatitudeAngleBased) {
            return angle / 60.0;
        } else if (highLatitudeMethod == highLatitudeMiddleNight) {
            return 1.0 / 2.0;
        }
        else if (highLatitudeMethod == highLatitudeOneSeventh) {
            return 0.14286;
        } else {
            return 0;
        }
    }

    // convert hours to day portions
    private double[] toDayFractions(double[] times) {
        for (int i = 0; i < 7; i++) {
            times[i] = times[i] / 24.0;
        }
        return times;
    }

    // ---------------------- Misc Functions -----------------------

    /**
     * set the minutes to be added to each prayer time.
     *
     * @param offsets
     */
    public void setManualOffsets(int[] offsets) {

        // More than 7 offsets throws ArrayIndexOutOfBoundsException. Fewer leave the remaining
        // offsets unchanged.
        for (int i = 0; i < offsets.length; i++) {
            manualOffsets[i] = offsets[i];
        }

    }

    private double[] applyManualOffsets(double[] times) {
        for (int i = 0; i < times.length; i++) {
            // Whole minutes become hours, so 2 adds about 0.0333.
            times[i] = times[i] + manualOffsets[i] / 60.0;
        }
        return times;
    }

    // get  identifier of calculation method  1-arg method
    public int getCalculationMethod() {
        return calculationMethod;
    }

    // set  identifier of calculation method  1-arg method
    public void setCalculationMethod(int calculationMethod) {
        // The id must be a key of methodParameters, 0 to 7. Otherwise the lookups return null and
        // computing the times throws NullPointerException.
        this.calculationMethod = calculationMethod;
    }

    //get asr juristic identifier
    public int getAsrJuristicMethod() {
        return asrJuristicMethod;
    }

    //set asr juristic identifier
    public void setAsrJuristicMethod(int asrJuristicMethod) {
        // 0 gives an Asr shadow factor of 1, and 1 gives a factor of 2.
        this.asrJuristicMethod = asrJuristicMethod;
    }

    //get offeset for Dhuhr
    public int getDhuhrOffset() {
        return dhuhrOffset;
    }

    //set offeset for Dhuhr
    public void setDhuhrOffset(int dhuhrOffset) {
        this.dhuhrOffset = dhuhrOffset;
    }

    // get method for high latitude adjustment
    public int getHighLatitudeMethod() {
        return highLatitudeMethod;
    }

    // set method for high latitude adjustment
    public void setHighLatitudeMethod(int highLatitudeMethod) {
        this.highLatitudeMethod = highLatitudeMethod;
    }

    // get requested time format
    public int getTimeFormat() {
        return timeFormat;
    }

    // set requested time format
    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    // latitude of invocattion point
    public double getLatitude() {
        return latitude;
    }

    // latitude of invocattion point
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    // longitude of invocation point
    public double getLongitude() {
        return longitude;
    }

    // longitude of invocation point
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    // time-zone for invocation time
    public double getTimeZone() {
        return timeZone;
    }

    // time-zone for invocation time
    public void setTimeZone(double timeZone) {
        // Hours east of UTC, which may be fractional, such as 5.5.
        this.timeZone = timeZone;
    }

    //time name of decimal format
    private int getFormatDecimal() {
        return formatDecimal;
    }

    //set time name of decimal format
    private void setFormatDecimal(int formatDecimal) {
        this.formatDecimal = formatDecimal;
    }

    // time at invocation in julian format
    public double getJulianDay() {
        return julianDay;
    }

    // time at invocation in julian format
    public void setJulianDay(double julianDay) {
        // getPrayerTimes overwrites this on every call.
        this.julianDay = julianDay;
    }

    private int getMethodJafari() {
        return methodJafari;
    }

    private void setMethodJafari(int methodJafari) {
        this.methodJafari = methodJafari;
    }

    private int getMethodKarachi() {
        return methodKarachi;
    }

    private void setMethodKarachi(int methodKarachi) {
        this.methodKarachi = methodKarachi;
    }

    private int getMethodIsna() {
        return methodIsna;
    }

    private void setMethodIsna(int methodIsna) {
        this.methodIsna = methodIsna;
    }

    private int getMethodMwl() {
        return methodMwl;
    }

    private void setMethodMwl(int methodMwl) {
        this.methodMwl = methodMwl;
    }

    private int getMethodMakkah() {
        return methodMakkah;
    }

    private void setMethodMakkah(int methodMakkah) {
        this.methodMakkah = methodMakkah;
    }

    private int getMethodEgypt() {
        return methodEgypt;
    }

    private void setMethodEgypt(int methodEgypt) {
        this.methodEgypt = methodEgypt;
    }

    private int getMethodIdSeven() {
        return methodIdSeven;
    }

    private void setMethodIdSeven(int methodIdSeven) {
        this.methodIdSeven = methodIdSeven;
    }

    private int getMethodTehran() {
        return methodTehran;
    }

    private void setMethodTehran(int methodTehran) {
        this.methodTehran = methodTehran;
    }

    private void setAsrShafii(int asrShafii) {
        this.asrShafii = asrShafii;
    }

    private void setAsrHanafi(int asrHanafi) {
        this.asrHanafi = asrHanafi;
    }

    private int getHighLatitudeNone() {
        return highLatitudeNone;
    }

    private void setHighLatitudeNone(int highLatitudeNone) {
        this.highLatitudeNone = highLatitudeNone;
    }

    private void setHighLatitudeMiddleNight(int highLatitudeMiddleNight) {
        this.highLatitudeMiddleNight = highLatitudeMiddleNight;
    }

    private void setHighLatitudeOneSeventh(int highLatitudeOneSeventh) {
        this.highLatitudeOneSeventh = highLatitudeOneSeventh;
    }

    private void setHighLatitudeAngleBased(int highLatitudeAngleBased) {
        this.highLatitudeAngleBased = highLatitudeAngleBased;
    }

    private void setFormatTwentyFourHour(int formatTwentyFourHour) {
        this.formatTwentyFourHour = formatTwentyFourHour;
    }

    // get requested 12Hours time format
    private int getFormatTwelveHour() {
        return formatTwelveHour;
    }

    // set requested 12Hours time format
    private void setFormatTwelveHour(int formatTwelveHour) {
        this.formatTwelveHour = formatTwelveHour;
    }

    //get requested Short Hours time format
    int getFormatTwelveHourNoSuffix() {
        return formatTwelveHourNoSuffix;
    }

    // set requested Short Hours time format
    private void setFormatTwelveHourNoSuffix(int formatTwelveHourNoSuffix) {
        this.formatTwelveHourNoSuffix = formatTwelveHourNoSuffix;
    }

    private int getRefinementIterations() {
        return refinementIterations;
    }

    private void setRefinementIterations(int refinementIterations) {
        this.refinementIterations = refinementIterations;
    }
}
