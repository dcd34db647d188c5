/*
 * Serializable bean for one pushed application. It holds the id, name, size, description, grade,
 * icon, image, store URL and summary, all as text exactly as set.
 */
package com.calnelor.magazine.entities;

import java.io.Serializable;

/**
 * One application sent by a push message (type 3), shown by PushAppDetailActivity.
 */
public class PushAppDetailInfo implements Serializable {

    /**
     * Fixed at 1 so that a serialized copy stays readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Size and grade are kept as strings and never parsed here, so whatever format the source
     * sends passes through unchanged.
     */
    private String size;
    private String description;
    private String grade;
    private String iconImg;
    private String image;
    private String storeUrl;
    private String summary;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getIconImg() {
        return iconImg;
    }

    public void setIconImg(String iconImg) {
        this.iconImg = iconImg;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
