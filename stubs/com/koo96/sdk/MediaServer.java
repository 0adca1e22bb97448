package com.koo96.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Stand-in for the koo96 SDK's local media server, which is not served: it answers on the main
 * thread with a playable uri for a file that exists, and with onFailure otherwise. The int
 * argument (the SDK's mode) is not used.
 */
public class MediaServer {

    public interface OnPrepareEventListener {
        void onSuccess(String uri);

        void onFailure();
    }

    public static void prepare(final String path, int mode, final OnPrepareEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                File file = new File(path);
                if (file.isFile()) {
                    listener.onSuccess(Uri.fromFile(file).toString());
                } else {
                    listener.onFailure();
                }
            }
        });
    }
}
