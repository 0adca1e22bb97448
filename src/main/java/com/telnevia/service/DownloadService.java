package com.telnevia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.telnevia.database.DataSet;
import com.telnevia.entity.DownloadInfo;
import com.telnevia.utils.Address;
import com.telnevia.utils.Const;
import com.telnevia.utils.ParamsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the video records of DataSet, one at a time, from the app server into each record's
 * filePath. The "title" extra names the video id; a title asked for while another downloads waits
 * in Const. Every change is broadcast as "demo.service.downloading" with the title and status
 * (200 downloading, 300 paused, 400 done), or with an ErrorCode value as errorCode on failure.
 */
public class DownloadService extends Service {
    private final DownloadBinder binder = new DownloadBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Runs the fetches one after another, so a resumed fetch starts after the paused one has let go of the file. */
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    /** The record being downloaded or paused; null when the service is idle. */
    private DownloadInfo current;
    /** Changes on each resume and clears on pause or cancel; a fetch stops when it is no longer its own. */
    private volatile Object run;
    private volatile long downloaded, total;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent == null ? null : intent.getStringExtra("title");
        DownloadInfo info = find(title);
        if (info != null && !title.equals(binder.getTitle())) {
            if (current == null) {
                start(info);
            } else if (Const.waitingTitles.add(title)) {
                info.setStatus(100);
                DataSet.updateDownloadInfo(info, title);
            }
        }
        return START_NOT_STICKY;
    }

    private DownloadInfo find(String title) {
        for (DownloadInfo info : DataSet.getDownloadInfos()) {
            if ((info.getVideoId() + "").equals(title) && info.getStatus() != 400) {
                return info;
            }
        }
        return null;
    }

    private void start(DownloadInfo info) {
        current = info;
        downloaded = 0;
        total = 0;
        resume();
    }

    private void resume() {
        final DownloadInfo info = current;
        final Object token = new Object();
        run = token;
        info.setStatus(200);
        DataSet.updateDownloadInfo(info, info.getVideoId() + "");
        broadcast(info, 200, -1);
        fetcher.execute(new Runnable() {
            public void run() {
                fetch(info, token);
            }
        });
    }

    /** Runs on the fetcher thread until the file is complete, the download is paused or cancelled, or it fails. */
    private void fetch(final DownloadInfo info, final Object token) {
        try {
            File file = new File(info.getFilePath());
            file.getParentFile().mkdirs();
            long have = file.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(Address.VIDEO_DOWNLOAD + info.getVideoId()).openConnection();
            connection.setRequestProperty("Range", "bytes=" + have + "-");
            int code = connection.getResponseCode();
            if (code >= 400) {
                fail(info, token, code < 500 ? ErrorCode.INVALID_REQUEST : ErrorCode.PROCESS_FAIL);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            downloaded = append ? have : 0;
            total = downloaded + connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            byte[] buffer = new byte[8192];
            int read;
            while (run == token && (read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                downloaded += read;
            }
            out.close();
            in.close();
            if (downloaded == total) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        finish(info);
                    }
                });
            }
        } catch (IOException e) {
            fail(info, token, ErrorCode.NETWORK_ERROR);
        }
    }

    private void finish(DownloadInfo info) {
        if (current != info) {
            return;
        }
        save(400);
        current = null;
        broadcast(info, 400, -1);
        Iterator<String> waiting = Const.waitingTitles.iterator();
        while (current == null && waiting.hasNext()) {
            DownloadInfo next = find(waiting.next());
            waiting.remove();
            if (next != null) {
                start(next);
            }
        }
    }

    /**
     * Unless the download was paused or cancelled meanwhile, the record is kept as paused and the
     * service becomes idle, so a tap starts it again.
     */
    private void fail(final DownloadInfo info, final Object token, final ErrorCode error) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (current == info && run == token) {
                    save(300);
                    current = null;
                    broadcast(info, -1, error.Value());
                }
            }
        });
    }

    private void save(int newStatus) {
        current.setStatus(newStatus);
        current.setProgress(binder.getProgress());
        current.setProgressText(binder.getProgressText());
        DataSet.updateDownloadInfo(current, current.getVideoId() + "");
    }

    private void broadcast(DownloadInfo info, int newStatus, int errorCode) {
        Intent intent = new Intent("demo.service.downloading");
        intent.putExtra("title", info.getVideoId() + "");
        intent.putExtra("status", newStatus);
        intent.putExtra("errorCode", errorCode);
        sendBroadcast(intent);
    }

    public class DownloadBinder extends Binder {

        /** Percent of the current file, 0 to 100. */
        public int getProgress() {
            return total > 0 ? (int) (downloaded * 100 / total) : 0;
        }

        /** Downloaded and total size, as "1.5M/5.0M". */
        public String getProgressText() {
            return ParamsUtil.byteToM(downloaded) + "M/" + ParamsUtil.byteToM(total) + "M";
        }

        /** True when nothing is downloading or paused. */
        public boolean isStop() {
            return current == null;
        }

        /** The video id being downloaded, or null. */
        public String getTitle() {
            return current == null ? null : current.getVideoId() + "";
        }

        /** 200 downloading or 300 paused; 0 when idle. */
        public int getDownloadStatus() {
            return current == null ? 0 : current.getStatus();
        }

        public void pause() {
            if (current != null && current.getStatus() == 200) {
                run = null;
                save(300);
                broadcast(current, 300, -1);
            }
        }

        /** Resumes a paused download from where its file ends. */
        public void download() {
            if (current != null && current.getStatus() == 300) {
                resume();
            }
        }

        /** Stops the current download without saving it; the caller removes it. */
        public void cancel() {
            run = null;
            current = null;
        }
    }
}
