/*
 * Device facts gathered for request headers. Screen size is held as ints and versions as text.
 * SettingsActivity shows getSoftVersion as the app version.
 */
package com.calnelor.magazine.entities;

/**
 * Facts about the device sent in the request headers.
 */
public class DeviceInfo {

    private String deviceModel;
    /**
     * Size in the units the filler supplies; this class does no conversion.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The app's own version, unlike systemVersion, which belongs to the OS.
     */
    private String softVersion;
    private String systemVersion;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }
}
