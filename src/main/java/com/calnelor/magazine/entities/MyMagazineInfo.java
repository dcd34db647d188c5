/*
 * Display record for one slot of the my-magazines list. It is built either empty or from a
 * magazine's id, title, version, category, image ids, content and page counts. Group name and id,
 * click state and the delete flag are added afterwards through setters.
 */
package com.calnelor.magazine.entities;

/**
 * One cover slot of the "my magazines" list; a blank one fills an odd row.
 */
public class MyMagazineInfo {

    private String magId;
    private String magTitle;
    private String magVersion;
    private String magCategory;
    private String magCoverImgId;
    private String magContent;
    private int magNumPages;
    private String magContentsImgId;
    private int magNumCurrentPage;
    /**
     * Defaults to 0, unlike MagInfo's clickState, which starts at -1. A state taken from MagInfo
     * therefore has to be set explicitly.
     */
    private int magClickState;
    private String groupName;
    private String groupId;
    private boolean delOnclick;

    /**
     * Leaves every string null, every count 0 and delOnclick false.
     */
    public MyMagazineInfo() {
    }

    /**
     * Sets only the magazine data. magClickState stays 0, the group fields stay null and
     * delOnclick stays false until their setters are called.
     */
    public MyMagazineInfo(String magId, String magTitle, String magVersion,
            String magCategory, String magCoverImgId, String magContent,
            int magNumPages, String magContentsImgId, int magNumCurrentPage) {
        this.magId = magId;
        this.magTitle = magTitle;
        this.magVersion = magVersion;
        this.magCategory = magCategory;
        this.magCoverImgId = magCoverImgId;
        this.magContent = magContent;
        this.magNumPages = magNumPages;
        this.magContentsImgId = magContentsImgId;
        this.magNumCurrentPage = magNumCurrentPage;
    }

    public String getMagId() {
        return magId;
    }

    public String getMagTitle() {
        return magTitle;
    }

    public String getMagCoverImgId() {
        return magCoverImgId;
    }

    public int getMagNumPages() {
        return magNumPages;
    }

    public int getMagNumCurrentPage() {
        return magNumCurrentPage;
    }

    public int getMagClickState() {
        return magClickState;
    }

    public void setMagClickState(int magClickState) {
        this.magClickState = magClickState;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isDelOnclick() {
        return delOnclick;
    }

    public void setDelOnclick(boolean delOnclick) {
        this.delOnclick = delOnclick;
    }
}
