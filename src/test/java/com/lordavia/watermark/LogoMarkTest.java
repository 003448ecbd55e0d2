/*
 * Robolectric tests of the logo mark in the editor: a fixed, half-transparent sticker removed by
 * rating, absent when premium is bought, the app was rated or the logo was removed, ignored when
 * deciding whether saving is allowed, yet drawn into the saved photo. setUp resets the database
 * singletons, queues AsyncTasks in a list and writes a 640x400 blue PNG as the photo; runTasks
 * then runs that queue in order, idling the main looper between tasks. tearDown undoes the premium
 * purchase, which lives in a static store.
 */
package com.lordavia.watermark;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStore;
import com.lordavia.watermark.billing.PurchaseManager;
import com.lordavia.watermark.component.EditActivity;
import com.lordavia.watermark.component.PreviewPhotoActivity;
import com.lordavia.watermark.component.edit.EditFragment;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.widget.StickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free edition's logo mark in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoMarkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queued AsyncTask bodies, run in first-in order by runTasks.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private File photo;

    @Before
    public void setUp() throws Exception {
        // The database singletons would otherwise keep an earlier test's database.
        ReflectionHelpers.setStaticField(WatermarkDao.class, "instance", null);
        ReflectionHelpers.setStaticField(WatermarkDbHelper.class, "instance", null);
        // Background tasks wait until the editor is laid out.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The cache folder is per test, so each test writes its own photo.
        photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        // The purchase flag is static, so it would leak into the next test.
        InAppBillingStore.setPurchased(PurchaseManager.SKU_PREMIUM, false);
    }

    private void runTasks() {
        // Idles first so layout and posted work have queued their tasks.
        shadowOf(Looper.getMainLooper()).idle();
        while (!tasks.isEmpty()) {
            // Each task's result is posted to the main thread, so the looper is idled after every
            // task; tasks queued meanwhile run too.
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The editor as MainActivity.setEditImagePath opens it, with the photo loaded. */
    private EditActivity openEditor() {
        Intent intent = new Intent(app, EditActivity.class).putExtra("data", "file://" + photo.getPath());
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        runTasks();
        return editor;
    }

    private static void assertNoLogo(EditActivity editor) {
        assertEquals(0, ((ViewGroup) editor.findViewById(R.id.sticker_container)).getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.action_question).getVisibility());
    }

    @Test
    public void freeEditionShowsLogoUntilRatedAndNotOnTheNextPhoto() {
        EditActivity editor = openEditor();
        View question = editor.findViewById(R.id.action_question);
        // The question action shows only while the logo is on the photo.
        assertEquals(View.VISIBLE, question.getVisibility());
        ViewGroup container = (ViewGroup) editor.findViewById(R.id.sticker_container);
        assertEquals(1, container.getChildCount());
        StickerView logo = (StickerView) container.getChildAt(0);
        // 125 of 255 makes the logo about half transparent.
        assertEquals(125, logo.getStickerAlpha());
        // The logo cannot be moved or edited like a user's sticker.
        assertFalse(logo.isAllowEdit());
        question.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("ScreenAdDialogFragment");
        // Rate opens the store page and records the logo as removed in the database.
        dialog.getView().findViewById(R.id.btn_rate).performClick();
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals("market://details?id=com.lordavia.watermark", store.getDataString());
        assertTrue(WatermarkDao.getInstance(app).isLogoRemoved());
        // Advances the looper 500 ms so work posted with a delay has run before the check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNoLogo(editor);

        // A new editor reads the flag back from the database, so the logo stays off.
        assertNoLogo(openEditor());
    }

    @Test
    public void noLogoWhenPurchasedRatedOrRemoved() {
        InAppBillingStore.setPurchased(PurchaseManager.SKU_PREMIUM, true);
        assertNoLogo(openEditor());
        // Cleared so the next case shows the rating alone removes the logo.
        InAppBillingStore.setPurchased(PurchaseManager.SKU_PREMIUM, false);

        // is_commented in the "rate" preferences marks the app as rated.
        app.getSharedPreferences("rate", 0).edit().putBoolean("is_commented", true).commit();
        assertNoLogo(openEditor());
        // Cleared so the last case tests the database flag alone.
        app.getSharedPreferences("rate", 0).edit().clear().commit();

        WatermarkDao.getInstance(app).removeLogoMark();
        assertNoLogo(openEditor());
    }

    @Test
    public void logoIsNotCountedForSaveButIsDrawnIntoTheSavedPhoto() {
        // Saving needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Saving inserts a row into the media store; this provider answers it with a row URI.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        EditActivity editor = openEditor();
        View save = editor.findViewById(R.id.action_save);
        // With only the logo on the photo there is nothing to save.
        assertEquals(View.INVISIBLE, save.getVisibility());

        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ((EditFragment) editor.getSupportFragmentManager().findFragmentByTag("EditFragment"))
                .addSticker(new ImageMark(red), null);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        runTasks();
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewPhotoActivity.class.getName(), preview.getComponent().getClassName());

        // The preview intent's "data" is the saved file's path.
        Bitmap saved = BitmapFactory.decodeFile(preview.getStringExtra("data"));
        int w = saved.getWidth(), h = saved.getHeight();
        // The logo's half-transparent pixels show in the bottom-right corner, and nowhere at the top left.
        int logoPixels = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (saved.getPixel(x, y) != Color.BLUE) {
                    // Anything not blue in the top-left third fails.
                    assertFalse(x + "," + y, x < w / 3 && y < h / 3);
                    // Counts non-blue pixels in the bottom-right third; for a 640x400 result that
                    // is x > 426 and y > 266.
                    logoPixels += x > w * 2 / 3 && y > h * 2 / 3 ? 1 : 0;
                }
            }
        }
        assertTrue(logoPixels > 100);
    }

    /** The device's media store: takes the saved photo's row. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Any insert answers with the URI plus "/1", as if row 1 were created.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
