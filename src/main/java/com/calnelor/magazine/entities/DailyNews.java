/*
 * One daily-news issue as a mutable holder. It keeps a gallery picture (images), a widget picture
 * (image), their sizes as text, first/last flags as text, and a list of further news items.
 */
package com.calnelor.magazine.entities;

import java.util.ArrayList;

/**
 * One daily-news issue; images is the gallery picture, image the widget picture.
 */
public class DailyNews {

    /**
     * Numeric id; every other scalar field is text.
     */
    private int id;
    private String listDate;
    private String images;
    /**
     * Height and width stay strings; callers parse them before any layout math and must handle
     * null.
     */
    private String imageHeight;
    private String imageWidth;
    /**
     * Flags kept as the strings received; this class does not compare them.
     */
    private String isFirst;
    private String isLast;
    private String contents;
    private String title;
    private String image;
    /**
     * Null until setOtherDailyNewsList is called; the getter hands back the same list, not a copy.
     */
    private ArrayList<OtherDailyNews> otherDailyNewsList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getListDate() {
        return listDate;
    }

    public void setListDate(String listDate) {
        this.listDate = listDate;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getIsFirst() {
        return isFirst;
    }

    public void setIsFirst(String isFirst) {
        this.isFirst = isFirst;
    }

    public String getIsLast() {
        return isLast;
    }

    public void setIsLast(String isLast) {
        this.isLast = isLast;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ArrayList<OtherDailyNews> getOtherDailyNewsList() {
        return otherDailyNewsList;
    }

    public void setOtherDailyNewsList(ArrayList<OtherDailyNews> otherDailyNewsList) {
        this.otherDailyNewsList = otherDailyNewsList;
    }
}
