/*
 * Carries one audio download between the "audio" table and the screens: DataSet builds it from a
 * row by matching column names to property names, and DownloadedFragment sends a list of them to
 * the player as an Intent extra, which needs Serializable.
 */
package com.telnevia.audio.database;

import java.io.Serializable;

/**
 * One audio download, keyed by its url (status 1 = finished, overallprogress = size in bytes).
 */
public class AudioDownloadInfo implements Serializable {
    /**
     * Kept fixed so that a list written into an Intent extra reads back into this same class in
     * the receiving activity.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Key of the row: AudioDataSet deletes by it, and DownloadedFragment sends it to pick the
     * track to play.
     */
    private String url;
    private String audioName;
    private String parentName;
    private String courseName;
    private String videoImageUrl;
    private String teacherName;
    private int playcount;
    /**
     * Kept as text, matching its TEXT column, because every value is read back as a string.
     */
    private String overallprogress;
    private String erreo;
    /**
     * Only records with 1 are listed as downloaded, so a bean left at the default 0 is left out.
     */
    private int status;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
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

    public String getVideoImageUrl() {
        return videoImageUrl;
    }

    public void setVideoImageUrl(String videoImageUrl) {
        this.videoImageUrl = videoImageUrl;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public int getPlaycount() {
        return playcount;
    }

    public void setPlaycount(int playcount) {
        this.playcount = playcount;
    }

    public String getOverallprogress() {
        return overallprogress;
    }

    public void setOverallprogress(String overallprogress) {
        this.overallprogress = overallprogress;
    }

    public String getErreo() {
        return erreo;
    }

    public void setErreo(String erreo) {
        this.erreo = erreo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
