/*
 * Immutable pair of a log file path and an integer upload state. Both are set once in the
 * constructor and only read afterwards.
 */
package com.calnelor.magazine.entities;

/**
 * A log file waiting for upload and its upload state.
 */
public class LogEntity {

    private String filePath;
    private int uploadState;

    public LogEntity(String filePath, int uploadState) {
        this.filePath = filePath;
        this.uploadState = uploadState;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getUploadState() {
        return uploadState;
    }
}
