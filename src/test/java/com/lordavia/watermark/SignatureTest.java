/*
 * Robolectric tests of the signature editor inside EditActivity. The signature fragment opens over
 * the photo, strokes are drawn on a GestureDrawingView and a colour is picked from a RecyclerView.
 * Saving writes a PNG into the app's "Signature" folder and places it as a sticker where it was
 * drawn. Undo and redo, the history popup of saved files, deleting from it and the confirmation on
 * back are covered too. Setup runs AsyncTasks inline and uses native graphics so bitmaps hold real
 * pixels, and each test starts on a fresh 300x200 white photo.
 */
package com.lordavia.watermark;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.flask.colorpicker.ColorPickerView;
import com.lordavia.watermark.adapter.PhotoAdapter;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.component.EditActivity;
import com.lordavia.watermark.component.edit.EditFragment;
import com.lordavia.watermark.component.edit.SignatureFragment;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.widget.GestureDrawingView;
import com.lordavia.watermark.widget.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes compress, decode and getPixel work on real pixel data, which the
 * colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {
    private EditActivity activity;
    /**
     * Set by openSignature; shown, item and the history helpers read it, so that call must come
     * first.
     */
    private View root;
    /**
     * The drawing view inside the signature fragment, also set by openSignature; stroke dispatches
     * to it.
     */
    private GestureDrawingView drawing;
    /**
     * Folder the editor saves signatures to and lists history from; tests also write PNGs into it
     * directly.
     */
    private File dir;

    @Before
    public void startEditor() throws Exception {
        // Runs each AsyncTask body on the calling thread, so file writes and loads finish inside
        // the click or idle that started them.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Signature");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A plain white photo gives the editor a real 300x200 image to show.
        Bitmap white = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        write(white, photo);
        // the intent MainActivity.setEditImagePath sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("data", "file://" + photo.getPath());
        // visible() attaches the window, so views are laid out and have real sizes for the bounds
        // checks.
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        idle();
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        // Creates the Signature or cache folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the pixels read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle() {
        // Runs every task due on the main looper, including posted fragment transactions.
        ShadowLooper.idleMainLooper();
    }

    private void openSignature() {
        // The button commits the fragment; idling lets it attach so findFragmentByTag finds it.
        activity.findViewById(R.id.btn_add_signature).performClick();
        idle();
        root = ((SignatureFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SignatureFragment")).getView();
        drawing = root.findViewById(R.id.drawingView1);
    }

    private EditFragment editor() {
        return (EditFragment) activity.getSupportFragmentManager().findFragmentByTag("EditFragment");
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t; the moves at t+10 and t+20 go through the midpoint and the
        // end, so a stroke from (40,30) to (120,90) passes (80,60).
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        // ACTION_UP ends the stroke, after which the history and buttons reflect it.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View item(RecyclerView list, int position) {
        // Scrolling first makes the RecyclerView bind the row, since
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void drawPickColourAndWidthThenSavePlacesSignatureWhereDrawn() throws Exception {
        openSignature();
        // The drawing view must sit exactly over the sticker bounds the editor reports, through
        // its margins and size.
        Rect bounds = editor().getStickerBounds();
        assertTrue(bounds.width() > 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) drawing.getLayoutParams();
        assertEquals(bounds.left, lp.leftMargin);
        assertEquals(bounds.top, lp.topMargin);
        assertEquals(bounds.width(), drawing.getWidth());
        assertEquals(bounds.height(), drawing.getHeight());
        // Save stays hidden and undo disabled until a stroke exists.
        assertFalse(shown(R.id.action_save));
        assertFalse(root.findViewById(R.id.btn_undo).isEnabled());

        RecyclerView colours = root.findViewById(R.id.list1);
        assertTrue(item(colours, 3).isSelected());
        // Tapping colour 0 opens ColorPickerActivity for a result with request code 6 and the
        // caller tag "SignatureFragment".
        item(colours, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = started.intent;
        assertEquals(ColorPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("SignatureFragment", pick.getStringExtra("_caller"));
        assertEquals(6, started.requestCode);
        // The picker is built from that same intent; choosing blue and OK sets its result, which
        // is then delivered back to the editor.
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        ((ColorPickerView) picker.findViewById(R.id.color_picker_view)).setColor(Color.BLUE, true);
        picker.findViewById(R.id.btn_ok).performClick();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The picked colour replaces the swatch at position 0.
        assertEquals(Color.BLUE, ((ColorDrawable) item(colours, 0)
                .findViewById(R.id.item_color).getBackground()).getColor());
        item(colours, 7).performClick();
        idle();
        // The selection moves from the preselected position 3 to position 7.
        assertTrue(item(colours, 7).isSelected());

        stroke(40, 30, 120, 90);
        assertTrue(shown(R.id.action_save));
        assertTrue(root.findViewById(R.id.btn_undo).isEnabled());
        assertFalse(root.findViewById(R.id.btn_redo).isEnabled());
        // The gesture rect pads the stroke's bounds; within 1 pixel, a stroke starting at (40,30)
        // gives left 24 and top 14.
        RectF drawn = drawing.getGestureRect();
        assertEquals(40 - 16, drawn.left, 1);
        assertEquals(30 - 16, drawn.top, 1);

        root.findViewById(R.id.action_save).performClick();
        idle();
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // The PNG is as wide as the drawn rect rounded up, so a rect 112.4 wide gives 113 pixels.
        assertEquals(Math.ceil(drawn.width()), png.getWidth(), 0);
        // The straight stroke passes through the rect's centre, so that pixel must be the picked
        // blue.
        assertEquals(Color.BLUE, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SignatureFragment"));
        ViewGroup stickers = activity.findViewById(R.id.sticker_container);
        // The new sticker is the last child of the container.
        StickerView sticker = (StickerView) stickers.getChildAt(stickers.getChildCount() - 1);
        assertEquals(png.getWidth(), sticker.getInnerBitmap().getWidth());
        // The sticker's offsets equal the rect's top-left corner, so it stays where it was drawn.
        assertEquals(drawn.left, sticker.getOptions().getOffsetX(), 0);
        assertEquals(drawn.top, sticker.getOptions().getOffsetY(), 0);
    }

    @Test
    public void undoAndRedoStepWithinTheHistoryAndTheDrawnBoundsFollow() {
        openSignature();
        View undo = root.findViewById(R.id.btn_undo);
        View redo = root.findViewById(R.id.btn_redo);
        stroke(20, 20, 40, 40);
        stroke(100, 100, 140, 120);
        // The right edge sits 6 past the second stroke's furthest point: 140 gives about 146.
        assertEquals(140 + 6, drawing.getGestureRect().right, 1);
        // Undoing the second stroke shrinks the bounds to the first stroke, about 46.
        undo.performClick();
        assertEquals(40 + 6, drawing.getGestureRect().right, 1);
        assertTrue(undo.isEnabled());
        assertTrue(redo.isEnabled());
        undo.performClick();
        // With no strokes left, undo disables, save hides, the rect is empty and the bitmap is
        // null.
        assertFalse(undo.isEnabled());
        assertFalse(shown(R.id.action_save));
        assertTrue(drawing.getGestureRect().isEmpty());
        assertNull(drawing.getBitmap());
        // Calling undo on the view with nothing left changes nothing; the two redos below still
        // bring both strokes back.
        drawing.undo();
        redo.performClick();
        redo.performClick();
        // Both strokes are back, so redo disables and the extra drawing.redo() leaves the right
        // edge at 146.
        assertFalse(redo.isEnabled());
        drawing.redo();
        assertEquals(140 + 6, drawing.getGestureRect().right, 1);
        undo.performClick();
        // A new stroke after an undo drops the redo history, so redo disables and the bounds cover
        // the first and new strokes, right edge about 86.
        stroke(60, 60, 80, 80);
        assertFalse(redo.isEnabled());
        assertEquals(80 + 6, drawing.getGestureRect().right, 1);
    }

    private RecyclerView showHistory() {
        assertTrue(shown(R.id.action_history));
        root.findViewById(R.id.action_history).performClick();
        idle();
        // The popup is read back from the shadow application, which records the latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (RecyclerView) popup.getContentView();
    }

    private void saveSignature(int color) throws Exception {
        Bitmap signature = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        signature.eraseColor(color);
        // The file name is the colour int plus ".png", so a test can tell from a name which colour
        // the file holds.
        write(signature, new File(dir, color + ".png"));
    }

    @Test
    public void historyShowsSavedSignaturesAndPlacesOneWithoutWritingIt() throws Exception {
        saveSignature(Color.GREEN);
        saveSignature(Color.MAGENTA);
        openSignature();
        RecyclerView list = showHistory();
        // Three columns, one item per saved file.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(2, list.getAdapter().getItemCount());
        ImageView thumbnail = item(list, 0).findViewById(R.id.thumbnail);
        // Polls up to 500 rounds of a 10 ms sleep plus 50 ms of looper time until the thumbnail is
        // set.
        for (int i = 0; i < 500 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10); // Picasso decodes on its own threads and batches on the clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        int colour = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(20, 20);
        // The list order of the two files is not fixed, so either colour is accepted.
        assertTrue(colour == Color.GREEN || colour == Color.MAGENTA);

        // Reads row 1's path from the adapter to know which colour the tap below loads.
        String loaded = ((PhotoItem) ((PhotoAdapter) list.getAdapter()).getItem(1)).getPath();
        // Tapping a row loads that file into the drawing view, closes the popup and shows save.
        item(list, 1).performClick();
        idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(shown(R.id.action_save));
        Bitmap drawn = drawing.getBitmap();
        assertEquals(loaded.endsWith(Color.GREEN + ".png") ? Color.GREEN : Color.MAGENTA,
                drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        RectF rect = drawing.getGestureRect();

        root.findViewById(R.id.action_save).performClick();
        idle();
        // Saving a loaded signature writes no new file, so the count stays 2, and the sticker is
        // still placed at the rect's corner.
        assertEquals(2, dir.listFiles().length);
        ViewGroup stickers = activity.findViewById(R.id.sticker_container);
        StickerView sticker = (StickerView) stickers.getChildAt(stickers.getChildCount() - 1);
        assertEquals(rect.left, sticker.getOptions().getOffsetX(), 0);
        assertEquals(rect.top, sticker.getOptions().getOffsetY(), 0);
    }

    @Test
    public void deleteShiftsTheRestAndDeletingTheLastClosesThePopupAndHidesHistory() throws Exception {
        saveSignature(Color.GREEN);
        saveSignature(Color.MAGENTA);
        openSignature();
        RecyclerView list = showHistory();
        // The delete icon removes the row's file and its row while the popup stays open.
        item(list, 0).findViewById(R.id.img_delete).performClick();
        idle();
        File[] left = dir.listFiles();
        assertEquals(1, left.length);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        item(list, 0).performClick(); // the row that moved up loads the file that is left
        idle();
        Bitmap drawn = drawing.getBitmap();
        // The loaded pixel's colour plus ".png" matches the remaining file's name, so row 0 now
        // maps to that file.
        assertEquals(left[0].getName(), drawn.getPixel(10, 10) + ".png");

        list = showHistory();
        item(list, 0).findViewById(R.id.img_delete).performClick();
        idle();
        // Deleting the last file closes the popup and hides the history button.
        assertEquals(0, dir.listFiles().length);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(shown(R.id.action_history));
    }

    @Test
    public void backAsksToConfirmOnlyWhileThereAreStrokes() {
        openSignature();
        stroke(20, 20, 60, 60);
        // With a stroke drawn, back shows a confirmation dialog instead of closing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button keeps the fragment open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SignatureFragment"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button closes the fragment but not the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SignatureFragment"));
        assertFalse(activity.isFinishing());

        openSignature();
        stroke(20, 20, 60, 60);
        root.findViewById(R.id.btn_undo).performClick();
        // Clears the recorded dialogs so the null check below sees only dialogs shown after this
        // point.
        ShadowDialog.reset();
        // After the only stroke is undone, cancel closes the fragment without asking.
        root.findViewById(R.id.action_cancel).performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SignatureFragment"));
        assertFalse(activity.isFinishing());
    }
}
