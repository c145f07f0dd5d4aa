/*
 * Checks under Robolectric that the running application is MainApplication's instance and that the
 * package's launch intent points at HomeActivity. It then checks that clicking each of the home
 * screen's four buttons queues the start of its own activity, with buttons and expected screens
 * paired by index.
 */
package com.pelbevia.gifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelbevia.gifer.video.album.VideoAlbumActivity;
import com.pelbevia.gifer.video.gif.MyGifsActivity;
import com.pelbevia.gifer.video.more.MoreActivity;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.myv2g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher activity opens on the home screen, and each of its buttons
 * starts its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeAndEachButtonStartsItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The application Robolectric built must be the very object MainApplication.getInstance
        // returns.
        assertEquals(app, MainApplication.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // buttons[i] must start screens[i], so the two arrays keep the same order and length.
        int[] buttons = {R.id.home_album, R.id.home_record, R.id.home_my_gifs, R.id.home_more};
        Class<?>[] screens = {VideoAlbumActivity.class, VideoRecordActivity.class,
                MyGifsActivity.class, MoreActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each click is
            // checked against only the intent it caused.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
