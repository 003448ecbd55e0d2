/*
 * Robolectric tests, drawn with native graphics, of text and date watermarks in the editor. Most
 * tests start EditActivity on a blue PNG in the files directory. They open the text list, the text
 * editor and the date list by clicking buttons, and they find those fragments by tag. They then
 * check the DAO's rows and the placed StickerViews' bitmaps. The ink helper reduces a bitmap to
 * the box, colour and count of its drawn pixels, so renders are compared without exact reference
 * images. Other tests exercise TextMark.render, ColorPickerActivity and WatermarkDao directly.
 */
package com.lordavia.watermark;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.component.EditActivity;
import com.lordavia.watermark.component.edit.TextMarkEditFragment;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;
import com.lordavia.watermark.provider.TextMark;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text and date marks in the editor (EditActivity started with a photo, as MainActivity does),
 * the colour picker, TextMark.render and the text marks' storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextMarkTest {
    private EditActivity activity;
    private WatermarkDao dao;

    @Before
    public void clearDatabase() {
        // The database helper is a process-wide singleton, so its rows outlive a test.
        SQLiteDatabase db = WatermarkDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Recent and unlock rows are cleared as well as text marks, so counts and list positions
        // in each test start from empty tables.
        for (String table : new String[]{"t_text_mark", "t_recent", "t_unlock_record"}) db.delete(table, null, null);
        dao = WatermarkDao.getInstance(RuntimeEnvironment.getApplication());
    }

    private void openEditor() throws Exception {
        // The photo is saved as PNG at quality 100, so its pixels stay exactly blue when the
        // editor reads it back through the file URI in the "data" extra.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity = Robolectric.buildActivity(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditActivity.class).putExtra("data", "file://" + photo.getPath())).setup().visible().get();
        // Polls up to 500 times, 10 ms apart (about five seconds), until the photo view has a
        // drawable, because the editor loads the image off the main thread.
        for (int i = 0; i < 500 && ((ImageView) activity.findViewById(R.id.photo)).getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <F extends Fragment> F fragment(String tag) {
        // Idling first runs pending fragment transactions from the click before, so a fragment
        // just opened or closed is found or gone; a missing tag returns null.
        idle();
        return (F) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View view(String tag, int id) {
        return fragment(tag).getView().findViewById(id);
    }

    private View row(String tag, int position) {
        RecyclerView list = (RecyclerView) view(tag, R.id.list);
        // Width is exactly 320 and height is left unspecified; layout then gives the list 2000
        // pixels of height, so it binds every row and view holders exist for the positions asked.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v) {
        // Takes either the TextView itself or a row that holds a tv_text view.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.tv_text))).getText().toString();
    }

    /** The movable sticker views (the free edition's logo is not). */
    private List<StickerView> stickers() {
        List<StickerView> views = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.sticker_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            StickerView v = (StickerView) container.getChildAt(i);
            // Only views that can be edited are counted, so the free edition's logo never changes
            // the counts.
            if (v.isAllowEdit()) views.add(v);
        }
        return views;
    }

    private static TextMark mark(String text) {
        TextMark mark = new TextMark();
        mark.setText(text);
        return mark;
    }

    /** Left, top, right, bottom of the drawn pixels, the colour of an opaque one, their count. */
    private static int[] ink(Bitmap b) {
        // Left and top start at the width and height and right and bottom start at -1, so the
        // first drawn pixel sets all four. Example: one pixel at (3, 2) gives {3, 2, 3, 2, its
        // colour, 1}. With nothing drawn the box stays reversed, the count stays 0, and so does
        // the colour.
        int[] r = {b.getWidth(), b.getHeight(), -1, -1, 0, 0};
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int pixel = b.getPixel(x, y);
                if (Color.alpha(pixel) == 0) continue;
                r[0] = Math.min(r[0], x); r[1] = Math.min(r[1], y);
                r[2] = Math.max(r[2], x); r[3] = Math.max(r[3], y);
                r[5]++;
                // Only fully opaque pixels are kept as the colour, so anti-aliased edges cannot
                // change it; the last opaque pixel in row order wins.
                if (Color.alpha(pixel) == 255) r[4] = pixel;
            }
        return r;
    }

    private void openNewTextEditor() {
        activity.findViewById(R.id.btn_add_text).performClick();
        // The new-text button is found without its own idle, because view() idles before the
        // lookup.
        view("TextMarkFragment", R.id.btn_new_text).performClick();
    }

    /** Sets text and size in the open text editor, and saves. */
    private void save(String text, int sizeProgress) {
        // Passing null keeps the text already in the editor, as edits of a placed mark do.
        if (text != null) ((EditText) view("TextMarkEditFragment", R.id.et_text)).setText(text);
        ((SeekBar) view("TextMarkEditFragment", R.id.sb_text_size)).setProgress(sizeProgress);
        view("TextMarkEditFragment", R.id.action_save).performClick();
        idle();
    }

    @Test
    public void textListPlacesEditsAndRemovesSavedMarks() throws Exception {
        // Saved in this order, the marks are listed newest first, so row 0 shows the third one.
        for (String text : new String[]{"first", "second", "third"}) dao.saveTextMark(mark(text));
        openEditor();
        activity.findViewById(R.id.btn_add_text).performClick();
        assertEquals("third", text(row("TextMarkFragment", 0)));
        // Removing row 1 (the second mark) leaves two rows, and the DAO now lists third then
        // first.
        row("TextMarkFragment", 1).findViewById(R.id.img_remove).performClick();
        assertEquals(2, ((RecyclerView) view("TextMarkFragment", R.id.list)).getAdapter().getItemCount());
        assertEquals("first", dao.getTextMarks().get(1).getText());

        // The edit icon opens the editor filled with that row's text; back closes it without
        // saving.
        row("TextMarkFragment", 1).findViewById(R.id.img_edit).performClick();
        assertEquals("first", text(view("TextMarkEditFragment", R.id.et_text)));
        activity.onBackPressed();
        assertNull(fragment("TextMarkEditFragment"));

        // Tapping a row places the mark as one sticker, closes the list and shows the editor's
        // edit action.
        row("TextMarkFragment", 0).performClick();
        assertNull(fragment("TextMarkFragment"));
        assertEquals(1, stickers().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_edit).getVisibility());

        openNewTextEditor();
        // A new text editor opens empty, even though a mark was edited a moment before.
        assertEquals("", text(view("TextMarkEditFragment", R.id.et_text)));
    }

    @Test
    public void editorSavesANewMarkWithFontSizeAndColourAndPlacesIt() throws Exception {
        openEditor();
        openNewTextEditor();
        // Text made only of spaces is neither saved nor placed.
        save("  ", 20);
        assertTrue(dao.getTextMarks().isEmpty());
        assertTrue(stickers().isEmpty());

        // Row 1 of the editor's font list is expected to set the serif typeface checked below.
        row("TextMarkEditFragment", 1).performClick();
        view("TextMarkEditFragment", R.id.btn_text_color).performClick();
        // The colour button starts ColorPickerActivity for a result with request code 6; the
        // result is sent back with the same _caller the request carried.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ColorPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(6, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("_caller", pick.intent.getStringExtra("_caller")).putExtra("_color", Color.RED));
        // The test expects size progress 50 to be stored as text size 60.
        save("Hello", 50);

        TextMark saved = dao.getTextMarks().get(0);
        assertEquals("Hello", saved.getText());
        assertEquals(60, saved.getTextSize(), 0);
        assertEquals("serif", saved.getTextFacePath());
        assertEquals(Color.RED, saved.getTextColor());
        assertNull(fragment("TextMarkEditFragment"));
        // The placed sticker is drawn with the chosen colour, read from its opaque pixels.
        assertEquals(Color.RED, ink(stickers().get(0).getBitmap())[4]);
    }

    @Test
    public void aPlacedStickersEditButtonEditsItInPlace() throws Exception {
        openEditor();
        openNewTextEditor();
        save("Hi", 10);
        StickerView sticker = stickers().get(0);
        // Before the edit, the sticker draws white, which is the default colour here.
        int[] before = ink(sticker.getBitmap());
        assertEquals(Color.WHITE, before[4]);

        activity.findViewById(R.id.action_edit).performClick();
        assertEquals("Hi", text(view("TextMarkEditFragment", R.id.et_text)));
        ((TextMarkEditFragment) fragment("TextMarkEditFragment")).setTextColor(Color.RED);
        save(null, 10);
        assertNull(fragment("TextMarkEditFragment"));
        // The same StickerView instance is redrawn; no second sticker is added.
        assertEquals(Collections.singletonList(sticker), stickers());
        before[4] = Color.RED;
        // Only the colour may change: the box and the pixel count must match the earlier render
        // exactly.
        assertArrayEquals(before, ink(sticker.getBitmap()));
        // The edit updates the existing row instead of adding a second one.
        assertEquals(1, dao.getTextMarks().size());
        assertEquals(Color.RED, dao.getTextMarks().get(0).getTextColor());
    }

    @Test
    public void aSizeChangeRerendersAtTheSamePlace() throws Exception {
        openEditor();
        openNewTextEditor();
        save("Hi", 10);
        StickerView sticker = stickers().get(0);
        // The sticker is moved first, so the check below shows the re-render keeps its moved place
        // rather than a default one.
        sticker.translateBy(-80, -60);
        int[] before = ink(sticker.getBitmap());
        activity.findViewById(R.id.action_edit).performClick();
        save(null, 40);
        int[] after = ink(sticker.getBitmap());
        // Size progress goes from 10 to 40; the drawn box must grow to more than twice its width,
        // while its left and top move less than 6 pixels.
        assertTrue(after[2] - after[0] > 2 * (before[2] - before[0]));
        assertTrue(Math.abs(after[0] - before[0]) < 6 && Math.abs(after[1] - before[1]) < 6);
    }

    @Test
    public void renderDrawsSizeColourTypefaceBoldAlignmentAndWraps() {
        // A bare Activity is enough as the render context; it is built but never started.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        TextMark mark = mark("Watermark text");
        mark.setTextColor(Color.GREEN);
        Bitmap plain = mark.render(context);
        int[] plainInk = ink(plain);
        assertEquals(Color.GREEN, plainInk[4]);
        mark.setTextSize(72);
        // A size-72 render must be more than 1.8 times the default width, which shows the size
        // reaches the bitmap.
        assertTrue(mark.render(context).getWidth() > 1.8 * plain.getWidth());
        mark.setTextSize(36);
        mark.setBold(true);
        // Bold must add more than 20 percent to the count of drawn pixels at the same size.
        assertTrue(ink(mark.render(context))[5] > plainInk[5] * 1.2);
        mark.setBold(false);
        mark.setTextFacePath("monospace");
        // The monospace face must change the width; resetting the face path to null afterwards
        // returns to the default.
        assertNotEquals(plain.getWidth(), mark.render(context).getWidth());
        mark.setTextFacePath(null);

        // The second line, "ab", is short, so its left edge shows the alignment.
        mark.setText("Watermark text\nab");
        Bitmap left = mark.render(context);
        mark.setAlignment(2);
        Bitmap right = mark.render(context);
        int h = left.getHeight() / 2;
        // Only the lower half is checked, where "ab" sits. With alignment 2, its left edge must
        // lie more than half the bitmap's width further right than in the left-aligned render.
        assertTrue(ink(Bitmap.createBitmap(right, 0, h, right.getWidth(), h))[0]
                > ink(Bitmap.createBitmap(left, 0, h, left.getWidth(), h))[0] + left.getWidth() / 2);

        mark.setText("Watermark text");
        // Example: if the plain render is 300 pixels wide, the limit is 200, and the result must
        // be exactly 200 wide and at least twice as tall, so the text wrapped onto a further line.
        mark.setMaxWidth(plain.getWidth() * 2 / 3);
        Bitmap wrapped = mark.render(context);
        assertEquals(plain.getWidth() * 2 / 3, wrapped.getWidth());
        assertTrue(wrapped.getHeight() >= 2 * plain.getHeight());
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time act as a tap for the colour wheel and the
        // slider.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colorPickerSeedsPicksAndReturnsColourAndCaller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class)
                .putExtra("_color", Color.RED).putExtra("_caller", "TextMarkEditFragment");
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().visible().get();
        ColorPickerView wheel = picker.findViewById(R.id.color_picker_view);
        // The wheel starts on the colour passed in _color.
        assertEquals(Color.RED, wheel.getSelectedColor());
        // A tap at the left edge, halfway down the wheel, selects cyan.
        touch(wheel, 0, wheel.getHeight() / 2f);
        assertEquals(Color.CYAN, wheel.getSelectedColor());
        View slider = picker.findViewById(R.id.v_lightness_slider);
        // The lightness slider's left end gives black and its right end gives back cyan.
        touch(slider, 0, slider.getHeight() / 2f);
        assertEquals(Color.BLACK, wheel.getSelectedColor());
        touch(slider, slider.getWidth(), slider.getHeight() / 2f);
        assertEquals(Color.CYAN, wheel.getSelectedColor());

        picker.findViewById(R.id.btn_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // OK returns the picked colour together with the caller tag it received, so the result can
        // be sent to the right fragment.
        assertEquals(Color.CYAN, shadowOf(picker).getResultIntent().getIntExtra("_color", 0));
        assertEquals("TextMarkEditFragment", shadowOf(picker).getResultIntent().getStringExtra("_caller"));

        // Started with no extras, the picker still lays out; cancel then finishes it with
        // RESULT_CANCELED and no result intent.
        picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get(); // no extras
        picker.findViewById(R.id.btn_cancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void dateMarksFollowBothPickersAndPlaceAText() throws Exception {
        openEditor();
        activity.findViewById(R.id.btn_add_date).performClick();
        // The date list offers six formats.
        assertEquals(6, ((RecyclerView) view("DateTimeMarkFragment", R.id.list)).getAdapter().getItemCount());
        view("DateTimeMarkFragment", R.id.btn_choose_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so index 2 shows as the third month in the row below.
        datePicker.updateDate(2021, 2, 4);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view("DateTimeMarkFragment", R.id.btn_choose_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 9);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 3 uses a format with both the date and the time, zero-padded; the time button shows
        // only the chosen time.
        assertEquals("2021-03-04 07:09", text(row("DateTimeMarkFragment", 3)));
        assertEquals("07:09", text(view("DateTimeMarkFragment", R.id.btn_choose_time)));

        // Tapping that row places it as one text sticker and closes the date list.
        row("DateTimeMarkFragment", 3).performClick();
        assertNull(fragment("DateTimeMarkFragment"));
        assertEquals(1, stickers().size());
    }

    @Test
    public void daoUpsertsByCodeDeletesWithRecentRowAndListsVisibleNewestFirst() {
        TextMark a = mark("a");
        dao.saveTextMark(a);
        dao.saveTextMark(mark("b"));
        a.setText("a2");
        // Saving the same object again updates its row by its code, so two rows remain.
        dao.saveTextMark(a);
        List<TextMark> marks = dao.getTextMarks();
        assertEquals(2, marks.size());
        assertEquals("b", marks.get(0).getText());
        // The updated mark stays behind "b", so listing order does not follow the last save.
        assertEquals("a2", marks.get(1).getText());

        // A row inserted straight into the table with visible 0 must be left out of getTextMarks.
        ContentValues hidden = new ContentValues();
        hidden.put("_code", "h");
        hidden.put("_text", "hidden");
        hidden.put("visible", 0);
        WatermarkDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("t_text_mark", null, hidden);
        assertEquals(2, dao.getTextMarks().size());

        dao.saveRecent(a);
        // After deleteMark the list is down to one row, and saveRecent for the deleted mark
        // returns false.
        dao.deleteMark(a);
        assertEquals(1, dao.getTextMarks().size());
        assertFalse(dao.saveRecent(a));
    }
}
