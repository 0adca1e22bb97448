/*
 * Launches one screen of the app under Robolectric against the local AppServer, then dumps that
 * screen twice from the same decor view: as text, by a depth-first walk of the view tree, and as a
 * PNG drawn onto a bitmap. The server is started first, so it is already listening before the
 * activity is created.
 */
package com.telnevia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.audio.CourseAudioComment;
import com.telnevia.edu.MainActivity;
import com.telnevia.utils.Address;

import appserver.AppServer;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app server stand-in, opens the
 * launcher, or with -Dscreen=comment the audio comment page of course 1, under Robolectric, prints
 * the texts it shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void show() throws Exception {
        // getPort gives -1 when Address.HOST names no port, which InetSocketAddress rejects. A
        // later start in the same process keeps the first port.
        AppServer.start(URI.create(Address.HOST).getPort());
        boolean comment = "comment".equals(System.getProperty("screen"));
        Class<? extends Activity> screenClass = comment ? CourseAudioComment.class : MainActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass)
                .putExtra("audioId", 1).putExtra("nodeId", 1);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached to a window before it is read.
        Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
        Helpers.until(() -> false);
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /**
     * Pre-order walk: a view that is not VISIBLE hides its whole subtree, and TextViews with empty
     * text are passed over.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
