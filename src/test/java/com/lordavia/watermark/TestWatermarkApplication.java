package com.lordavia.watermark;

import com.lordavia.watermark.adapter.AlbumAdapter;
import com.lordavia.watermark.adapter.PhotoAdapter;
import com.lordavia.watermark.component.edit.EditFragment;
import com.squareup.picasso.Picasso;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * The app as each test runs it. Its Picasso instances are static and so outlive a test's
 * application and loopers; after each test they are shut down, so that the next test starts
 * its own on new threads, as a new run of the app does.
 */
public class TestWatermarkApplication extends WatermarkApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        shutDown(AlbumAdapter.class, "picasso");
        shutDown(PhotoAdapter.class, "sharedPicasso");
        shutDown(EditFragment.class, "picasso");
        shutDown(Picasso.class, "singleton");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Picasso-(Dispatcher|Stats)")) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void shutDown(Class<?> owner, String field) {
        Picasso picasso = ReflectionHelpers.getStaticField(owner, field);
        ReflectionHelpers.setStaticField(owner, field, null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }
}
