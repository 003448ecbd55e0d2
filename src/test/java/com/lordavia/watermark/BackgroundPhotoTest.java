/*
 * Robolectric tests that drive the main screen and the editor through the album list, the photo
 * grid, the camera and photos added as stickers, against an in-memory media store that setUp fills
 * with three generated images. AsyncTask work goes to a paused executor, so nothing in the
 * background runs until waitFor or settle pumps that executor and the main looper; each test calls
 * them between actions. list and row wait for a fragment or view holder to exist, pick clicks an
 * album row and then a photo, and capture plays the camera app. Pixel checks go through
 * assertColor because JPEG compression shifts colours slightly.
 */
package com.lordavia.watermark;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.*;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.lordavia.watermark.component.*;
import com.lordavia.watermark.widget.StickerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.Map;
import java.util.concurrent.*;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Albums, the photo grid, the camera, and photos as marks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundPhotoTest {
    /** The device's media store: the images of the files the test writes. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Created with a null path, so the database lives in memory and is new for each provider
         * built in setUp; photo() inserts rows through this field directly.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // Only _id has a type; orientation is never filled by the test, so it stays null in
            // every row.
            db.execSQL("create table images (_id integer primary key, _data, orientation, _size, datetaken)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The URI is ignored and the projection, selection, arguments and sort order go
            // straight to the images table, with no grouping.
            return db.query("images", p, s, a, null, null, o);
        }
        /**
         * The write operations do nothing, which is why photo() writes to db rather than through
         * the ContentResolver.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queues AsyncTask work instead of running it; only runAll, called from waitFor and settle,
     * executes it.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private MediaStoreProvider media;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Sends every AsyncTask in the app to the paused executor above.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Registers the provider under the "media" authority, the one MediaStore queries use, so
        // the app's image queries land in this table.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // All generated photos live under this folder, so a path reads like root +
        // "/DCIM/Camera/c1.jpg".
        root = app.getExternalFilesDir(null);
        // Two folders named Camera hold c1 (taken 300) and c2 (taken 100), and WaterMark holds one
        // PNG (taken 200); c1, the newer, is grid position 0 in the later tests.
        photo("DCIM/Camera/c1.jpg", Color.RED, 1000, 600, 300);
        photo("Pictures/WaterMark/w1.png", Color.BLUE, 60, 60, 200);
        photo("DCIM/Camera/c2.jpg", Color.GREEN, 120, 80, 100);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Gives the capture intent a handler, so the app's camera button has an activity to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Capture"));
        // FileProvider caches its roots statically, but each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void galleryListsOneRowPerFolderAndReloadsWhenPhotoMarked() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_gallery).performClick();
        RecyclerView albums = list(main, "AlbumFragment");
        // Row 0 is the Camera folder with two photos and row 1 the WaterMark folder, as the
        // asserts below require.
        View camera = row(albums, 0), watermark = row(albums, 1);
        assertEquals(2, albums.getAdapter().getItemCount());
        assertEquals("Camera 2", text(camera));
        assertEquals("WaterMark 1", text(watermark));
        assertEquals(app.getColor(R.color.colorAccent), ((TextView) watermark.findViewById(R.id.title)).getCurrentTextColor());
        // The PNG marker shows on the WaterMark row, whose only photo is a PNG, and stays hidden
        // on the Camera row of JPEGs.
        assertEquals(View.VISIBLE, watermark.findViewById(R.id.tv_png).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.tv_png).getVisibility());
        // Covers: the JPEG through UriRequestHandler's thumbnail URI, the small PNG by its path.
        waitFor(() -> pixel(camera) != 0 && pixel(watermark) != 0);
        assertColor(Color.RED, pixel(camera));
        assertColor(Color.BLUE, pixel(watermark));

        // Newest photo (taken 400) in a second Camera folder; the asserts below expect it as its
        // own album, "Camera 1", listed ahead of "Camera 2".
        photo("Card/Camera/d1.jpg", Color.GRAY, 30, 30, 400); // another folder of the same name
        // The photomarked broadcast makes the album list reload; the reload is asynchronous, hence
        // the waitFor.
        app.sendBroadcast(new Intent("com.lordavia.photo.watermark.action.photomarked"));
        waitFor(() -> albums.getAdapter().getItemCount() == 3 && "Camera 1".equals(text(row(albums, 0))));
        assertEquals("Camera 2", text(row(albums, 1)));
    }

    @Test
    public void storagePermissionIsAskedThenListsOrLeadsToSettings() throws Exception {
        // Undoes the grant from setUp so opening the gallery has to ask first.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        String[] read = {READ_EXTERNAL_STORAGE};
        MainActivity main = startMain();
        main.findViewById(R.id.btn_gallery).performClick();
        RecyclerView albums = list(main, "AlbumFragment");
        // Runs pending work so the permission request has been made before it is inspected.
        settle();
        // 9 is the request code the gallery uses for storage; the results below are fed back with
        // the same code.
        assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);
        // Takes the dialog's activity off the started list so the later getNextStartedActivity
        // returns the settings screen.
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission dialog
        // While denied, the album list stays empty.
        assertEquals(0, albums.getAdapter().getItemCount());

        // Denied with a rationale: nothing more; denied without: the way to the app's settings.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // With a rationale allowed, a denial shows no dialog.
        pm.setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(9, read, new int[]{PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
        pm.setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // With no rationale the user chose never to be asked, so a dialog offers the way to the
        // app's settings.
        main.onRequestPermissionsResult(9, read, new int[]{PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this package, through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granting and replaying the result loads the two album folders from setUp.
        shadowOf(app).grantPermissions(read);
        main.onRequestPermissionsResult(9, read, new int[]{PERMISSION_GRANTED});
        waitFor(() -> albums.getAdapter().getItemCount() == 2);
    }

    @Test
    public void albumPhotoOpensEditorWithItSampledToScreen() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_gallery).performClick();
        // Album 0 is Camera and photo 0 its newest, c1, which opens the editor.
        pick(main, "AlbumFragment", 0, 0);
        RecyclerView grid = list(main, "PhotoFragment");
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("file://" + root + "/DCIM/Camera/c1.jpg", edit.getStringExtra("data"));

        // The editor is started by hand from the intent that MainActivity sent, since Robolectric
        // does not start it.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().visible().get();
        waitFor(() -> background(editor) != null);
        assertEquals(250, background(editor).getWidth()); // 1000x600 sampled by 4 to fit 320x470
        assertEquals(150, background(editor).getHeight());
        // (100, 70) lies inside the 250x150 bitmap.
        assertColor(Color.RED, background(editor).getPixel(100, 70));

        // The album list and the photo grid, opened again, start no new image loaders.
        long loaders = loaderThreads();
        // Two backs close the photo grid and then the album list.
        main.onBackPressed();
        main.onBackPressed();
        settle();
        main.findViewById(R.id.btn_gallery).performClick();
        pick(main, "AlbumFragment", 0, 0);
        assertEquals(loaders, loaderThreads());
    }

    private static long loaderThreads() {
        // Counts every live thread in the JVM with this exact name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void cameraAsksPermissionThenOpensEditorWithCapturedPhoto() throws Exception {
        // Denied first, so the capture button has to request it.
        shadowOf(app).denyPermissions(CAMERA);
        String[] camera = {CAMERA};
        MainActivity main = startMain();
        main.findViewById(R.id.btn_capture).performClick();
        // 34 is the camera permission's request code, replayed below as granted.
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission dialog
        shadowOf(app).grantPermissions(camera);
        main.onRequestPermissionsResult(34, camera, new int[]{PERMISSION_GRANTED});
        // After the grant the app starts the camera with request code 4, which capture() checks
        // before writing the photo.
        String path = capture(main, 4, Color.CYAN);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The editor receives the captured file's own path under the app's files folder, not the
        // content URI.
        assertEquals(path, edit.getStringExtra("data"));
    }

    @Test
    public void editorChangesBackgroundAndAddsPhotosAsMarks() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        // Starts on c2 (120x80) so each background change below can be told apart by its width.
        EditActivity editor = startEditor("file://" + root + "/DCIM/Camera/c2.jpg");
        editor.findViewById(R.id.btn_select_photo).performClick();
        // Album 0, photo 0 inside the editor's picker is c1, which samples to 250 wide as in the
        // album test.
        pick(editor, "sub#AlbumFragment", 0, 0);
        waitFor(() -> background(editor).getWidth() == 250);
        assertColor(Color.RED, background(editor).getPixel(10, 10));

        editor.findViewById(R.id.btn_capture).performClick();
        // The 100x50 capture needs no sampling, so the new background is 100 wide.
        capture(editor, 4, Color.CYAN);
        waitFor(() -> background(editor).getWidth() == 100);
        assertColor(Color.CYAN, background(editor).getPixel(10, 10));

        ViewGroup stickers = editor.findViewById(R.id.sticker_container);
        int before = stickers.getChildCount();
        editor.findViewById(R.id.btn_add_photo).performClick();
        // Album 1, photo 0 is the blue WaterMark PNG, added as a sticker rather than as the
        // background.
        pick(editor, "sub#AlbumFragment", 1, 0);
        waitFor(() -> stickers.getChildCount() == before + 1);
        assertColor(Color.BLUE, ((StickerView) stickers.getChildAt(before)).getInnerBitmap().getPixel(5, 5));
        // Adding a photo sticker makes the save action visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.action_save).getVisibility());

        editor.findViewById(R.id.btn_capture_photo).performClick();
        // Request code 3 is the capture that adds a sticker rather than replacing the background.
        capture(editor, 3, Color.MAGENTA);
        waitFor(() -> stickers.getChildCount() == before + 2);
        assertColor(Color.MAGENTA, ((StickerView) stickers.getChildAt(before + 1)).getInnerBitmap().getPixel(5, 5));
    }

    @Test
    public void gifBackgroundIsItsFirstFrameSavedAsPngOnlyWhenTransparent() throws Exception {
        // Runs the same GIF twice, once marked transparent and once not, with a new editor each
        // time.
        for (boolean transparent : new boolean[]{true, false}) {
            // 1x1, colour 0 red and 1 white, its pixel colour 0, transparent or not
            EditActivity editor = startEditor(file(transparent + ".gif", new byte[]{'G', 'I', 'F', '8', '9', 'a',
                    1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0, -1, -1, -1,
                    0x21, (byte) 0xF9, 4, (byte) (transparent ? 1 : 0), 0, 0, 0, 0,
                    0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B}));
            // The background is the GIF's first frame: its one pixel is transparent when flagged,
            // red otherwise.
            assertEquals(transparent ? Color.TRANSPARENT : Color.RED, background(editor).getPixel(0, 0));
            // saveName is a private field of EditFragment, read by reflection; its extension is
            // the format the photo will be saved in.
            String saveName = ReflectionHelpers.getField(editor.getSupportFragmentManager().findFragmentByTag("EditFragment"), "saveName");
            assertTrue(saveName, saveName.endsWith(transparent ? ".png" : ".jpg"));
        }
    }

    @Test
    public void fileThatIsNoImageLoadsNothing() throws Exception {
        // One text file named .jpg and one GIF cut off after its header: neither decodes.
        for (String path : new String[]{file("notes.jpg", "text".getBytes()), file("broken.gif", "GIF89a\1\0".getBytes())}) {
            EditActivity editor = startEditor(path);
            // Also tries the same file as a sticker, which must add nothing either.
            editor.applySticker(path);
            settle();
            assertNull(background(editor));
            assertEquals(0, ((ViewGroup) editor.findViewById(R.id.sticker_container)).getChildCount());
        }
    }

    /**
     * Writes a solid image under root and adds its row to the media table, with path, file size
     * and time taken.
     */
    private void photo(String name, int color, int w, int h, long taken) throws Exception {
        File file = new File(root, name);
        // Creates the album folder, which does not exist before the first photo in it.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG or JPEG is chosen by the name's extension.
            write(out, name.endsWith(".png"), color, w, h);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("_size", file.length());
        row.put("datetaken", taken);
        // Written straight to the provider's database because its insert() stores nothing.
        media.db.insert("images", null, row);
    }

    private String file(String name, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(root, name))) {
            out.write(bytes);
        }
        return "file://" + new File(root, name);
    }

    private static void write(OutputStream out, boolean png, int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Quality 90 only affects JPEG; PNG ignores it.
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** Plays the camera app: writes a 100x50 photo to the URI it is given and answers OK. */
    private String capture(Activity activity, int requestCode, int color) throws Exception {
        // The camera is started only after pending work runs, so settle first.
        settle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, camera.requestCode);
        // The app passes the file to write in EXTRA_OUTPUT, as a camera app expects.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI must come from the app's FileProvider authority.
        assertEquals("com.lordavia.photo.watermark.provider", output.getAuthority());
        // Writing through the ContentResolver goes via the FileProvider to the app's own file, as
        // a real camera would.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            write(out, false, color, 100, 50);
        }
        // Answers OK with the original intent and no data, since the photo is already in the
        // output file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The expected path is files/photos plus the URI's last segment, which is where the app's
        // provider keeps captured photos.
        return "file://" + new File(app.getFilesDir(), "photos/" + output.getLastPathSegment());
    }

    private void pick(FragmentActivity activity, String albumTag, int album, int photo) throws Exception {
        row(list(activity, albumTag), album).performClick();
        row(list(activity, "PhotoFragment"), photo).performClick();
        // Lets the pick's loading and the editor's start run.
        settle();
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private EditActivity startEditor(String data) throws Exception {
        Intent intent = new Intent(app, EditActivity.class).putExtra("data", data);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        settle();
        return editor;
    }

    private RecyclerView list(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The RecyclerView with id list inside the fragment's view.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list);
    }

    private View row(RecyclerView list, int position) throws Exception {
        // View holders exist only after layout, which may wait on a background load.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** An album row's name and, when shown, its count. */
    private static String text(View row) {
        TextView count = row.findViewById(R.id.subtitle);
        // The count is appended only while shown, so a hidden count gives the bare name.
        return ((TextView) row.findViewById(R.id.title)).getText() + (count.isShown() ? " " + count.getText() : "");
    }

    private static Bitmap background(Activity editor) {
        Object photo = ((ImageView) editor.findViewById(R.id.photo)).getDrawable();
        // Null when the editor has set no image yet.
        return photo == null ? null : ((BitmapDrawable) photo).getBitmap();
    }

    private static int pixel(View row) {
        Object cover = ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
        // Any other drawable, or none, reads as 0, which waitFor treats as not loaded.
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap().getPixel(2, 2) : 0;
    }

    /**
     * Each of the four bytes (alpha, red, green, blue) may differ by at most 23; 0xFFFF0000
     * against 0xFFF80A03 differs by 0, 7, 10 and 3 and passes.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) < 24);
        }
    }

    /**
     * Each round runs queued tasks, sleeps 10 ms for threads outside the executor and idles the
     * looper 10 ms, for at most 500 rounds; the final check fails the test if the condition never
     * held.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            tasks.runAll();
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    /** Runs the app's background tasks until none is left, their results on the main thread. */
    private void settle() {
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        } while (tasks.runAll() > 0);
    }
}
