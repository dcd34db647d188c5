/*
 * Mutable record of one magazine issue: id, title and version text, category, cover and contents
 * image ids, content, two page counts, a download click state, a creation time, a hide flag and
 * the owning customerId. Every setter stores its value as given, with no range or null checks. In
 * particular, clickState accepts any int, not only the four states listed in the class comment.
 */
package com.calnelor.magazine.entities;

/**
 * One magazine. clickState: -1 not downloaded, 0 downloading, 1 complete, 2 waiting.
 */
public class MagInfo {

    private String id;
    private String title;
    private String magVersion;
    private String category;
    private String cover;
    private String coverImId;
    private String content;
    /**
     * numPage and pagesCount are separate fields with their own setters, so setting one never
     * changes the other.
     */
    private int numPage;
    private String contentImId;
    /**
     * Starts at -1, so a freshly built entry reads as not downloaded until setClickState is
     * called. MyMagazineInfo's click state instead starts at 0.
     */
    private int clickState = -1;
    private int pagesCount;
    private long createTime;
    private int hide;
    private String customerId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMagVersion() {
        return magVersion;
    }

    public void setMagVersion(String magVersion) {
        this.magVersion = magVersion;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCoverImId() {
        return coverImId;
    }

    public void setCoverImId(String coverImId) {
        this.coverImId = coverImId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getNumPage() {
        return numPage;
    }

    public void setNumPage(int numPage) {
        this.numPage = numPage;
    }

    public String getContentImId() {
        return contentImId;
    }

    public void setContentImId(String contentImId) {
        this.contentImId = contentImId;
    }

    public int getClickState() {
        return clickState;
    }

    public void setClickState(int clickState) {
        this.clickState = clickState;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
