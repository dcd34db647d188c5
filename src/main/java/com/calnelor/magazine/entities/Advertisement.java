/*
 * A plain holder filled field by field from the ADVERTISEMENT reply. Only advertiseID is numeric;
 * position, size, times and flags are kept as the text received. Whoever reads them must parse
 * them and must handle null or unparsable text.
 */
package com.calnelor.magazine.entities;

/**
 * One pop-up ad entry of the ADVERTISEMENT reply (numbers are kept as text).
 */
public class Advertisement {

    private int advertiseID;
    /**
     * Position and size stay strings; a converter such as NumberUtils.toInt turns null or bad text
     * into 0 rather than throwing.
     */
    private String positionX;
    private String positionY;
    private String width;
    private String height;
    /**
     * Both times are raw text, parsed by the caller.
     */
    private String continueTime;
    private String delayTime;
    private String isControl;
    /**
     * Address of the ad content.
     */
    private String url;
    private String operatorID;

    public int getAdvertiseID() {
        return advertiseID;
    }

    public void setAdvertiseID(int advertiseID) {
        this.advertiseID = advertiseID;
    }

    public String getPositionX() {
        return positionX;
    }

    public void setPositionX(String positionX) {
        this.positionX = positionX;
    }

    public String getPositionY() {
        return positionY;
    }

    public void setPositionY(String positionY) {
        this.positionY = positionY;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getContinueTime() {
        return continueTime;
    }

    public void setContinueTime(String continueTime) {
        this.continueTime = continueTime;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public void setIsControl(String isControl) {
        this.isControl = isControl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOperatorID(String operatorID) {
        this.operatorID = operatorID;
    }
}
