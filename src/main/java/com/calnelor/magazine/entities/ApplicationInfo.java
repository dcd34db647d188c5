/*
 * One recommended app from the SOFTWARE_RECOMMENDED reply, filled through setters. The getters
 * cover the store link, title, details and icon that a list row needs.
 */
package com.calnelor.magazine.entities;

/**
 * One recommended (hot) application of the SOFTWARE_RECOMMENDED reply.
 */
public class ApplicationInfo {

    private String id;
    private String storeUrl;
    /**
     * A plain int flag, set but not interpreted by this class.
     */
    private int isHot;
    private String title;
    private String details;
    /**
     * Icon address as received; it may be blank, so callers check before downloading.
     */
    private String iconImg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getIconImg() {
        return iconImg;
    }

    public void setIconImg(String iconImg) {
        this.iconImg = iconImg;
    }
}
