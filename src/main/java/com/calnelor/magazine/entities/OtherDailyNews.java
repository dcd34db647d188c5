/*
 * Plain bean for one item of a day's news list: an integer id plus title, date and image as text,
 * all stored as given. The id is 0 when never set.
 */
package com.calnelor.magazine.entities;

/**
 * Another news item of the same day, listed under a DailyNews.
 */
public class OtherDailyNews {

    private int id;
    private String title;
    private String date;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
