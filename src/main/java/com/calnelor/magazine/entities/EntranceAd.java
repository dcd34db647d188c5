/*
 * Serializable holder for one start-up ad record. Every field is text, including btime and etime,
 * and adurl holds a nested Adurl object. Values are stored as given, with no parsing or checks.
 */
package com.calnelor.magazine.entities;

import java.io.Serializable;

/**
 * The ad shown when the app starts, between btime and etime.
 */
public class EntranceAd implements Serializable {

    /**
     * Fixed at 1 so that serialized instances stay readable after field changes that Java
     * serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String phourl;
    private Adurl adurl;
    private String ptype;
    /**
     * Kept as text like btime, so nothing here parses or compares it.
     */
    private String etime;
    private String btime;
    private String linkurl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhourl() {
        return phourl;
    }

    public void setPhourl(String phourl) {
        this.phourl = phourl;
    }

    public Adurl getAdurl() {
        return adurl;
    }

    public void setAdurl(Adurl adurl) {
        this.adurl = adurl;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public String getEtime() {
        return etime;
    }

    public void setEtime(String etime) {
        this.etime = etime;
    }

    public String getBtime() {
        return btime;
    }

    public void setBtime(String btime) {
        this.btime = btime;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }
}
