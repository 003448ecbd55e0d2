/*
 * Robolectric tests for sharing the app from the preview screen. A toolbar action opens a dialog
 * fragment with a grid of share targets, and each tap starts a Twitter, Facebook or Google+ share
 * activity. Each of those activities is then built on its own to check what it launches and when
 * it finishes. ShareHelper.shareText is static state read by buildShareText, so tearDown clears it
 * after every test. The Google+ entry only appears after installPlayServices fakes the Play
 * services and Play Store packages, which is why that test expects three grid icons instead of
 * two.
 */
package com.lordavia.watermark;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lordavia.watermark.component.FacebookShareActivity;
import com.lordavia.watermark.component.GooglePlusShareActivity;
import com.lordavia.watermark.component.PreviewPhotoActivity;
import com.lordavia.watermark.component.TwitterShareActivity;
import com.lordavia.watermark.util.ShareHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the app from the preview screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {
    /**
     * The store link that the tweet URL, the Facebook link parameter and the text with link are
     * all expected to contain.
     */
    private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.lordavia.watermark";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The field is static, so a value set in one test would otherwise leak into buildShareText
        // in the next.
        ShareHelper.shareText = null;
    }

    /** Opens the preview screen, picks its share-app menu item and taps grid entry {@code index}. */
    private Intent shareFromPreview(int index, int expectedIcons) {
        // The photo path goes to the preview screen in the "data" extra.
        Intent data = new Intent(app, PreviewPhotoActivity.class).putExtra("data", "/sdcard/x.jpg");
        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, data).setup().visible().get();
        Toolbar toolbar = (Toolbar) preview.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu holds an action_share item and
        // that item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        // Showing the dialog fragment is a posted transaction, so the main looper must run before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) preview.getSupportFragmentManager()
                .findFragmentByTag("ShareDialogFragment");
        GridView grid = (GridView) dialog.getView().findViewById(R.id.grid_view);
        // expectedIcons is 2 without Play services (Twitter at 0, Facebook at 1) and 3 with them,
        // Google+ being at index 2.
        assertEquals(expectedIcons, grid.getAdapter().getCount());
        // Passing the child view, its position and id 0 runs the grid's item click listener the
        // way a tap would.
        grid.performItemClick(grid.getChildAt(index), index, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap dismisses the dialog, and idling first lets the removal run so isAdded reads
        // false.
        assertFalse(dialog.isAdded());
        // getNextStartedActivity pops the intent, so each call reports only what its own tap
        // started.
        return shadowOf(preview).getNextStartedActivity();
    }

    /** A device with Google Play services and the Play Store, signed with Google's certificate. */
    private void installPlayServices() throws Exception {
        // Reads a static certificate array from a Play services class by reflection and builds a
        // Signature from the first entry's bytes, so the fake packages carry that certificate.
        Object[] certs = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        Signature google = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(certs[0], "getBytes"));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Uses the library's own version constant so the installed packages are not older than
            // the version the library asks for.
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            // Registers both packages with the shadow package manager: com.google.android.gms for
            // Play services and com.android.vending for the Play Store.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void previewMenuSharesToTwitterPageOrAppAndFacebook() {
        // With no app answering ACTION_SEND, entry 0 opens the in-app tweet page, whose URL
        // carries APP_URL and the share_content string.
        Intent twitter = shareFromPreview(0, 2);
        assertEquals(TwitterShareActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals("https://twitter.com/intent/tweet?url=" + APP_URL + "&text="
                + app.getString(R.string.share_content), twitter.getStringExtra("SHARE_URL"));

        Intent facebook = shareFromPreview(1, 2);
        assertEquals(FacebookShareActivity.class.getName(), facebook.getComponent().getClassName());

        // Registering a com.twitter.android activity for text/plain ACTION_SEND makes entry 0 send
        // straight to that app instead of the web page.
        ResolveInfo twitterApp = new ResolveInfo();
        twitterApp.activityInfo = new ActivityInfo();
        twitterApp.activityInfo.packageName = "com.twitter.android";
        twitterApp.activityInfo.name = "Composer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), twitterApp);
        // The grid still has two entries; only the target of entry 0 changes.
        Intent send = shareFromPreview(0, 2);
        assertEquals("Composer", send.getComponent().getClassName());
        assertEquals(ShareHelper.buildShareText(app, true), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googlePlusShowsPlayServicesErrorWhenMissingElseIsOfferedAndShared() throws Exception {
        // Built before installPlayServices runs, so Play services are missing and setup shows an
        // error dialog.
        GooglePlusShareActivity missing = Robolectric.buildActivity(GooglePlusShareActivity.class).setup().get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // Cancelling the error dialog finishes the activity once the looper has run.
        error.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());

        installPlayServices();
        Intent plus = shareFromPreview(2, 3);
        assertEquals(GooglePlusShareActivity.class.getName(), plus.getComponent().getClassName());

        GooglePlusShareActivity activity = Robolectric.buildActivity(GooglePlusShareActivity.class, plus).setup().get();
        // With Play services present, the activity starts the Google+ app for a result instead of
        // finishing, and the text it sends is buildShareText with the link.
        ShadowActivity.IntentForResult gateway = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.apps.plus", gateway.intent.getComponent().getPackageName());
        assertEquals(ShareHelper.buildShareText(app, true), gateway.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(activity.isFinishing());
        // A cancelled answer with no data is enough to finish the activity.
        shadowOf(activity).receiveResult(gateway.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twitterPageClosesWithSuccessOnlyAtTweetCompleteOrAtOnceWithoutUrl() {
        String url = "https://twitter.com/intent/tweet?url=" + APP_URL;
        TwitterShareActivity activity = Robolectric.buildActivity(TwitterShareActivity.class,
                new Intent(app, TwitterShareActivity.class).putExtra("SHARE_URL", url)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Addresses other than the tweet-complete one are not intercepted and leave the activity
        // running.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://twitter.com/login"));
        assertFalse(activity.isFinishing());
        // The intent/tweet/complete address is intercepted: the activity sets RESULT_OK, shows the
        // share_success toast and finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://twitter.com/intent/tweet/complete?id=1"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

        // Started without a SHARE_URL extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(TwitterShareActivity.class).setup().get().isFinishing());
    }

    @Test
    public void facebookShowsTheShareDialogForTheAppLinkAndClosesOnItsResult() {
        // Grants INTERNET, which the Facebook SDK checks before it opens its share dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Creating FacebookInitProvider under its authority runs the SDK initialisation that the
        // manifest provider would otherwise run at start-up.
        Robolectric.buildContentProvider(FacebookInitProvider.class).create("com.lordavia.watermark.FacebookInitProvider");
        FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The dialog's arguments travel in the protocol method-args bundle, with the shared link
        // under "params".
        Bundle args = dialog.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals(APP_URL, args.getBundle("params").getString("link"));
        assertFalse(activity.isFinishing());
        // FacebookActivity's answer when the user cancels.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
        // A cancel from FacebookActivity finishes the share activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareTextAddsTheTextOnlyWhenSetAndTheLinkForFacebook() {
        // With shareText null and no link, the built text is empty.
        assertEquals("", ShareHelper.buildShareText(app, false));
        ShareHelper.shareText = "Look";
        // Once shareText is set, the text is share_start, the shared text and a newline; "Look"
        // gives share_start + "Look\n".
        String start = app.getString(R.string.share_start) + "Look\n";
        assertEquals(start, ShareHelper.buildShareText(app, false));
        // With the link flag set, share_content, a newline, APP_URL and a final newline follow
        // that start.
        assertEquals(start + app.getString(R.string.share_content) + "\n" + APP_URL + "\n",
                ShareHelper.buildShareText(app, true));
    }
}
