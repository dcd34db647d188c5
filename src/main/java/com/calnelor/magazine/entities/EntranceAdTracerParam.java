/*
 * Immutable triple of ad id, url and point id for the tracer. The constructor is the only way to
 * set the values, and it checks none of them for null.
 */
package com.calnelor.magazine.entities;

/**
 * What EntranceAdYokaTracer reports about an entrance ad.
 */
public class EntranceAdTracerParam {

    private String advID;
    private String url;
    private String pointID;

    public EntranceAdTracerParam(String advID, String url, String pointID) {
        this.advID = advID;
        this.url = url;
        this.pointID = pointID;
    }

    public String getAdvID() {
        return advID;
    }

    public String getUrl() {
        return url;
    }

    public String getPointID() {
        return pointID;
    }
}
