/*
 * Drives the photo editor through Robolectric with native graphics. openEditor starts EditActivity
 * on a photo written to the cache dir and waits until it is drawn; stickers are then added through
 * the activity, and gesture sends touches to the workspace in sticker-container coordinates. A
 * content provider registered under the media store authority records each insert, so save can
 * match the inserted row against the file the preview opens.
 */
package com.lordavia.watermark;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flask.colorpicker.slider.BarSlider;
import com.lordavia.watermark.component.EditActivity;
import com.lordavia.watermark.component.PreviewPhotoActivity;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.widget.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Arranging stickers in the editor, saving the watermarked photo, its preview and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeSaveShareTest {
    /**
     * The editor opened last; openEditor replaces it, so a test that opens two works on the newer
     * one.
     */
    private EditActivity activity;
    private View root;
    private ViewGroup container;
    /**
     * Created anew by mount before each test, so added holds only the current test's inserts.
     */
    private MediaStoreProvider media;

    /** The device's media store: it keeps what the app adds. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserted rows in arrival order; save checks the last one.
         */
        final List<ContentValues> added = new ArrayList<>();

        /**
         * The id appended is the count after adding, so the first insert gets id 1.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { added.add(v); return ContentUris.withAppendedId(uri, added.size()); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mount() {
        // Saving depends on the storage state; a test that unmounts storage sets it back itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under MediaStore.AUTHORITY routes the app's media store inserts to this
        // provider.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    /**
     * Polls up to 500 rounds. Each round sleeps 10 ms so background threads can get on, then runs
     * 10 ms of main-looper work so their results reach the UI. After about 5 s, the final assert
     * fails if the condition still does not hold.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * One uniform colour; after JPEG compression it comes back only approximately, which
     * assertColor allows for.
     */
    private static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /** Opens the editor with the intent MainActivity sends. */
    private void openEditor(File photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("data", "file://" + photo.getPath());
        // As on a device, the screen is laid out before the photo is read from disk.
        List<Runnable> reads = new ArrayList<>();
        // AsyncTask runs started during setup are queued here rather than run, so the layout
        // happens before the photo is read.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The real pool is restored before the queued reads are handed to it, so any task they
        // start later runs on it too.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable read : reads) AsyncTask.THREAD_POOL_EXECUTOR.execute(read);
        root = activity.getSupportFragmentManager().findFragmentByTag("EditFragment").getView();
        container = root.findViewById(R.id.sticker_container);
        // Coordinates in the container mean something only once the photo drawable is set and the
        // container has a width.
        waitFor(() -> ((ImageView) root.findViewById(R.id.photo)).getDrawable() != null
                && container.getWidth() > 0);
    }

    /** A 160x120 photo, shown twice as large. */
    private void openPhotoEditor() throws Exception {
        openEditor(write("photo.jpg", image(160, 120, Color.BLUE, Bitmap.CompressFormat.JPEG)));
    }

    /** A signature: 120x80, yellow with a red top-left quarter, placed at (10, 10). */
    private StickerView addSignature() {
        Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.YELLOW);
        Canvas canvas = new Canvas(b);
        // The clip limits the red to the top-left 60x40, so a flip can be told by where the red
        // lands.
        canvas.clipRect(0, 0, 60, 40);
        canvas.drawColor(Color.RED);
        ImageMark mark = new ImageMark(b);
        mark.setLeft(10);
        mark.setTop(10);
        activity.addMark(mark);
        // addMark puts the new sticker last in the container, which top returns.
        return top();
    }

    private StickerView addText() {
        TextMark mark = new TextMark();
        mark.setText("Mark");
        mark.setTextSize(24);
        activity.addMark(mark);
        return top();
    }

    private StickerView top() {
        // The last child is drawn over the others, so it is the front-most sticker.
        return (StickerView) container.getChildAt(container.getChildCount() - 1);
    }

    /** Draws the screen, as the device does after each change. */
    private void draw() {
        // Pending main-thread work runs first. The bitmap drawn into is thrown away; only the draw
        // pass matters.
        ShadowLooper.idleMainLooper();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and meta state are both 0; only the action and the position vary.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger on the workspace: down, moves and up at points of the sticker area. */
    private void gesture(float... xy) {
        // Touches go to the workspace, not to a sticker, so the workspace's own hit testing
        // decides what is touched.
        View workplace = root.findViewById(R.id.layout_workplace);
        // Points are given in container coordinates; adding the container's left and top within
        // its parent turns them into workspace coordinates.
        float dx = container.getLeft(), dy = container.getTop();
        // With one pair, last is 0: no move is sent, and down and up fall on the same point, a
        // tap. With two pairs there is one move, and up falls on the second point.
        int last = xy.length - 2;
        draw();
        touch(workplace, MotionEvent.ACTION_DOWN, dx + xy[0], dy + xy[1]);
        for (int i = 2; i <= last; i += 2) touch(workplace, MotionEvent.ACTION_MOVE, dx + xy[i], dy + xy[i + 1]);
        touch(workplace, MotionEvent.ACTION_UP, dx + xy[last], dy + xy[last + 1]);
        ShadowLooper.idleMainLooper();
    }

    private static float cx(StickerView s) {
        // The centre from the offset plus half the inner bitmap's size; tests compare it before
        // and after a move.
        return s.getOptions().getOffsetX() + s.getInnerBitmap().getWidth() / 2f;
    }

    private static float cy(StickerView s) {
        return s.getOptions().getOffsetY() + s.getInnerBitmap().getHeight() / 2f;
    }

    private int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Saves through action_save and returns the file that the opened preview shows. */
    private File save() throws Exception {
        // Drawing first brings the save button and stickers up to date before the click.
        draw();
        root.findViewById(R.id.action_save).performClick();
        // The save finishes off the main thread, and the started preview marks its end.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewPhotoActivity.class.getName(), preview.getComponent().getClassName());
        File file = new File(preview.getStringExtra("data"));
        // The last insert must carry the preview's path and a MIME type that matches the
        // extension: image/png for .png, image/jpeg otherwise.
        ContentValues added = media.added.get(media.added.size() - 1);
        assertEquals(file.getPath(), added.getAsString(MediaStore.Images.Media.DATA));
        String type = added.getAsString(MediaStore.Images.Media.MIME_TYPE);
        assertEquals(file.getName().endsWith(".png") ? "image/png" : "image/jpeg", type);
        return file;
    }

    private static File folder() {
        // Saved photos go to WaterMark inside the public Pictures folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WaterMark");
    }

    private static void assertColor(int expected, int actual) {
        // Compares RGB only, summing the three absolute differences. Anything under 60 passes,
        // which allows for JPEG loss, and a failure reports the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }

    @Test
    public void touchSelectsAndBringsToFrontDragMovesWorkspaceTapClears() throws Exception {
        openPhotoEditor();
        StickerView text = addText();
        StickerView signature = addSignature();
        // The text starts behind the signature, so selecting it must also move it to the end of
        // the container.
        float x = cx(text), y = cy(text);
        gesture(x, y);
        assertTrue(text.isSelected());
        assertFalse(signature.isSelected());
        assertSame(text, top());

        // A drag that starts on the centre must move the sticker by exactly the 30 and 20 and keep
        // it selected.
        gesture(x, y, x + 30, y + 20);
        assertEquals(x + 30, cx(text), 0.01);
        assertEquals(y + 20, cy(text), 0.01);
        assertTrue(text.isSelected());

        // Near the container's bottom-left corner, clear of both stickers, a tap deselects and
        // hides the copy action.
        gesture(2, container.getHeight() - 2);
        assertFalse(text.isSelected());
        assertEquals(View.GONE, visibility(R.id.action_copy));
    }

    @Test
    public void controlsFlipRotateAndScaleTheSticker() throws Exception {
        openPhotoEditor();
        StickerView signature = addSignature(); // centre (70, 50)
        gesture(130, 10); // top-right: horizontal flip
        // After a horizontal flip, the red quarter covers x 60 to 120 and y 0 to 40 of the inner
        // bitmap, so (100, 20) is red. The vertical flip then moves it to y 40 to 80.
        assertEquals(Color.RED, signature.getInnerBitmap().getPixel(100, 20));
        gesture(10, 90); // bottom-left: vertical flip
        assertEquals(Color.RED, signature.getInnerBitmap().getPixel(100, 60));

        // Bottom-right: a quarter turn, then 1.5 times as far from the centre.
        gesture(130, 90, 30, 110, 10, 140);
        // From the centre (70, 50), the drag starts at vector (60, 40), about 72.1 long, and ends
        // at (-60, 90), about 108.2 long, so the ratio is 1.5. The dot product, -3600 + 3600 = 0,
        // makes the turn a right angle.
        assertEquals(1.5f, signature.getOptions().getScale(), 0.01);
        Bitmap drawn = signature.getBitmap();
        // The turned and scaled result is checked in getBitmap's drawn output: one point must be
        // covered and another empty.
        assertEquals(255, Color.alpha(drawn.getPixel(70, 130)));
        assertEquals(0, Color.alpha(drawn.getPixel(150, 50)));
    }

    @Test
    public void alphaEditAndCopyFollowTheSelectedSticker() throws Exception {
        openPhotoEditor();
        StickerView text = addText();
        StickerView signature = addSignature();
        BarSlider slider = root.findViewById(R.id.v_alpha_slider);
        // The slider keeps its position private, so it is read by reflection as a fraction from 0
        // to 1.
        Field value = BarSlider.class.getDeclaredField("value");
        value.setAccessible(true);
        // Touching the slider's middle sets half alpha, 128 of 255, on the selected sticker, here
        // the signature added last.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
        assertEquals(128, signature.getStickerAlpha());

        // Selecting the text shows the edit action and moves the slider to the text's alpha, which
        // is still full.
        gesture(cx(text), cy(text));
        assertEquals(View.VISIBLE, visibility(R.id.action_edit));
        assertEquals(1f, value.getFloat(slider), 0.001);
        // (40, 30) lies inside the signature, which spans (10, 10) to (130, 90), so the signature
        // is selected again and the slider reads 128/255.
        gesture(40, 30);
        assertEquals(View.GONE, visibility(R.id.action_edit));
        assertEquals(128 / 255f, value.getFloat(slider), 0.001);

        int placed = container.getChildCount();
        // Copy adds the duplicate on top and selected, at the same left offset and with the same
        // pixels, and deselects the original.
        root.findViewById(R.id.action_copy).performClick();
        assertEquals(placed + 1, container.getChildCount());
        StickerView copy = top();
        assertTrue(copy.isSelected());
        assertFalse(signature.isSelected());
        assertEquals(10, copy.getOptions().getOffsetX(), 0.01);
        assertTrue(copy.getInnerBitmap().sameAs(signature.getInnerBitmap()));
    }

    @Test
    public void copiesOfFlippedStickersShowWhatTheirOriginalsShow() throws Exception {
        openPhotoEditor();
        int placed = container.getChildCount();
        // Asset stickers load asynchronously, so the test waits for the child count.
        activity.applySticker("file:///android_asset/shapes/triangle.png");
        waitFor(() -> container.getChildCount() == placed + 1);
        StickerView picked = top();
        float x = picked.getOptions().getOffsetX(), y = picked.getOptions().getOffsetY();
        int size = picked.getInnerBitmap().getWidth();
        // The corner controls are reached from the offset and the bitmap's width, which is used
        // for both sides of this square sticker.
        gesture(x + size, y); // horizontal flip
        gesture(x, y + size); // vertical flip
        root.findViewById(R.id.action_copy).performClick();
        // A copy of an asset sticker loads asynchronously again, unlike the signature's copy
        // below, which appears at once.
        waitFor(() -> container.getChildCount() == placed + 2);
        // sameAs compares pixels, so the copy must carry both flips.
        assertTrue(top().getInnerBitmap().sameAs(picked.getInnerBitmap()));

        StickerView signature = addSignature();
        gesture(130, 10); // horizontal flip
        root.findViewById(R.id.action_copy).performClick();
        assertTrue(top().getInnerBitmap().sameAs(signature.getInnerBitmap()));
    }

    @Test
    public void moveKeepsTheCentreInTheViewAndScaleStaysWithinBounds() throws Exception {
        openPhotoEditor();
        StickerView signature = addSignature();
        // The drag would move the centre from 70 to -40, past the left edge. The offset staying at
        // 10 shows that the whole move is dropped: a clamp of the centre at 0 would give an offset
        // of -60.
        gesture(70, 50, -40, 50); // the centre would leave the view
        assertEquals(10, signature.getOptions().getOffsetX(), 0.01);
        // Relative to the centre, the bottom-right control starts at (60, 40). The three drags end
        // at (18, 12), (240, 160) and (180, 120) from the centre. Scales outside the allowed range
        // leave the scale at 1, and the third one is taken.
        gesture(130, 90, 88, 62); // 0.3 times as far from the centre
        assertEquals(1, signature.getOptions().getScale(), 0.001);
        gesture(130, 90, 310, 210); // 4 times
        assertEquals(1, signature.getOptions().getScale(), 0.001);
        gesture(130, 90, 250, 170); // 3 times
        assertEquals(3, signature.getOptions().getScale(), 0.001);
    }

    @Test
    public void deleteControlRemovesStickersAndSaveShowsOnlyWhileAnyIsPlaced() throws Exception {
        openPhotoEditor();
        // With no sticker placed, save is invisible rather than gone.
        assertEquals(View.INVISIBLE, visibility(R.id.action_save));
        StickerView text = addText();
        addSignature();
        assertEquals(View.VISIBLE, visibility(R.id.action_save));
        int placed = container.getChildCount();
        gesture(10, 10); // the signature's delete control
        assertEquals(placed - 1, container.getChildCount());
        assertEquals(View.VISIBLE, visibility(R.id.action_save));
        // The text's delete control sits at its offset corner; removing the last sticker hides
        // save again.
        gesture(text.getOptions().getOffsetX(), text.getOptions().getOffsetY());
        assertEquals(placed - 2, container.getChildCount());
        assertEquals(View.INVISIBLE, visibility(R.id.action_save));
    }

    @Test
    public void saveWritesThePhotoWithItsStickersAndOpensThePreview() throws Exception {
        openPhotoEditor();
        int placed = container.getChildCount();
        File sticker = write("sticker.png", image(60, 60, Color.GREEN, Bitmap.CompressFormat.PNG));
        activity.applySticker("file://" + sticker.getPath());
        waitFor(() -> container.getChildCount() == placed + 1);
        addText();
        addSignature();
        draw();
        // With storage unmounted, save shows a progress dialog, closes it, and leaves no preview,
        // file or media row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        root.findViewById(R.id.action_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!folder().exists() || folder().list().length == 0);
        assertTrue(media.added.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder().getParentFile().mkdirs();
        assertTrue(folder().createNewFile()); // a file where the folder belongs: nothing is written
        // A plain file at the folder's path must block saving in the same way; deleting it lets
        // the next save create the folder.
        root.findViewById(R.id.action_save).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(media.added.isEmpty());
        assertTrue(folder().delete());

        File file = save();
        assertEquals(folder(), file.getParentFile());
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The file keeps the photo's own 160x120 size rather than the doubled display, so screen
        // positions halve.
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        // The red quarter lands at (5, 5) to (35, 25). (62, 42) lies just inside the signature's
        // far corner, while (68, 42) and (62, 48) lie just right of it and just below it.
        assertColor(Color.RED, saved.getPixel(20, 15)); // the signature, halved: (5, 5) to (65, 45)
        assertColor(Color.YELLOW, saved.getPixel(62, 42));
        assertColor(Color.BLUE, saved.getPixel(68, 42));
        assertColor(Color.BLUE, saved.getPixel(62, 48));
        assertColor(Color.GREEN, saved.getPixel(70, 70)); // the sticker, centred

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last two broadcasts must be the media scan and then the app's own action, in that
        // order.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 2).getAction());
        assertEquals("com.lordavia.photo.watermark.action.photomarked", sent.get(sent.size() - 1).getAction());
        assertEquals(activity.getString(R.string.msg_save_to_success), ShadowToast.getTextOfLatestToast());
    }

    /** A 1x1 GIF whose pixel is, or is not, the transparent colour. */
    private static byte[] gif(boolean transparent) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                0, 0, 0, (byte) 255, (byte) 255, (byte) 255,
                0x21, (byte) 0xF9, 4, (byte) (transparent ? 1 : 0), 0, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    }

    @Test
    public void aTransparentGifIsSavedAsPngOtherPhotosAsJpeg() throws Exception {
        openEditor(write("clear.gif", gif(true)));
        addSignature();
        File file = save();
        // PNG files begin with 0x89 and JPEG files with 0xFF, so the first byte checks what was
        // actually written, not just the name.
        assertTrue(file.getName().endsWith(".png"));
        assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]);

        // An opaque GIF comes out as JPEG, and so does a photo file with no extension.
        openEditor(write("opaque.gif", gif(false)));
        addSignature();
        file = save();
        assertTrue(file.getName().endsWith(".jpg"));
        assertEquals((byte) 0xFF, Files.readAllBytes(file.toPath())[0]);

        openEditor(write("photo", image(160, 120, Color.BLUE, Bitmap.CompressFormat.JPEG))); // no extension
        addSignature();
        assertTrue(save().getName().endsWith(".jpg"));
    }

    @Test
    public void previewShowsTheSavedPhotoZoomableAndSharesIt() throws Exception {
        File photo = write("saved.png", image(80, 60, Color.RED, Bitmap.CompressFormat.PNG));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPhotoActivity.class)
                .putExtra("data", photo.getPath());
        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, intent)
                .setup().visible().get();
        ImageViewTouch photoView = preview.findViewById(R.id.photo);
        // The pixel is checked only after progress1 is gone.
        waitFor(() -> preview.findViewById(R.id.progress1).getVisibility() == View.GONE);
        assertEquals(Color.RED, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getPixel(1, 1));

        // The share item must start a chooser that wraps ACTION_SEND, with a stream URI whose path
        // is the same file.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.action_share2));
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(photo, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    @Test
    public void backAsksBeforeLeavingPlacedStickersAndLeavesAtOnceWithout() throws Exception {
        openPhotoEditor();
        // With nothing placed, back ends the editor at once; a fresh editor is opened for the case
        // with a sticker.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        openPhotoEditor();
        addText();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the positive button must end the editor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
