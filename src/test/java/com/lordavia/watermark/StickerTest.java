/*
 * Robolectric tests, drawn with native graphics, of the editor's sticker picker. Each test starts
 * EditActivity on a grey JPEG written to the cache directory and waits for the photo to show. It
 * then opens the picker with the add-sticker button and taps cells in the pager's grids. waitFor
 * keeps idling the main looper while background image loads and sticker placement finish.
 * assertLocked reads a cell's lock state from its thumbnail alpha and unlock icon. After each test
 * the premium purchase, recent stickers and unlock records are cleared, so one test's purchases
 * and unlocks cannot change the next test's grids.
 */
package com.lordavia.watermark;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;
import com.lordavia.watermark.adapter.StickerAdapter;
import com.lordavia.watermark.component.EditActivity;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.StickerItem;
import com.lordavia.watermark.widget.StickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sticker watermarks, locked stickers and unlocking, in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
    /**
     * Sticker URIs in the form StickerItem.getUri, the dialog arguments and the unlock records
     * use, so tests compare them as plain strings.
     */
    private static final String ASSET = "file:///android_asset/";
    private static final String CIRCLE = ASSET + "shapes/circle.png";
    private static final String SQUARE = ASSET + "shapes/square.png";
    private static final String STAR = ASSET + "symbols/star.png";

    /**
     * The controller is kept so a test can drive the activity through pause, stop, restart and
     * resume after setup, as leaving for the store does.
     */
    private ActivityController<EditActivity> controller;
    private EditActivity activity;
    /**
     * Placed stickers are counted as children of this container; tests compare against the count
     * taken before a tap, so any child already present does not matter.
     */
    private ViewGroup stickers;

    @Before
    public void openEditorWithPhoto() throws Exception {
        // The photo goes into a real file because the editor gets only a file URI in the "data"
        // extra and loads the image itself.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("data", Uri.fromFile(file).toString());
        // setup() runs create, start and resume; visible() attaches the window so views are laid
        // out and grid cells can be found and clicked.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup().visible();
        activity = controller.get();
        final ImageView photoView = activity.findViewById(R.id.photo);
        // The photo loads asynchronously, and later taps need a ready editor, so the test waits
        // until the photo view has a drawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photoView.getDrawable() != null;
            }
        });
        stickers = activity.findViewById(R.id.sticker_container);
    }

    @After
    public void reset() {
        // Purchases and both tables are reset after each test, so premium or earlier unlocks
        // cannot leave stickers unlocked in the next test.
        InAppBillingStore.setPurchased("premium", false);
        SQLiteDatabase db = WatermarkDbHelper.getInstance(activity).getWritableDatabase();
        db.delete("t_recent", null, null);
        db.delete("t_unlock_record", null, null);
    }

    @Test
    public void pickerShowsOneTabPerGroupWithThumbnailNameAndGrid() {
        openPicker();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // With no recent sticker saved, only the two asset groups get tabs; the next test shows a
        // Recent tab added in front after a sticker is used.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Shapes", tabName(tabs, 0));
        assertEquals("Symbols", tabName(tabs, 1));
        // Tab thumbnails load in the background, so the test waits for a drawable before reading
        // pixels.
        final ImageView thumb = tabs.getTabAt(1).getCustomView().findViewById(R.id.thumbnail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thumb.getDrawable() != null;
            }
        });
        // star.png, the symbols group's thumbnail
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The centre pixel is compared with the image's known colour, which shows the tab
        // thumbnail really came from that group's file.
        assertEquals(0xFFFDD835, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        RecyclerView grid = grid(0);
        // The first group's grid has four columns and holds four stickers.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void tappedStickerIsPlacedAndRecentTabComesFirstNewestFirst() {
        int before = stickers.getChildCount();
        openPicker();
        // Tab 0, position 0 is the circle in the Shapes group, and placing it adds exactly one
        // child to the container.
        tapAndWaitPlaced(0, 0, before + 1);
        StickerView placed = (StickerView) stickers.getChildAt(before);
        Bitmap circle = placed.getInnerBitmap();
        // The placed view's inner bitmap has the circle's colour at its centre, so the tapped file
        // was the one placed.
        assertEquals(0xFFE53935, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));
        openPicker();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // Reopening the picker after one use adds the Recent tab at index 0, which moves Shapes to
        // index 1.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Recent", tabName(tabs, 0));
        // Tab 1, position 1 is now the square, so after the second placement the recent list
        // should hold square then circle, newest first.
        tapAndWaitPlaced(1, 1, before + 2);
        openPicker();
        assertEquals(Arrays.asList(SQUARE, CIRCLE), uris(grid(0)));
    }

    @Test
    public void lockedStickerUnlocksByRatingAndStaysUnlocked() {
        openPicker();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView symbols = grid(1);
        // Position 0 is the star, which starts locked.
        assertLocked(symbols, 0, true);
        // cancel changes nothing
        tap(symbols, 1);
        dialogButton(R.id.btn_cancel);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dao().getUnlockedPaths().isEmpty());
        assertLocked(symbols, 1, true);
        // rate: the store page opens, the sticker unlocks in the open list and in the records
        tap(symbols, 0);
        // The dialog's arguments carry its type and the locked sticker's path; the same pair is
        // passed to setMarkSource in a later test.
        Bundle args = activity.getSupportFragmentManager().findFragmentByTag("ScreenAdDialogFragment").getArguments();
        assertEquals(2, args.getInt("dialog_type"));
        assertEquals(STAR, args.getString("resource_data"));
        dialogButton(R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Rating opens the store page for this app's own package through a market URI.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // The unlock is written at once, before any return from the store, and the open grid
        // redraws only the star as unlocked.
        assertEquals(Collections.singleton(STAR), dao().getUnlockedPaths());
        assertLocked(symbols, 0, false);
        assertLocked(symbols, 1, true);
        // on return the preview shows once, with the sticker's group
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MarkResourcePreviewDialog");
        assertTrue(((TextView) preview.getDialog().findViewById(R.id.tv_title)).getText().toString().endsWith(": Symbols"));
        preview.dismiss();
        // A second round trip after dismissing must not show the preview again, so the pending
        // preview is used up by its first showing.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MarkResourcePreviewDialog"));
        // next visit
        activity.onBackPressed();
        openPicker();
        symbols = grid(1);
        assertLocked(symbols, 0, false);
        assertLocked(symbols, 1, true);
    }

    @Test
    public void premiumUnlocksEveryStickerAndAPlacedOneGoes() {
        // With premium bought, every cell in the Symbols grid should show unlocked and a tap
        // should place its sticker.
        InAppBillingStore.setPurchased("premium", true);
        openPicker();
        RecyclerView symbols = grid(1);
        for (int i = 0; i < 3; i++) {
            assertLocked(symbols, i, false);
        }
        // Tab 1, position 2 is the third symbol; it would normally be locked, yet with premium a
        // tap places it.
        tapAndWaitPlaced(1, 2, stickers.getChildCount() + 1);
    }

    @Test
    public void unlockOfAnotherGroupThanTheOpenTabReachesThatGroup() {
        // Saving one recent sticker before opening the picker puts Recent at tab 0, so Symbols
        // becomes tab 2.
        ImageMark used = new ImageMark();
        used.setPath(CIRCLE);
        dao().saveRecent(used);
        openPicker();
        // the recent tab is open; the symbols tab is not built yet
        activity.setMarkSource(2, STAR);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singleton(STAR), dao().getUnlockedPaths());
        // The unlock must not add the star to the recent list, which still holds only the circle.
        assertEquals(Collections.singletonList(CIRCLE), uris(grid(0)));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // When the Symbols page is built later, it must already show the star unlocked and its
        // neighbour still locked.
        assertLocked(grid(2), 0, false);
        assertLocked(grid(2), 1, true);
    }

    @Test
    public void missingStickerFileAddsNoSticker() throws Exception {
        ImageMark gone = new ImageMark();
        // The path points at an asset file that does not exist, so loading it fails once it is
        // tapped from the recent tab.
        gone.setPath(ASSET + "shapes/gone.png");
        dao().saveRecent(gone);
        int before = stickers.getChildCount();
        openPicker();
        tap(grid(0), 0);
        // Nothing observable happens on failure, so the test waits a fixed twenty rounds of about
        // 50 ms each (about one second), then checks that no child was added.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(before, stickers.getChildCount());
    }

    @Test
    public void pickerLeftBeforeItsGroupsLoadFillsNothing() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected here instead of being run, so the test decides when the
        // group load runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        activity.findViewById(R.id.btn_add_sticker).performClick();
        ShadowLooper.idleMainLooper();
        // The single collected task is assumed to be the group load started by the add-sticker
        // click.
        loads.get(0).run(); // the groups load while the user leaves the picker
        // The back press and the load's result are both handled on this idle; the picker must
        // already be closed and must not build its tabs.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.sliding_tabs));
    }

    private WatermarkDao dao() {
        return WatermarkDao.getInstance(activity);
    }

    private void tapAndWaitPlaced(int tab, int position, final int count) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        tap(grid(tab), position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for an exact count, so a placement that adds two views fails by timeout.
                return stickers.getChildCount() == count;
            }
        });
    }

    private void tap(RecyclerView grid, int position) {
        // Works only for a cell that is laid out; a position off screen has no view holder, and
        // the test then fails with a NullPointerException.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void dialogButton(int id) {
        // Both the unlock dialog and its buttons are found through the dialog fragment's tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScreenAdDialogFragment");
        dialog.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertLocked(RecyclerView grid, int position, boolean locked) {
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // Locked means thumbnail alpha 0.5 and a visible unlock icon; unlocked means alpha 1 and a
        // hidden icon, with 0.01 tolerance on the alpha.
        assertEquals(locked ? 0.5f : 1f, cell.findViewById(R.id.thumbnail).getAlpha(), 0.01f);
        assertEquals(locked, cell.findViewById(R.id.img_unlock).getVisibility() == View.VISIBLE);
    }

    private static List<String> uris(RecyclerView grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Reads the adapter's items in order, so the list shows the grid's order, for example
            // newest first on the Recent tab.
            result.add(((StickerItem) ((StickerAdapter) grid.getAdapter()).getItem(i)).getUri());
        }
        return result;
    }

    private void openPicker() {
        activity.findViewById(R.id.btn_add_sticker).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
                // Tabs are filled only after the groups load in the background, so the test waits
                // until the first tab has its custom view, not just until the tab layout exists.
                return tabs != null && tabs.getTabCount() > 0 && tabs.getTabAt(0).getCustomView() != null;
            }
        });
    }

    private String tabName(TabLayout tabs, int i) {
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.name)).getText().toString();
    }

    private RecyclerView grid(int i) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Idling first commits pending fragment transactions, so the page fragment already has a
        // view when it is returned.
        ShadowLooper.idleMainLooper();
        // For a page that already exists, instantiateItem returns its fragment; for a page not
        // built yet, it builds one.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
        return page.getView().findViewById(R.id.list1);
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 200 rounds of 50 ms (about ten seconds); the real sleep gives background
            // loading threads time to work between looper idles.
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Any exception thrown by the condition becomes a test failure.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
