package com.telnevia.audio.database;

import com.telnevia.database.DataSet;

import java.util.List;

/**
 * The audio download records, keyed by url, in DataSet's database.
 */
public class AudioDataSet {

    public static List<AudioDownloadInfo> getDownloadInfos() {
        return DataSet.query("audio", AudioDownloadInfo.class);
    }

    public static void removeDownloadInfo(String url) {
        DataSet.delete("audio", "url", url);
    }
}
