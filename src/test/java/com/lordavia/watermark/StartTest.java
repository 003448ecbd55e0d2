/*
 * Robolectric test of app start-up. It checks the application class and target SDK, then lets the
 * splash screen's delay run out on the main looper. It follows the intent the splash starts into
 * MainActivity and checks that the main fragment shows its gallery and capture buttons. It also
 * checks that a second splash, destroyed before its delay ends, starts nothing.
 */
package com.lordavia.watermark;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lordavia.watermark.component.MainActivity;
import com.lordavia.watermark.component.SplashActivity;
import com.lordavia.watermark.component.edit.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashRunsOutIntoMainScreenWithGalleryAndCamera() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WatermarkApplication);
        // The expected target SDK level is fixed in the test, so it must change together with the
        // build's target.
        assertEquals(34, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the paused main looper's clock forward ten seconds so any delayed task the splash
        // posted runs now; the test expects that delay to be shorter.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A splash destroyed early, as on rotation, leaves the opening to its new instance.
        SplashActivity rotated = Robolectric.buildActivity(SplashActivity.class).create().destroy().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(rotated).getNextStartedActivity());

        // Starting MainActivity with the captured intent gives it the same extras the splash sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // The lookup tag must match the tag MainActivity adds the fragment under, or the test sees
        // null.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("MainFragment");
        assertTrue(fragment instanceof MainFragment);
        assertTrue(fragment.getView().findViewById(R.id.btn_gallery).isShown());
        assertTrue(fragment.getView().findViewById(R.id.btn_capture).isShown());
    }
}
