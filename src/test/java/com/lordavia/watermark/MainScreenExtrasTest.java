/*
 * Robolectric tests of the main screen's other features: the exit sheet, the rate prompt after
 * returning from another app, the "get more" links and their store fallbacks, the premium flag,
 * ads switched by configuration, album ad rows, and deleting photos from the WaterMark album. The
 * helpers idle the main looper after each start and click, so tests read results straight away.
 * useConfig edits the shared configuration in place and keeps a copy, which tearDown writes back
 * along with clearing the premium purchase. A SQLite media store with images and thumbnails tables
 * backs the album tests, and mediaStore() makes AsyncTasks run at once.
 */
package com.lordavia.watermark;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.lordavia.watermark.ad.AdManager;
import com.lordavia.watermark.adapter.NativeAdViewHolder;
import com.lordavia.watermark.adapter.PhotoAdapter;
import com.lordavia.watermark.component.MainActivity;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.config.Configuration;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.util.RateHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenExtrasTest {
    private static final String STORE_PAGE = "market://details?id=com.lordavia.watermark";
    /**
     * Set only by useConfig; null means the configuration was never changed.
     */
    private Configuration savedConfig;

    @After
    public void tearDown() {
        InAppBillingStore.setPurchased("premium", false);
        if (savedConfig != null) {
            // Copies the saved values back into the singleton's own object, which other code
            // holds.
            ConfigManager.getInstance().getConfiguration().copy(savedConfig);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    private static void click(View root, int id) {
        // NO_ID clicks root itself; performClick is true only when a click listener handled it.
        assertTrue((id == View.NO_ID ? root : root.findViewById(id)).performClick());
        idle();
    }

    private static Intent clickForIntent(MainActivity main, View root, int id) {
        click(root, id);
        // The activity the click started, or null if none.
        return shadowOf(main).getNextStartedActivity();
    }

    private static View content(MainActivity main) {
        return main.findViewById(android.R.id.content);
    }

    /** Back on the main screen: the exit sheet shows; returns its view. */
    private static View exitSheet(MainActivity main) {
        // A back key on the main screen opens the exit sheet instead of closing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        assertTrue(sheet.getDialog().isShowing());
        return sheet.getView();
    }

    @Test
    public void exitSheetBeforeRatingFinishesOrRates() {
        MainActivity first = startMain();
        // Before rating, cancel on the sheet closes the app.
        click(exitSheet(first), R.id.btn_cancel);
        assertTrue(first.isFinishing());

        MainActivity main = startMain();
        View sheet = exitSheet(main);
        assertTrue(sheet.findViewById(R.id.rate_prompt_layout).isShown());
        // Before rating, the sure button opens the store page, marks the app rated and keeps the
        // screen open.
        assertEquals(STORE_PAGE, clickForIntent(main, sheet, R.id.btn_sure).getDataString());
        assertTrue(RateHelper.isCommented(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitSheetAfterRatingFinishesOrStaysAndAsksForTheExitAd() {
        MainActivity main = startMain();
        // Marks the app rated, so the sheet shows its other form.
        RateHelper.rateApp(main);
        View sheet = exitSheet(main);
        assertEquals(View.GONE, sheet.findViewById(R.id.rate_prompt_layout).getVisibility());
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        // nativeAd is a private field of the sheet; set means an exit ad was requested, and the
        // container stays empty as no ad is delivered.
        assertNotNull(ReflectionHelpers.getField(f, "nativeAd"));
        assertEquals(0, ((ViewGroup) sheet.findViewById(R.id.ad_container)).getChildCount());
        // After rating, cancel closes only the sheet.
        click(sheet, R.id.btn_cancel);
        assertFalse(main.isFinishing());
        assertFalse(f.isAdded());

        // After rating, sure closes the app.
        click(exitSheet(main), R.id.btn_sure);
        assertTrue(main.isFinishing());
    }

    /** Leaves for the app pkg and comes back, up to 20 times, until a rate dialog shows. */
    private static AlertDialog returnFrom(String pkg, ActivityController<MainActivity> c) {
        // Fakes the task on top while the activity is away, as if the user had been in that app.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < 20; i++) {
            shadowOf(am).setTasks(Collections.singletonList(top));
            // A full pause, stop, restart and resume runs the code that checks where the user came
            // back from.
            c.pause().stop().restart().resume();
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may be an old dismissed one, so only a showing one counts.
            if (d != null && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        // Null when 20 returns showed no dialog.
        return null;
    }

    @Test
    public void startUpsCountedToThreeThenReturningFromAnotherAppAsksToRate() {
        // Set up but not made visible; returnFrom drives its lifecycle.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        // Makes the camera package an image-capture app, which the prompt must not follow.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(1, RateHelper.getStartUpTimes(main));
        // One start-up is too few to ask.
        assertNull(returnFrom("com.example.browser", c));
        for (int i = 0; i < 3; i++) {
            // Three more start-ups: four in all, yet the count reads 3, so it stops at 3.
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        assertEquals(3, RateHelper.getStartUpTimes(main));
        // Coming back from the camera app does not ask, even at three start-ups.
        assertNull(returnFrom("com.example.camera", c));

        AlertDialog rate = returnFrom("com.example.browser", c);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        // Once rated, returning never asks again.
        assertNull(returnFrom("com.example.browser", c));
    }

    private static View openGetMore(MainActivity main) {
        click(content(main), R.id.btn_more);
        // The GetMoreFragment's view.
        return main.getSupportFragmentManager().findFragmentByTag("GetMoreFragment").getView();
    }

    /** Installs an app whose activity views links of the given schemes. */
    private static void installViewer(String pkg, String... schemes) {
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity resolves only filters with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void getMoreOpensCouponPageProAppPublisherAppsAndRating() {
        // The store app is installed, so the pro link is sent to it by package.
        installViewer("com.android.vending", "market");
        MainActivity main = startMain();
        View more = openGetMore(main);
        assertEquals("http://coupon.example/", clickForIntent(main, more, R.id.btn_request_coupon).getDataString());
        Intent pro = clickForIntent(main, more, R.id.btn_download_directly);
        assertEquals("com.android.vending", pro.getPackage());
        assertEquals("market://details?id=com.lordavia.photo.watermark.pro", pro.getDataString());
        assertEquals("market://search?q=pub:Sample Studio", clickForIntent(main, more, R.id.btn_get_more_app).getDataString());
        assertEquals(STORE_PAGE, clickForIntent(main, more, R.id.btn_rate).getDataString());
        // Rating from this page marks the app rated too.
        assertTrue(RateHelper.isCommented(main));
    }

    @Test
    public void marketLinksGoToAnyStoreAppElseToTheStoreWebsite() {
        // With checks on, starting an activity nothing resolves throws, so the app has to fall
        // back to the https store pages.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("com.example.browser", "http", "https");
        MainActivity main = startMain();
        View more = openGetMore(main);
        assertEquals("https://play.google.com/store/search?q=pub:Sample Studio",
                clickForIntent(main, more, R.id.btn_get_more_app).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.watermark",
                clickForIntent(main, more, R.id.btn_rate).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.photo.watermark.pro",
                clickForIntent(main, more, R.id.btn_download_directly).getDataString());

        // Any other app viewing market links now counts, so the pro link goes out without a
        // package.
        installViewer("com.example.store", "market");
        Intent pro = clickForIntent(main, more, R.id.btn_download_directly);
        assertNull(pro.getPackage());
        assertEquals("market://details?id=com.lordavia.photo.watermark.pro", pro.getDataString());
    }

    @Test
    public void premiumGoesToTheStoreWhichLeavesItUnpaidUntilSetPaid() {
        MainActivity main = startMain();
        assertTrue(content(main).findViewById(R.id.btn_more).isShown());
        // The share button opens the store but buys nothing.
        click(content(main), R.id.btn_share);
        assertFalse(RateHelper.isPremium(main));
        assertTrue(content(main).findViewById(R.id.btn_share).isShown());

        InAppBillingStore.setPurchased("premium", true);
        assertTrue(RateHelper.isPremium(main));
        // A new main screen reads the purchase and hides share.
        View paid = content(startMain());
        assertEquals(View.GONE, paid.findViewById(R.id.btn_share).getVisibility());
        assertTrue(paid.findViewById(R.id.btn_more).isShown());
    }

    @Test
    public void adsFollowTheConfigSwitchesAndNeverFill() {
        // The default configuration turns off the banner and ad button, and the page's ad
        // container stays empty.
        MainActivity off = startMain();
        assertEquals(View.GONE, off.findViewById(R.id.banner_ad).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.btn_ad).getVisibility());
        assertEquals(0, ((ViewGroup) openGetMore(off).findViewById(R.id.ad_container)).getChildCount());

        useConfig("{showAd:true,showBanner:true,showInterstitialFrequency:2}");
        MainActivity main = startMain();
        ViewGroup banner = main.findViewById(R.id.banner_ad);
        assertTrue(banner.isShown());
        AdManager ads = AdManager.getInstance();
        // With frequency 2 the first call does not ask for an interstitial and the second does.
        ads.shouldShowInterstitial(main);
        assertTrue(ads.shouldShowInterstitial(main));
        click(content(main), R.id.btn_ad); // the interstitial is asked for: the count starts again
        assertFalse(ads.shouldShowInterstitial(main));
        ViewGroup nativeAds = openGetMore(main).findViewById(R.id.ad_container);
        assertTrue(nativeAds.getChildAt(0) instanceof NativeExpressAdView);
        idle();
        // Ads never fill here, so neither ad view gets content.
        assertEquals(0, ((ViewGroup) nativeAds.getChildAt(0)).getChildCount());
        assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());
    }

    private void useConfig(String json) {
        Configuration conf = ConfigManager.getInstance().getConfiguration();
        savedConfig = new Configuration();
        savedConfig.copy(conf);
        // Overwrites the live configuration; fields missing from the JSON take what Gson gives a
        // fresh Configuration.
        conf.copy(new Gson().fromJson(json, Configuration.class));
    }

    @Test
    public void albumAdRowsShowTheirOwnAdWhenTheirRowsAreReused() throws Exception {
        // One photo in DCIM/Camera gives a single album.
        addPhoto(mediaStore(), Environment.DIRECTORY_DCIM, "Camera/1.jpg", 1);
        // Interval 1 puts an ad row around every album row.
        useConfig("{showAd:true,listNativeAdInterval:1}");
        MainActivity main = startMain();
        click(content(main), R.id.btn_gallery);
        RecyclerView albums = main.getSupportFragmentManager().findFragmentByTag("AlbumFragment").getView().findViewById(R.id.list);
        // ad, Camera, ad: the first ad row is reused for the last ad, whose view moves to it
        RecyclerView.Adapter adapter = albums.getAdapter();
        NativeAdViewHolder first = (NativeAdViewHolder) albums.findViewHolderForAdapterPosition(0);
        View lastAd = ((NativeAdViewHolder) albums.findViewHolderForAdapterPosition(2)).adContainer.getChildAt(0);
        // Binding the first ad holder to position 2 moves that position's ad view into it.
        adapter.bindViewHolder(first, 2);
        assertSame(lastAd, first.adContainer.getChildAt(0));
        // The moved ad view replaces, not joins, any earlier child.
        assertEquals(1, first.adContainer.getChildCount());
        // View type 1 is the ad row; a fresh holder bound to position 2 takes the same ad view.
        NativeAdViewHolder created = (NativeAdViewHolder) adapter.createViewHolder(albums, 1);
        adapter.bindViewHolder(created, 2);
        assertSame(lastAd, created.adContainer.getChildAt(0));
    }

    /** The device's media store: images and their thumbnails. */
    public static class MediaStoreProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            db.execSQL("create table images (_id integer primary key, _data text, orientation int, _size int, datetaken int)");
            db.execSQL("create table thumbnails (_id integer primary key, image_id int)");
            return true;
        }

        /**
         * Thumbnail URIs have a "thumbnails" segment; every other URI maps to images.
         */
        static String table(Uri uri) {
            return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String sort) {
            return db.query(table(uri), columns, where, args, null, null, sort);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Rows keep the _id given, so the returned URI ends in that id.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        public int delete(Uri uri, String where, String[] args) {
            // Deletes pass straight through; the WaterMark test relies on them.
            return db.delete(table(uri), where, args);
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        public String getType(Uri uri) { return null; }
    }

    /** Background tasks run at once, and the media store is readable: returns its resolver. */
    private static ContentResolver mediaStore() {
        // Runs AsyncTasks on the calling thread, so loads finish before the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered under "media", MediaStore's authority.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        return app.getContentResolver();
    }

    private static void addPhoto(ContentResolver cr, String dir, String name, long id) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        // An empty file is enough: only its path is stored.
        new FileOutputStream(file).close();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_data", file.getPath());
        // datetaken is 10 - id, so a lower id is newer: id 1 is 9 and id 3 is 7.
        v.put("datetaken", 10 - id);
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static long[] ids(Cursor cursor) {
        long[] ret = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            // Reads the first column of each row; the cursor is closed afterwards.
            ret[i] = cursor.getLong(0);
        }
        cursor.close();
        return ret;
    }

    /** Main screen "gallery", then the album of that name: returns the photo grid's fragment. */
    private static Fragment openAlbum(MainActivity main, String name) {
        click(content(main), R.id.btn_gallery);
        RecyclerView albums = main.getSupportFragmentManager().findFragmentByTag("AlbumFragment").getView().findViewById(R.id.list);
        // Searches only the rows laid out on screen and clicks each one with that title.
        for (int i = 0; i < albums.getChildCount(); i++) {
            if (name.contentEquals(((TextView) albums.getChildAt(i).findViewById(R.id.title)).getText())) {
                albums.getChildAt(i).performClick();
                idle();
            }
        }
        return main.getSupportFragmentManager().findFragmentByTag("PhotoFragment");
    }

    private static MenuItem manageItem(Fragment photos) {
        return ((Toolbar) photos.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_manage);
    }

    @Test
    public void watermarkAlbumDeletesSelectedPhotosOtherAlbumsCannot() throws Exception {
        ContentResolver cr = mediaStore();
        for (int id = 1; id <= 3; id++) {
            addPhoto(cr, Environment.DIRECTORY_PICTURES, "WaterMark/photo " + id, id); // no dot, a space
            ContentValues thumb = new ContentValues();
            // Thumbnail rows point at another photo: id 1 to 2, 2 to 3, 3 to 1.
            thumb.put("image_id", id % 3 + 1);
            cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        }
        addPhoto(cr, Environment.DIRECTORY_DCIM, "Camera/4.jpg", 4);

        MainActivity main = startMain();
        // Photos in albums other than WaterMark cannot be managed.
        assertFalse(manageItem(openAlbum(main, "Camera")).isVisible());
        // Two backs close the grid and the album list.
        main.onBackPressed();
        main.onBackPressed();
        idle();

        Fragment photos = openAlbum(main, "WaterMark");
        View actions = manageItem(photos).getActionView();
        RecyclerView grid = photos.getView().findViewById(R.id.list);
        click(actions, R.id.btn_manage);
        click(grid.getChildAt(0), View.NO_ID);
        // Cancel ends manage mode and clears the selection.
        click(actions, R.id.btn_cancel);
        assertFalse(grid.getChildAt(0).findViewById(R.id.img_checked).isShown());
        click(actions, R.id.btn_manage);
        assertTrue(actions.findViewById(R.id.btn_ok).isShown());
        // Position 1 is clicked twice and ends unselected, leaving positions 0 and 2 (ids 1 and 3,
        // the newest first).
        for (int position : new int[]{0, 2, 1, 1}) {
            click(grid.getChildAt(position), View.NO_ID);
        }
        assertTrue(grid.getChildAt(2).findViewById(R.id.img_checked).isShown());
        assertFalse(grid.getChildAt(1).findViewById(R.id.img_checked).isShown());
        // OK asks for confirmation before deleting.
        click(actions, R.id.btn_ok);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // removeSelected takes position 0, then 2 shifted to 1 by the first removal
        assertEquals(1, grid.getAdapter().getItemCount());
        // Only id 2 is left.
        assertEquals(2, ((PhotoItem) ((PhotoAdapter) grid.getAdapter()).getItem(0)).getId());
        // The image rows of ids 1 and 3 are gone; the Camera photo stays.
        assertArrayEquals(new long[]{2, 4}, ids(cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, "_id")));
        // The thumbnail rows for images 3 and 1 are gone, leaving the one pointing at image 2.
        assertArrayEquals(new long[]{2}, ids(cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{"image_id"}, null, null, null)));
        assertFalse(actions.findViewById(R.id.btn_ok).isShown());
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/WaterMark");
        // The files are deleted from the folder too.
        assertArrayEquals(new String[]{"photo 2"}, album.list());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast announces the change so album lists reload.
        assertEquals("com.lordavia.photo.watermark.action.photomarked", sent.get(sent.size() - 1).getAction());
    }
}
