package com.telnevia.download268.database;

import com.telnevia.database.DataSet;

import java.util.List;

/**
 * The app's records of koo96 downloads, keyed by video id, in DataSet's database.
 */
public class OwnDataSet {

    public static List<OwnDownloadInfo> getDownloadInfos() {
        return DataSet.query("own", OwnDownloadInfo.class);
    }

    public static void removeDownloadInfo(String videoId) {
        DataSet.delete("own", "videoId", videoId);
    }

    /** Saves the record under its video id, adding it when it is not stored yet. */
    public static void updateDownloadInfo(OwnDownloadInfo info, String videoId) {
        DataSet.save("own", "videoId", info, videoId);
    }
}
