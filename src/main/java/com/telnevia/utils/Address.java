package com.telnevia.utils;

/**
 * The app server's addresses. They all start from one setting, the system property
 * "telnevia.server", which points at this machine unless it is set.
 */
public class Address {
    public static final String HOST = System.getProperty("telnevia.server", "http://localhost:8086");
    /** Prefix of the relative image paths stored with courses and downloads. */
    public static final String IMAGE_NET = HOST + "/files/";
    /** A video's file, followed by its video id. */
    public static final String VIDEO_DOWNLOAD = HOST + "/files/video/";
    public static final String COURSE_COMMENT_LIST = HOST + "/course/assess/list";
    public static final String ADD_COURSE_COMMENT = HOST + "/course/assess/add";
}
