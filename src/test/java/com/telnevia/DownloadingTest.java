/*
 * Checks the list of unfinished video and audio downloads in MainActivity together with
 * DownloadService. Each test stores records with video() and audio(), opens the screen, and taps,
 * swipes or long-presses rows. The screen starts the service with intents that Robolectric only
 * records, so deliverStarts must follow each tap that starts a download before the service acts.
 * Video files come from the local server under /files/video/ and are written to the app's files
 * directory as id.mp4.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.audio.database.AudioDataSet;
import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.database.DataSet;
import com.telnevia.edu.MainActivity;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;
import com.telnevia.service.DownloadService;
import com.telnevia.utils.Address;

import appserver.AppServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadService service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppServer.start(URI.create(Address.HOST).getPort());
        // One service instance is built and registered as the binding result, so the screen's bind
        // and deliverStarts reach the same object.
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    /** Stores a video record; with a size, the server also gets its file. */
    private DownloadInfo video(int id, int status, int size) throws Exception {
        // With size 0 the server has no file for that id, which the error test relies on.
        if (size > 0) {
            File file = new File(AppServer.FILES, "video/" + id);
            file.getParentFile().mkdirs();
            file.delete();
            new RandomAccessFile(file, "rw").setLength(size);
        }
        DownloadInfo info = new DownloadInfo();
        info.setVideoId(id);
        info.setVideoName("video " + id);
        info.setFilePath(new File(app.getFilesDir(), id + ".mp4").getPath());
        info.setProgressText(id + "%");
        info.setStatus(status);
        DataSet.updateDownloadInfo(info, id + "");
        return info;
    }

    private File audio(String url, int status) throws Exception {
        AudioDownloadInfo info = new AudioDownloadInfo();
        info.setUrl(url);
        info.setAudioName("audio " + url);
        info.setStatus(status);
        DataSet.save("audio", "url", info, url);
        // Slashes in the url become underscores: course/a.mp3 is saved as
        // 268audiodownload/course_a.mp3 under Pictures.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "268audiodownload/" + url.replace("/", "_"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private ListView open() {
        activity = Robolectric.setupActivity(MainActivity.class);
        Helpers.until(() -> true);
        return (ListView) activity.findViewById(R.id.downloading_listview);
    }

    /** Hands the service the intents that the screen started it with, as Android would. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each recorded intent is handed over in the order the screen sent it.
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static int status(int id) {
        for (DownloadInfo info : DataSet.getDownloadInfos()) {
            if (info.getVideoId() == id) {
                return info.getStatus();
            }
        }
        return -1;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void tappedVideoDownloadsThenTheNextStarts() throws Exception {
        // The server files are 300000 and 200000 bytes, and only row 0 is tapped.
        DownloadInfo first = video(1, 100, 300000);
        video(2, 100, 200000);
        ListView list = open();
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(Helpers.until(() -> {
            // Delivering on every pass hands over any start sent while waiting; the second video
            // begins without a tap.
            deliverStarts();
            return status(1) == 400 && status(2) == 400;
        }));
        assertEquals(300000, new File(first.getFilePath()).length());
        // With both records at status 400 the list is empty and shows its empty layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_layout).getVisibility());
    }

    @Test
    public void tapPausesAndTheNextTapResumes() throws Exception {
        // 64 << 20 is 67108864 bytes, enough to keep the download running when the second tap
        // arrives.
        DownloadInfo info = video(3, 100, 64 << 20);
        ListView list = open();
        shadowOf(list).performItemClick(0);
        deliverStarts();
        shadowOf(list).performItemClick(0);
        assertEquals("暂停中", text(list, 0, R.id.downloading_progress));
        assertEquals(300, status(3));

        shadowOf(list).performItemClick(0);
        assertTrue(Helpers.until(() -> status(3) == 400));
        assertEquals(64 << 20, new File(info.getFilePath()).length());
    }

    @Test
    public void pollShowsAndSavesProgressWhileDownloadingAlsoAfterARowAboveIsDeleted() throws Exception {
        // Video 9 is stored first and holds row 0 without a server file; video 8 is row 1.
        video(9, 300, 0);
        DownloadInfo info = video(8, 100, 4 << 20);
        // Video 8's target becomes a named pipe, so the service can write only as fast as the test
        // reads.
        new ProcessBuilder("mkfifo", info.getFilePath()).start().waitFor();
        ListView list = open();
        shadowOf(list).performItemClick(1);
        deliverStarts();
        try (DataInputStream received = new DataInputStream(new FileInputStream(info.getFilePath()))) {
            // Reading 1 MiB of the 4 MiB lets the stored progress rise above 0 while the status is
            // 200.
            received.readFully(new byte[1 << 20]);
            assertTrue(Helpers.until(() -> DataSet.getDownloadInfos().get(1).getProgress() > 0));
            assertEquals(200, status(8));
            assertEquals(DataSet.getDownloadInfos().get(1).getProgressText(), text(list, 1, R.id.downloading_progressText));
            // Deleting row 0 moves video 8 up; the next read checks that progress now lands on
            // record 0 and on list row 0.
            Helpers.longPressFirstItem(list, 0);
            int before = DataSet.getDownloadInfos().get(0).getProgress();
            received.readFully(new byte[1 << 20]);
            assertTrue(Helpers.until(() -> DataSet.getDownloadInfos().get(0).getProgress() > before));
            assertEquals(DataSet.getDownloadInfos().get(0).getProgressText(), text(list, 0, R.id.downloading_progressText));
        }
    }

    @Test
    public void listsUnfinishedAndDeletesBySwipeAndByLongPress() throws Exception {
        File video1 = new File(video(4, 300, 0).getFilePath());
        video1.createNewFile();
        video(5, 400, 0);
        video(6, 100, 0);
        File audioA = audio("course/a.mp3", 0);
        audio("course/done.mp3", 1);
        File audioB = audio("course/b.mp3", 0);
        ListView list = open();
        // Four rows: videos 4 and 6, then audios a and b. Video 5 at status 400 and done.mp3 at
        // status 1 are left out.
        assertEquals(4, list.getCount());
        assertEquals("null-video 6", text(list, 1, R.id.video_name));
        assertEquals("null-audio course/a.mp3", text(list, 2, R.id.video_name));

        Helpers.swipeFirstItem(list, 0);
        assertFalse(video1.exists());
        // After the first delete the rows are video 6, a and b, so row 1 is audio a.
        Helpers.swipeFirstItem(list, 1);
        assertFalse(audioA.exists());
        // The rows are now video 6 and b: row 1 is audio b, and then row 0 is video 6.
        Helpers.longPressFirstItem(list, 1);
        assertFalse(audioB.exists());
        Helpers.longPressFirstItem(list, 0);
        // Only the records kept out of the list remain: video 5 and done.mp3.
        assertEquals(1, DataSet.getDownloadInfos().size());
        assertEquals(1, AudioDataSet.getDownloadInfos().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_layout).getVisibility());
    }

    @Test
    public void audioRowScrolledIntoAReusedRowShowsNoVideoProgress() throws Exception {
        for (int id = 20; id < 30; id++) {
            video(id, 300, 0);
        }
        audio("course/last.mp3", 0);
        ListView list = open();
        for (int i = 0; i < 10; i++) {
            // Ten scrolls of 200 pixels bring the audio row in on a recycled view that last showed
            // a video's progress text.
            list.scrollListBy(200);
        }
        assertEquals("", text(list, list.getChildCount() - 1, R.id.downloading_progressText));
    }

    @Test
    public void serverErrorShowsTheMessage() throws Exception {
        video(7, 100, 0);
        ListView list = open();
        shadowOf(list).performItemClick(0);
        assertTrue(Helpers.until(() -> {
            deliverStarts();
            return ShadowToast.getTextOfLatestToast() != null;
        }));
        assertEquals("下载失败，请检查帐户信息", ShadowToast.getTextOfLatestToast());
        // The failed request leaves the record at status 300.
        assertEquals(300, status(7));
    }
}
