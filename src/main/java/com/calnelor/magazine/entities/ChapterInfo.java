/*
 * One chapter of a magazine, a mutable holder filled through setters. It is tied to its magazine
 * by magId.
 */
package com.calnelor.magazine.entities;

/**
 * One chapter of a magazine's content.
 */
public class ChapterInfo {

    private String magId;
    /**
     * Two positions are kept: chapterNo as text as received, and chapterIndex as an int usable for
     * ordering or lookups.
     */
    private String chapterNo;
    private int chapterIndex;
    /**
     * Id of the chapter's cover image, not a path or URL.
     */
    private String chapterCoverImgId;
    private String chapterName;

    public String getMagId() {
        return magId;
    }

    public void setMagId(String magId) {
        this.magId = magId;
    }

    public String getChapterNo() {
        return chapterNo;
    }

    public void setChapterNo(String chapterNo) {
        this.chapterNo = chapterNo;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterCoverImgId() {
        return chapterCoverImgId;
    }

    public void setChapterCoverImgId(String chapterCoverImgId) {
        this.chapterCoverImgId = chapterCoverImgId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
