/*
 * Checks MainActivity's tabs and its teardown. On an empty store, each of the four download tabs
 * shows the empty layout and the order tab shows MyAudioOrderFragment. Destroying the activity
 * leaves no more Timer threads than there were before it was built.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telnevia.edu.MainActivity;
import com.telnevia.edu.R;
import com.telnevia.fragment.MyAudioOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachTabShowsItsPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] tabs = {R.id.tab_downloading, R.id.tab_downloaded, R.id.tab_downloading268, R.id.tab_downloaded268};
        for (int tab : tabs) {
            activity.findViewById(tab).performClick();
            // Idling runs the posted tab change before the layout is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.null_layout).getVisibility());
        }
        activity.findViewById(R.id.tab_audio_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment orders = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(orders instanceof MyAudioOrderFragment && orders.getView().isShown());
    }

    @Test
    public void closingTheLauncherEndsTheDownloadPolls() {
        long before = pollThreads();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // The count is polled because the threads may still be finishing right after destroy.
        assertTrue(Helpers.until(() -> pollThreads() == before));
    }

    private static long pollThreads() {
        // java.util.Timer names its threads Timer- followed by a number, so this counts live timer
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
