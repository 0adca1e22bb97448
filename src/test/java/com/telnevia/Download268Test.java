/*
 * Checks the downloading and finished lists that follow the Downloader library, using files served
 * by the local app server. own() makes a 1.5M server file and its OwnDataSet record,
 * Downloader.start runs it, and each test watches the library's status per url together with the
 * rows of MainActivity's tabs. Downloader's records are reached through static calls, so
 * forgetDownloads deletes every one after each test. When both lists are needed, keepUnseen must
 * run before openTab, because it is what creates the activity. Files are saved under koo96 in
 * external storage.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.koo96.sdk.Downloader;
import com.telnevia.audio.CourseAudioPlayDownloadActivity;
import com.telnevia.download268.OfflinePlay268Activity;
import com.telnevia.download268.database.OwnDataSet;
import com.telnevia.download268.fragment.Downloaded268Fragment;
import com.telnevia.download268.fragment.Downloading268Fragment;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.MainActivity;
import com.telnevia.edu.R;
import com.telnevia.utils.Address;

import appserver.AppServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Download268Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        AppServer.start(URI.create(Address.HOST).getPort());
    }

    @After
    public void forgetDownloads() {
        for (Downloader.DownloadInfo info : Downloader.getAllDownloadInfo()) {
            Downloader.delete(info.getUrl(), (deleted, isSuccess) -> { });
        }
    }

    /** Stores a record of a file that the server holds, and returns its url. */
    private String own(int id, String name, String type, int parentId) throws Exception {
        File file = new File(AppServer.FILES, "268/" + name);
        file.getParentFile().mkdirs();
        // 3 << 19 is 1572864 bytes, which ParamsUtil shows as 1.5M, the size the tests assert.
        new RandomAccessFile(file, "rw").setLength(3 << 19);
        OwnDownloadInfo info = new OwnDownloadInfo();
        info.setVideoId(id);
        info.setUrl(Address.HOST + "/files/268/" + name);
        info.setName(name);
        // The parent name and the file name together make the row title, part-song.mp3 in the
        // first test.
        info.setParentName("part");
        info.setFileType(type);
        info.setParentId(parentId);
        OwnDataSet.updateDownloadInfo(info, id + "");
        return info.getUrl();
    }

    /** Attaches the other list, unseen by the user, as a pager keeps its neighbour. */
    private void keepUnseen(Fragment other) {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The hint is cleared before attaching, so the fragment acts as a pager's off-screen page
        // rather than the shown one.
        other.setUserVisibleHint(false);
        activity.getSupportFragmentManager().beginTransaction().add(other, null).commit();
        // Runs the commit now, so the fragment is attached before openTab clicks a tab.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private ListView openTab(int tab, int list) {
        if (activity == null) {
            activity = Robolectric.setupActivity(MainActivity.class);
        }
        activity.findViewById(tab).performClick();
        // One looper pass lets the tab's fragment build its list before it is looked up.
        Helpers.until(() -> true);
        return (ListView) activity.findViewById(list);
    }

    private static int status(String url) {
        for (Downloader.DownloadInfo info : Downloader.getAllDownloadInfo()) {
            if (info.getUrl().equals(url)) {
                return info.getStatus();
            }
        }
        return -1;
    }

    private static String progress(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.downloading_progress)).getText().toString();
    }

    @Test
    public void finishedDownloadMovesToTheFinishedList() throws Exception {
        String url = own(21, "song.mp3", "96K", 5);
        ListView downloading = openTab(R.id.tab_downloading268, R.id.downloading_listview);
        Downloader.start(url);
        // The stored record follows the library too, reaching status 1 with its size text filled
        // in.
        assertTrue(Helpers.until(() -> OwnDataSet.getDownloadInfos().get(0).getStatus() == 1));
        assertEquals("1.5M", OwnDataSet.getDownloadInfos().get(0).getOverallprogress());
        assertEquals(3 << 19, new File(Environment.getExternalStorageDirectory(), "koo96/song.mp3").length());
        // The record leaves the downloading list, which then shows its empty layout.
        assertEquals(0, downloading.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_layout).getVisibility());

        ListView downloaded = openTab(R.id.tab_downloaded268, R.id.downloaded_listview);
        assertEquals(1, downloaded.getCount());
        assertEquals("part-song.mp3", ((TextView) downloaded.getChildAt(0).findViewById(R.id.video_name)).getText());
        assertEquals("1.5M", ((TextView) downloaded.getChildAt(0).findViewById(R.id.downloading_progressText)).getText());
    }

    @Test
    public void tapPausesAndStartsLostNetworkPausesAllAndLongPressDeletes() throws Exception {
        String held = own(22, "held.bin", "mp4", 5);
        String queued = own(23, "queued.bin", "mp4", 5);
        File heldFile = new File(Environment.getExternalStorageDirectory(), "koo96/held.bin");
        heldFile.getParentFile().mkdirs();
        // held.bin at the download target becomes a named pipe, so writing to it cannot proceed
        // while no reader has it open. Held stays at status 4 and queued waits behind it.
        new ProcessBuilder("mkfifo", heldFile.getPath()).start().waitFor();
        keepUnseen(new Downloaded268Fragment());
        ListView list = openTab(R.id.tab_downloading268, R.id.downloading_listview);
        Downloader.start(held);
        Downloader.start(queued);
        assertTrue(Helpers.until(() -> status(held) == 4 && list.getCount() == 2));
        assertEquals("等待下载", progress(list, 1));
        assertEquals("part-held.bin", ((TextView) list.getChildAt(0).findViewById(R.id.video_name)).getText());
        // Nothing has been written yet, so row 0 shows 0.0M of 1.5M.
        assertEquals("0.0M/1.5M", ((TextView) list.getChildAt(0).findViewById(R.id.downloading_progressText)).getText());

        // A tap on the waiting row pauses it; the label changes at once, and the library's status
        // follows later.
        shadowOf(list).performItemClick(1);
        assertEquals("已暂停", progress(list, 1));
        assertTrue(Helpers.until(() -> status(queued) == 6));
        shadowOf(list).performItemClick(1);
        assertTrue(Helpers.until(() -> status(queued) == 1));

        // Clearing the active network and broadcasting the change makes the app pause both
        // downloads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Helpers.until(() -> status(held) == 6 && status(queued) == 6));
        // Opening and closing a reader releases the writer still blocked on the pipe.
        new FileInputStream(heldFile).close();

        // The first context item deletes the row, its file and its record, leaving queued in
        // place.
        Helpers.longPressFirstItem(list, 0);
        assertTrue(Helpers.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(heldFile.exists());
        assertEquals(1, OwnDataSet.getDownloadInfos().size());
        assertEquals(1, list.getCount());
    }

    @Test
    public void finishedRowsOpenTheirPlayersAndLongPressDeletes() throws Exception {
        // Three 96K audio files and one mp4; a1 and a2 share parentId 7, while b.mp3 has 8.
        String[] urls = {own(24, "a1.mp3", "96K", 7), own(25, "a2.mp3", "96K", 7), own(26, "b.mp3", "96K", 8),
                own(27, "film.mp4", "mp4", 7)};
        for (String url : urls) {
            Downloader.start(url);
        }
        // film.mp4 is the last url started, and the list is opened only once it reaches status 5.
        assertTrue(Helpers.until(() -> status(urls[3]) == 5));
        keepUnseen(new Downloading268Fragment());
        ListView list = openTab(R.id.tab_downloaded268, R.id.downloaded_listview);

        // Row 0 is an audio row and opens the audio player with two records; of the three 96K
        // files, only a1 and a2 share a parentId.
        shadowOf(list).performItemClick(0);
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseAudioPlayDownloadActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(2, ((List<?>) audio.getSerializableExtra("ownDownloadInfo")).size());

        // Row 3, the mp4, opens the offline video player with the file name as an extra.
        shadowOf(list).performItemClick(3);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("film.mp4", video.getStringExtra("name"));
        OfflinePlay268Activity player = Robolectric.buildActivity(OfflinePlay268Activity.class, video).setup().get();
        Helpers.until(() -> true);
        assertEquals("film.mp4", ((TextView) player.findViewById(R.id.offline_title)).getText());
        File film = new File(Environment.getExternalStorageDirectory(), "koo96/film.mp4");
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.offline_videoView)).getVideoPath().endsWith(film.getPath()));

        // Deleting row 3 removes only the film's row, file and record.
        Helpers.longPressFirstItem(list, 3);
        assertTrue(Helpers.until(() -> list.getCount() == 3));
        assertFalse(film.exists());
        assertEquals(3, OwnDataSet.getDownloadInfos().size());
    }
}
