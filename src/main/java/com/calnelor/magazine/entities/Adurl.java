/*
 * A serializable holder of two tracking URLs, so it can travel inside a serialized object. The
 * serialVersionUID is fixed at 1 so stored forms stay readable while the fields stay unchanged.
 */
package com.calnelor.magazine.entities;

import java.io.Serializable;

/**
 * Tracking URLs of an entrance ad: called when it is shown and when it is tapped.
 */
public class Adurl implements Serializable {

    private static final long serialVersionUID = 1L;

    private String showUrl;
    private String clickUrl;

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
