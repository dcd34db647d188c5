package com.calnelor.magazine.entities;

/**
 * A bookmark on a magazine page.
 */
public class BookmarkInfo {

    private String magId;
    private int magIndex;
    private String magImageId;
    private String magTitle;
    private String markTime;
    private String markContent;

    public String getMagId() {
        return magId;
    }

    public int getMagIndex() {
        return magIndex;
    }

    public String getMagImageId() {
        return magImageId;
    }

    public String getMagTitle() {
        return magTitle;
    }

    public String getMarkTime() {
        return markTime;
    }

    public String getMarkContent() {
        return markContent;
    }
}
