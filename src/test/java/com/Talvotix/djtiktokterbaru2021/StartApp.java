/*
 * Finds the launcher activity through the package manager, so it does not name an activity class.
 * It builds that activity with the launch intent and lets Host.runServices finish the playlist
 * work the activity starts. Only then is the track list laid out and read. It asserts nothing; the
 * printed titles are its result.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches the app's launcher activity in Robolectric, does the host's part
 * for the services it starts and prints the track titles that the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the package has no launcher activity this returns null, and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        Host.runServices();
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        // Without measuring and laying out the list it has no child rows to print.
        trackList.measure(0, 0);
        trackList.layout(0, 0, 1080, 1920);
        System.out.println("Tracks shown:");
        for (int i = 0; i < trackList.getChildCount(); i++) {
            System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
        }
    }
}
