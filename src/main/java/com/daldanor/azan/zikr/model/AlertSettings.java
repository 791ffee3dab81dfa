package com.daldanor.azan.zikr.model;

import android.util.Pair;

/**
 * Plain holder of alert preferences with no validation; until set, booleans are false, ints 0 and
 * objects null.
 */
public class AlertSettings {

    /**
     * Each reminder pairs an hour with a ring string; every getter returns null until its setter
     * has run.
     */
    private Pair<Integer, String> reminderOne, reminderTwo, reminderThree, reminderFour;
    private boolean alarmEnabled, soundEnabled, notificationEnabled, silentMode, vibrateEnabled;
    private int offsetMinutes, calculationMethod;
    /**
     * The array is stored and returned as the same reference, so later changes by the caller show
     * through here.
     */
    private String[] cityNames;
    private String ringtoneUri, language;

    public AlertSettings() {
    }

    public String[] getCityNames() {
        return cityNames;
    }

    public void setCityNames(String[] cityNames) {
        this.cityNames = cityNames;
    }

    public boolean getVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrate) {
        vibrateEnabled = vibrate;
    }

    public Pair<Integer, String> getReminderFour() {
        return reminderFour;
    }

    public Pair<Integer, String> getReminderThree() {
        return reminderThree;
    }

    /**
     * Each reminder setter boxes the hour into a new Pair, replacing the previous pair.
     */
    public void setReminderThree(int hour, String ring) {
        this.reminderThree = new Pair<>(hour, ring);
    }

    public Pair<Integer, String> getReminderTwo() {
        return reminderTwo;
    }

    public void setReminderTwo(int hour, String ring) {
        this.reminderTwo = new Pair<>(hour, ring);
    }

    public void setReminderFour(int hour, String ring) {
        this.reminderFour = new Pair<>(hour, ring);
    }

    public boolean getAlarmEnabled() {
        return alarmEnabled;
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        this.alarmEnabled = alarmEnabled;
    }

    public Pair<Integer, String> getReminderOne() {
        return reminderOne;
    }

    public void setReminderOne(int hour, String ring) {
        this.reminderOne = new Pair<>(hour, ring);
    }

    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public boolean getSilentMode() {
        return silentMode;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }

    /**
     * Any int is kept, negative and zero included; no range is enforced.
     */
    public void setOffsetMinutes(int offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getCalculationMethod() {
        return calculationMethod;
    }

    public void setCalculationMethod(int calculationMethod) {
        this.calculationMethod = calculationMethod;
    }
}
