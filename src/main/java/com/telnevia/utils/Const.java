package com.telnevia.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Video ids waiting for DownloadService, which takes them one at a time in this order.
 */
public class Const {
    public static final Set<String> waitingTitles = new LinkedHashSet<String>();

    /** Drops a video that was deleted or has finished, so the service does not start it. */
    public static void remove(String title) {
        waitingTitles.remove(title);
    }
}
