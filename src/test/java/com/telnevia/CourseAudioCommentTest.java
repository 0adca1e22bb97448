/*
 * Drives the audio comment screen against the local app server. Each test seeds comments on the
 * server, opens the screen for a course and chapter as a given user, and checks the list size, the
 * top row and the toasts. The list loads ten comments per page, newest first. Pulling up appends
 * the next page, while pulling down or posting reloads the first page. Posting needs some text and
 * a non-zero stored user id, and a refusal from the server is shown as a toast with its text.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telnevia.audio.CourseAudioComment;
import com.telnevia.edu.LoginActivity;
import com.telnevia.edu.R;
import com.telnevia.entity.EntityPublic;
import com.telnevia.utils.Address;

import appserver.AppServer;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseAudioCommentTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // The server listens on the port in Address.HOST, 8086 unless the telnevia.server property
        // says otherwise, so the screen's requests reach it.
        server = AppServer.start(URI.create(Address.HOST).getPort());
    }

    private CourseAudioComment open(int courseId, int nodeId, int userId) {
        // The user id is written before the activity starts. The send test later changes it and
        // the next send uses the new value, so the screen reads it again when posting.
        RuntimeEnvironment.getApplication().getSharedPreferences("userId", 0).edit().putInt("userId", userId).commit();
        Intent intent = new Intent().putExtra("audioId", courseId).putExtra("nodeId", nodeId);
        return Robolectric.buildActivity(CourseAudioComment.class, intent).setup().get();
    }

    private static ListView list(CourseAudioComment activity) {
        return (ListView) activity.findViewById(R.id.audioComment_listView);
    }

    private static String firstComment(CourseAudioComment activity) {
        // Rows hold EntityPublic items, so item 0 gives the comment shown on top.
        return ((EntityPublic) list(activity).getAdapter().getItem(0)).getContent();
    }

    private static void send(CourseAudioComment activity, String text) {
        ((EditText) activity.findViewById(R.id.audioComment_input)).setText(text);
        activity.findViewById(R.id.audioComment_send).performClick();
    }

    @Test
    public void postAfterPullUpShowsNewCommentFirstWithFirstPage() {
        for (int i = 1; i <= 12; i++) {
            server.addComment("101", 5, 1, "comment " + i);
        }
        // Twelve comments give a full first page of ten, newest first, with two left for the next
        // page.
        CourseAudioComment activity = open(101, 3, 7);
        assertTrue(Helpers.until(() -> list(activity).getAdapter() != null));
        assertEquals(10, list(activity).getAdapter().getCount());
        assertEquals("comment 12", firstComment(activity));
        activity.onPullUpToRefresh((PullToRefreshScrollView) activity.findViewById(R.id.audioComment_refreshScrollView));
        assertTrue(Helpers.until(() -> list(activity).getAdapter().getCount() == 12));

        send(activity, "good course");
        // Posting reloads the first page, so the count drops from 12 back to 10 with the new
        // comment on top.
        assertTrue(Helpers.until(() -> list(activity).getAdapter().getCount() == 10));
        assertEquals("good course", firstComment(activity));
        assertEquals("评论发表成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullUpAddsNextPageAndPullDownShowsFirstAgain() {
        for (int i = 1; i <= 13; i++) {
            server.addComment("102", 5, 1, "comment " + i);
        }
        CourseAudioComment activity = open(102, 3, 7);
        PullToRefreshScrollView refresh = (PullToRefreshScrollView) activity.findViewById(R.id.audioComment_refreshScrollView);
        assertTrue(Helpers.until(() -> list(activity).getAdapter() != null));
        activity.onPullUpToRefresh(refresh);
        assertTrue(Helpers.until(() -> list(activity).getAdapter().getCount() == 13));
        activity.onPullDownToRefresh(refresh);
        assertTrue(Helpers.until(() -> list(activity).getAdapter().getCount() == 10));
        assertEquals("comment 13", firstComment(activity));
    }

    @Test
    public void sendAsksForTextThenForLoginAndPostsOnceLoggedIn() {
        CourseAudioComment activity = open(103, 3, 0);
        // Empty text is turned away before the login check. With user id 0, the next send opens
        // the login screen instead of posting.
        send(activity, "");
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        send(activity, "hello");
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RuntimeEnvironment.getApplication().getSharedPreferences("userId", 0).edit().putInt("userId", 7).commit();
        send(activity, "hello");
        assertTrue(Helpers.until(() -> "评论发表成功！".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void serverRefusalShowsItsMessage() {
        // Chapter id 0 makes the server refuse the post, and its message, which names
        // courseAssess.kpointId, is shown as the toast.
        CourseAudioComment activity = open(104, 0, 7);
        send(activity, "no chapter");
        assertTrue(Helpers.until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("评论信息不完整：缺少courseAssess.kpointId", ShadowToast.getTextOfLatestToast());
    }
}
