/*
 * Plays a downloaded koo96 video. It rebuilds the local path from the url extra and hands it to
 * the SDK's MediaServer, then starts the VideoView on the uri that MediaServer reports, or shows a
 * message when preparing fails.
 */
package com.telnevia.download268;

import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.VideoView;

import com.koo96.sdk.MediaServer;
import com.telnevia.application.BaseActivity;
import com.telnevia.edu.R;
import com.telnevia.utils.ConstantUtils;

/**
 * Plays a finished koo96 download: the file of the "url" extra under <external storage>/koo96,
 * titled with the "name" extra.
 */
public class OfflinePlay268Activity extends BaseActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because that call runs initView, which looks up
        // views in this layout.
        setContentView(R.layout.activity_offline_play);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        ((TextView) findViewById(R.id.offline_title)).setText(getIntent().getStringExtra("name"));
        videoView = (VideoView) findViewById(R.id.offline_videoView);
        // Only the last path segment of the url is kept: a url ending in /lesson1.mp4 is read from
        // <external storage>/koo96/lesson1.mp4.
        String[] segments = getIntent().getStringExtra("url").split("/");
        String path = Environment.getExternalStorageDirectory() + "/koo96/" + segments[segments.length - 1];
        MediaServer.prepare(path, 3, new MediaServer.OnPrepareEventListener() {
            @Override
            public void onSuccess(String uri) {
                videoView.setVideoPath(uri);
                videoView.start();
            }

            @Override
            public void onFailure() {
                ConstantUtils.showMsg(OfflinePlay268Activity.this, "文件不存在，无法播放");
            }
        });
    }

    @Override
    public void addOnClick() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoView is assigned in initView during onCreate, so it is already set when the screen
        // is destroyed.
        videoView.stopPlayback();
    }
}
