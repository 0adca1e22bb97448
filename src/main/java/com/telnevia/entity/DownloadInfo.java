/*
 * Carries one video download between the "video" table and DownloadService. DataSet builds it from
 * a row by matching column names, and the service updates its status, progress and progressText as
 * the fetch moves on, saving it under its videoId.
 */
package com.telnevia.entity;

/**
 * One video download: its video, where it is saved and how far it has come (status 100 waiting, 200 downloading, 300 paused, 400 done).
 */
public class DownloadInfo {
    /**
     * Row key and the id appended to the download address; the service and its broadcasts use it
     * as text, so 42 becomes "42".
     */
    private int videoId;
    private String videoName;
    private String parentName;
    private String courseName;
    private String courseImageUrl;
    /**
     * File the service writes into; on resume its current length becomes the start of the
     * requested range, so a partly written file continues rather than restarts.
     */
    private String filePath;
    /**
     * Percent from 0 to 100, computed as bytes done times 100 over the total: 1.5 MB of 5.0 MB
     * saves 30.
     */
    private int progress;
    /**
     * Both sizes in megabytes, written as "1.5M/5.0M".
     */
    private String progressText;
    /**
     * The service's lookup skips records at 400, so a finished video is not fetched again.
     */
    private int status;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseImageUrl() {
        return courseImageUrl;
    }

    public void setCourseImageUrl(String courseImageUrl) {
        this.courseImageUrl = courseImageUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
