/*
 * Serializable description of one catalogue group: name, customerId, icon and magazine URLs, a
 * hide flag and a long time value, all stored as given.
 */
package com.calnelor.magazine.entities;

import java.io.Serializable;

/**
 * One group of the magazine catalogue; customerId is numeric text.
 */
public class MagazineGroup implements Serializable {

    /**
     * Fixed at 1 so that serialized groups stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Held as a String. Text that is not numeric is not rejected here.
     */
    private String customerId;
    private String iconUrl;
    private String magUrl;
    private int hide;
    private long time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMagUrl() {
        return magUrl;
    }

    public void setMagUrl(String magUrl) {
        this.magUrl = magUrl;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
