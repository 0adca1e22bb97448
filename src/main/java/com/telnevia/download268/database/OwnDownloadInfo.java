/*
 * Carries one koo96 download between the "own" table and the screens. DataSet builds it from a row
 * by matching column names to property names. OwnDataSet saves it under its videoId, updating the
 * row with that id or inserting a new one when none matches. Every property is written as text and
 * read back from text.
 */
package com.telnevia.download268.database;

import java.io.Serializable;

/**
 * The app's own record of a koo96 download, joined to the SDK's entry by url (status 0 = downloading, 1 = finished).
 */
public class OwnDownloadInfo implements Serializable {
    /**
     * Kept fixed so a serialized instance reads back into this same class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Key of the row; save and delete match it as a string, so 42 is looked up as "42".
     */
    private int videoId;
    private String url;
    private String name;
    private String parentName;
    private String courseName;
    private String videoImageUrl;
    private String teacherName;
    private int playcount;
    private String fileType;
    private int parentId;
    /**
     * Kept as text, matching its TEXT column.
     */
    private String overallprogress;
    /**
     * A new bean starts at 0, so it counts as downloading until it is set to 1.
     */
    private int status;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getOverallprogress() {
        return overallprogress;
    }

    public void setOverallprogress(String overallprogress) {
        this.overallprogress = overallprogress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
