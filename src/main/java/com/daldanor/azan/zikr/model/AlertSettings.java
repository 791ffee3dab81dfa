/*
 * Mutable holder for one prayer alert's settings: up to four sounds, playback switches, volume,
 * notification text and image, prayer time and a breakpoint array. Values go in and out through
 * plain getters and setters with no validation, so a new instance has false booleans, zero ints
 * and null references until its setters run.
 */
package com.daldanor.azan.zikr.model;

import android.util.Pair;

public class AlertSettings {

    /**
     * Each sound pairs a StorageMode code with a path; every getter returns null until its setter
     * has run.
     */
    private Pair<Integer, String> azanSound, afterAzanSound, madfa3Sound, sunriseSound;
    private boolean animationActive, playInSilent, playMute, afterAzan, sunrise;
    /**
     * Volume and notificationImage are stored exactly as given; no range or resource check happens
     * here.
     */
    private int volume, notificationImage;
    /**
     * The array is stored and returned by reference, so changes made by a caller through it change
     * these settings too.
     */
    private String[] breakpoints;
    private String notificationText, prayerTime;

    public AlertSettings() {
    }

    public String[] getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(String[] breakpoints) {
        this.breakpoints = breakpoints;
    }

    /**
     * Boolean getters are named get rather than is, so tools expecting the is prefix will not
     * match them.
     */
    public boolean getSunrise() {
        return sunrise;
    }

    public void setSunrise(boolean sunrise) {
        this.sunrise = sunrise;
    }

    public Pair<Integer, String> getSunriseSound() {
        return sunriseSound;
    }

    public Pair<Integer, String> getMadfa3Sound() {
        return madfa3Sound;
    }

    /**
     * Each sound setter boxes the storage mode into a new Pair, replacing the previous pair.
     */
    public void setMadfa3Sound(int storageMode, String path) {
        this.madfa3Sound = new Pair<>(storageMode, path);
    }

    public Pair<Integer, String> getAfterAzanSound() {
        return afterAzanSound;
    }

    public void setAfterAzanSound(int storageMode, String path) {
        // Follows the same pairing as setMadfa3Sound; a null path is stored as is.
        this.afterAzanSound = new Pair<>(storageMode, path);
    }

    /**
     * Sits apart from getSunriseSound but sets the field that getter returns.
     */
    public void setSunriseSound(int storageMode, String path) {
        this.sunriseSound = new Pair<>(storageMode, path);
    }

    public boolean getAnimationActive() {
        return animationActive;
    }

    public void setAnimationActive(boolean animationActive) {
        this.animationActive = animationActive;
    }

    public Pair<Integer, String> getAzanSound() {
        return azanSound;
    }

    public void setAzanSound(int storageMode, String path) {
        // The azan sound is set the same way: a call replaces the whole pair rather than changing
        // one part.
        this.azanSound = new Pair<>(storageMode, path);
    }

    public boolean getPlayInSilent() {
        return playInSilent;
    }

    public void setPlayInSilent(boolean playInSilent) {
        this.playInSilent = playInSilent;
    }

    public boolean getPlayMute() {
        return playMute;
    }

    public void setPlayMute(boolean playMute) {
        this.playMute = playMute;
    }

    public boolean getAfterAzan() {
        return afterAzan;
    }

    public void setAfterAzan(boolean afterAzan) {
        this.afterAzan = afterAzan;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        // Any int is accepted, including negative values.
        this.volume = volume;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getPrayerTime() {
        return prayerTime;
    }

    public void setPrayerTime(String prayerTime) {
        this.prayerTime = prayerTime;
    }

    public int getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(int notificationImage) {
        this.notificationImage = notificationImage;
    }
}
