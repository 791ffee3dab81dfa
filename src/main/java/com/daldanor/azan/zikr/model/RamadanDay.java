package com.daldanor.azan.zikr.model;

/**
 * One row of the Ramadan timetable: weekday, day of Ramadan, Gregorian date, imsak (Fajr) and
 * iftar (Maghrib) times, all as shown.
 */
public class RamadanDay {

    private String dayName;
    private String ramadanDay;
    private String date;
    private String fajr;
    private String maghrib;

    public RamadanDay(String dayName, String ramadanDay, String date, String fajr, String maghrib) {
        this.dayName = dayName;
        this.ramadanDay = ramadanDay;
        this.date = date;
        this.fajr = fajr;
        this.maghrib = maghrib;
    }

    public String getDayName() {
        return dayName;
    }

    public String getRamadanDay() {
        return ramadanDay;
    }

    public String getDate() {
        return date;
    }

    public String getFajr() {
        return fajr;
    }

    public String getMaghrib() {
        return maghrib;
    }
}
