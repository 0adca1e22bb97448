package com.koo96.sdk;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the koo96 SDK's downloader, which is not served. It downloads over HTTP, one file
 * at a time, into <external storage>/koo96/<last url segment>, resuming a paused file where it
 * ends. Its entries live as long as the process. Statuses: 0 not allowed, 1 waiting,
 * 4 downloading, 5 done, 6 paused, 7 error; each change reaches the DownloadStatusListener on the
 * main thread, as a copy of the entry at that moment.
 */
public class Downloader {
    private static final Map<String, DownloadInfo> entries = new LinkedHashMap<String, DownloadInfo>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static DownloadStatusListener statusListener;

    public interface DownloadStatusListener {
        void onDownloadStatusChanged(DownloadInfo downloadInfo);
    }

    public interface DeleteFileListener {
        void onFileDeleted(DownloadInfo downloadInfo, boolean isSuccess);
    }

    public static class DownloadInfo {
        private final String url;
        /** The file the download is saved to. */
        private final File downloadFileInfo;
        private volatile int status;
        private volatile int fileSize;
        private volatile int downloadedSize;

        DownloadInfo(String url, File file, int status, int fileSize, int downloadedSize) {
            this.url = url;
            this.downloadFileInfo = file;
            this.status = status;
            this.fileSize = fileSize;
            this.downloadedSize = downloadedSize;
        }

        public String getUrl() {
            return url;
        }

        public int getStatus() {
            return status;
        }

        public int getFileSize() {
            return fileSize;
        }

        public int getDownloadedSize() {
            return downloadedSize;
        }

        public String getFilePath() {
            return downloadFileInfo.getPath();
        }
    }

    public static synchronized List<DownloadInfo> getAllDownloadInfo() {
        return new ArrayList<DownloadInfo>(entries.values());
    }

    public static void setDownloadStatusListener(DownloadStatusListener listener) {
        statusListener = listener;
    }

    /** Adds and queues a new url, or queues a paused or failed one again. */
    public static synchronized void start(String url) {
        DownloadInfo info = entries.get(url);
        if (info == null) {
            String[] segments = url.split("/");
            File file = new File(Environment.getExternalStorageDirectory(), "koo96/" + segments[segments.length - 1]);
            info = new DownloadInfo(url, file, 1, 0, 0);
            entries.put(url, info);
        } else if (info.status != 6 && info.status != 7) {
            return;
        }
        final DownloadInfo queued = info;
        setStatus(queued, 1);
        worker.execute(new Runnable() {
            public void run() {
                fetch(queued);
            }
        });
    }

    /** Pauses a waiting or running download; a running one stops after its current block. */
    public static synchronized void pause(String url) {
        DownloadInfo info = entries.get(url);
        if (info != null && (info.status == 1 || info.status == 4)) {
            setStatus(info, 6);
        }
    }

    public static void delete(String url, final DeleteFileListener listener) {
        final DownloadInfo info;
        synchronized (Downloader.class) {
            info = entries.remove(url);
        }
        if (info != null) {
            info.status = 0;
        }
        final boolean deleted = info != null && (!info.downloadFileInfo.exists() || info.downloadFileInfo.delete());
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onFileDeleted(info, deleted);
            }
        });
    }

    private static void fetch(DownloadInfo info) {
        if (info.status != 1) {
            return;
        }
        try {
            info.downloadFileInfo.getParentFile().mkdirs();
            long have = info.downloadFileInfo.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
            connection.setRequestProperty("Range", "bytes=" + have + "-");
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // A pause or delete made while connecting stands: only a still waiting entry starts.
            synchronized (Downloader.class) {
                if (info.status != 1) {
                    connection.disconnect();
                    return;
                }
                info.downloadedSize = append ? (int) have : 0;
                info.fileSize = info.downloadedSize + connection.getContentLength();
                setStatus(info, 4);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(info.downloadFileInfo, append);
            byte[] buffer = new byte[8192];
            long reported = System.currentTimeMillis();
            int read;
            while (info.status == 4 && (read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                info.downloadedSize += read;
                if (System.currentTimeMillis() - reported > 200) {
                    reported = System.currentTimeMillis();
                    setStatus(info, 4);
                }
            }
            out.close();
            in.close();
            if (info.status == 4) {
                setStatus(info, info.downloadedSize == info.fileSize ? 5 : 7);
            }
        } catch (IOException e) {
            if (info.status == 1 || info.status == 4) {
                setStatus(info, 7);
            }
        }
    }

    private static void setStatus(DownloadInfo info, int status) {
        info.status = status;
        final DownloadInfo copy = new DownloadInfo(info.url, info.downloadFileInfo, status, info.fileSize, info.downloadedSize);
        mainHandler.post(new Runnable() {
            public void run() {
                if (statusListener != null) {
                    statusListener.onDownloadStatusChanged(copy);
                }
            }
        });
    }
}
