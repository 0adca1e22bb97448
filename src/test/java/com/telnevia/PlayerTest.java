/*
 * Checks CourseAudioPlayDownloadActivity in its two modes. With temp "mp3" it plays files from
 * 268audiodownload through the static audioMediaPlayer; with "96k" it plays koo96 files through
 * its VideoView. Tests build the intent with the track list and the starting url, then press the
 * previous, next and play buttons, drag the seek bar, or fire the media callbacks the shadows
 * expose. A track change replaces audioMediaPlayer, so tests read the field again after a change
 * instead of keeping the old player.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnevia.audio.CourseAudioPlayDownloadActivity;
import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.database.DataSet;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.MainActivity;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores a finished audio record and tells the media engine how long its downloaded file plays. */
    private AudioDownloadInfo audio(String url) {
        AudioDownloadInfo info = new AudioDownloadInfo();
        info.setUrl(url);
        info.setAudioName("audio " + url);
        info.setTeacherName("teacher " + url);
        info.setPlaycount(42);
        // 1572864 bytes is shown as 1.5M in the finished list.
        info.setOverallprogress("1572864");
        info.setStatus(1);
        DataSet.save("audio", "url", info, url);
        // This uses the same path rule as the downloads: slashes in the url become underscores.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/268audiodownload/" + url.replace("/", "_");
        // Tells Robolectric's media player that this file plays for 60000 ms and prepares with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return info;
    }

    /**
     * Builds the two-track mp3 case shared by the control tests.
     */
    private CourseAudioPlayDownloadActivity playMp3() {
        ArrayList<AudioDownloadInfo> list = new ArrayList<AudioDownloadInfo>();
        list.add(audio("c/a.mp3"));
        list.add(audio("c/b.mp3"));
        // Playback starts from c/a.mp3, the first of the two tracks, so there is no previous
        // track.
        Intent intent = new Intent().putExtra("temp", "mp3").putExtra("url", "c/a.mp3").putExtra("audioList", list);
        return Robolectric.buildActivity(CourseAudioPlayDownloadActivity.class, intent).setup().get();
    }

    private static String text(CourseAudioPlayDownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(CourseAudioPlayDownloadActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void finishedAudioRowOpensThePlayerWhichPlaysIt() {
        DownloadInfo video = new DownloadInfo();
        video.setVideoId(1);
        // The finished video row shows 5.0M from this text.
        video.setProgressText("5.0M/5.0M");
        video.setStatus(400);
        DataSet.updateDownloadInfo(video, "1");
        audio("c/a.mp3");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tab_downloaded).performClick();
        Helpers.until(() -> true);
        ListView list = (ListView) main.findViewById(R.id.downloaded_listview);
        assertEquals("5.0M", ((TextView) list.getChildAt(0).findViewById(R.id.downloading_progressText)).getText());
        assertEquals("1.5M", ((TextView) list.getChildAt(1).findViewById(R.id.downloading_progressText)).getText());

        // Row 0 is the video and row 1 the audio; tapping the audio row sends an intent with temp
        // mp3.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("mp3", intent.getStringExtra("temp"));
        CourseAudioPlayDownloadActivity player =
                Robolectric.buildActivity(CourseAudioPlayDownloadActivity.class, intent).setup().get();
        // Playback has started by the end of setup, with no further looper run.
        assertTrue(CourseAudioPlayDownloadActivity.audioMediaPlayer.isPlaying());
        assertEquals("audio c/a.mp3", text(player, R.id.audioPlay_title));
        assertEquals("teacher c/a.mp3", text(player, R.id.audioPlay_teacherName));
        assertEquals("42", text(player, R.id.audioPlay_playNum));
    }

    @Test
    public void mp3ControlsToggleMoveAndSeek() {
        CourseAudioPlayDownloadActivity player = playMp3();
        click(player, R.id.audioPlay_playlast);
        assertEquals("该课程下本章节没有上一曲", ShadowToast.getTextOfLatestToast());
        // Kept to check that moving to the next track ends the old player.
        MediaPlayer first = CourseAudioPlayDownloadActivity.audioMediaPlayer;
        click(player, R.id.audioPlay_playnext);
        assertEquals("audio c/b.mp3", text(player, R.id.audioPlay_title));
        // END is the state after release, so the previous player is not left open.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        click(player, R.id.audioPlay_playnext);
        assertEquals("该课程下本章节没有下一曲", ShadowToast.getTextOfLatestToast());
        click(player, R.id.audioPlay_playlast);
        // The seek title follows the current track as well as the main title.
        assertEquals("audio c/a.mp3", text(player, R.id.audioPlay_seekTitle));

        // The play button toggles, and the track is playing now, so this pauses.
        click(player, R.id.audioPlay_playBtn);
        assertFalse(CourseAudioPlayDownloadActivity.audioMediaPlayer.isPlaying());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.skbProgress);
        seekBar.setProgress(50);
        // Progress 50 lands at 30000 ms of the 60000 ms track.
        player.onStopTrackingTouch(seekBar);
        Helpers.until(() -> true);
        assertEquals(30000, CourseAudioPlayDownloadActivity.audioMediaPlayer.getCurrentPosition());
        click(player, R.id.audioPlay_playBtn);
        assertTrue(CourseAudioPlayDownloadActivity.audioMediaPlayer.isPlaying());
    }

    @Test
    public void endOfTrackPlaysTheNextAndTheLastEndsWithMessage() {
        CourseAudioPlayDownloadActivity player = playMp3();
        // Completion of the first track starts the second without a tap.
        shadowOf(CourseAudioPlayDownloadActivity.audioMediaPlayer).invokeCompletionListener();
        assertEquals("audio c/b.mp3", text(player, R.id.audioPlay_title));
        MediaPlayer second = CourseAudioPlayDownloadActivity.audioMediaPlayer;
        assertTrue(second.isPlaying());
        // Completion at the last track shows the message and stops instead of wrapping around.
        shadowOf(second).invokeCompletionListener();
        assertEquals("当前课程下本章节没有可播放音频", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isPlaying());
    }

    @Test
    public void playbackErrorAtTheLastTrackAndAMissingFileLeaveTheControlsSafe() {
        ArrayList<AudioDownloadInfo> list = new ArrayList<AudioDownloadInfo>();
        // The first track has no registered media info and no file.
        list.add(new AudioDownloadInfo());
        list.get(0).setUrl("c/gone.mp3");
        list.get(0).setAudioName("gone");
        list.add(audio("c/a.mp3"));
        Intent intent = new Intent().putExtra("temp", "mp3").putExtra("url", "c/a.mp3").putExtra("audioList", list);
        CourseAudioPlayDownloadActivity player =
                Robolectric.buildActivity(CourseAudioPlayDownloadActivity.class, intent).setup().get();
        // Playback starts at c/a.mp3, the last entry, and an error there shows the same message as
        // reaching the end.
        shadowOf(CourseAudioPlayDownloadActivity.audioMediaPlayer).invokeErrorListener(1, 0);
        assertEquals("当前课程下本章节没有可播放音频", ShadowToast.getTextOfLatestToast());
        // Moving back to the track without a file still updates the title.
        click(player, R.id.audioPlay_playlast);
        assertEquals("gone", text(player, R.id.audioPlay_title));
        // The test passes as long as play and seeking after this return without throwing.
        click(player, R.id.audioPlay_playBtn);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.skbProgress);
        seekBar.setProgress(50);
        player.onStopTrackingTouch(seekBar);
    }

    @Test
    public void koo96ModePlaysThroughMediaServerAndMissingFileClosesTheDialog() throws Exception {
        ArrayList<OwnDownloadInfo> list = new ArrayList<OwnDownloadInfo>();
        for (String name : new String[]{"k1.mp3", "k2.mp3"}) {
            OwnDownloadInfo info = new OwnDownloadInfo();
            // Only the file name of the url is used to find the local copy under koo96, as the
            // asserted path shows.
            info.setUrl("http://localhost/files/" + name);
            info.setName("name " + name);
            list.add(info);
        }
        // Only k1.mp3 gets a local file; k2.mp3 has none.
        File file = new File(Environment.getExternalStorageDirectory(), "koo96/k1.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        Intent intent = new Intent().putExtra("temp", "96k").putExtra("url", list.get(0).getUrl())
                .putExtra("ownDownloadInfo", list);
        CourseAudioPlayDownloadActivity player =
                Robolectric.buildActivity(CourseAudioPlayDownloadActivity.class, intent).setup().get();
        Helpers.until(() -> true);
        VideoView videoView = (VideoView) player.findViewById(R.id.audioPlay_videoView);
        assertEquals(Uri.fromFile(file).toString(), shadowOf(videoView).getVideoPath());
        assertEquals("name k1.mp3", text(player, R.id.audioPlay_title));
        // The prepared callback is fired by hand, which starts the video view.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        click(player, R.id.audioPlay_playBtn);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());

        click(player, R.id.audioPlay_playnext);
        // Moving to k2.mp3 shows a dialog, which closes once the looper runs and no file is found,
        // leaving k1.mp3 loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Helpers.until(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Uri.fromFile(file).toString(), shadowOf(videoView).getVideoPath());
    }
}
