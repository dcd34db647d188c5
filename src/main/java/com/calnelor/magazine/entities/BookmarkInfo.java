/*
 * An immutable bookmark: every field is set in the constructor and only getters follow. Changing a
 * bookmark therefore means building a new object.
 */
package com.calnelor.magazine.entities;

/**
 * A bookmark on a magazine page.
 */
public class BookmarkInfo {

    private String magId;
    /**
     * Position within the magazine as a number, unlike magId and magImageId, which stay text.
     */
    private int magIndex;
    private String magImageId;
    private String magTitle;
    /**
     * Time kept as the text given; this class applies no format.
     */
    private String markTime;
    private String markContent;

    public BookmarkInfo(String magId, int magIndex, String magImageId, String magTitle,
            String markTime, String markContent) {
        this.magId = magId;
        this.magIndex = magIndex;
        this.magImageId = magImageId;
        this.magTitle = magTitle;
        this.markTime = markTime;
        this.markContent = markContent;
    }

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
