/*
 * Opens the Facebook share dialog with a link to the app and closes once the dialog reports
 * success, cancel or error. Activity results are forwarded to a CallbackManager so the callback
 * registered in onCreate can fire. If the link dialog cannot be shown, the activity finishes at
 * once.
 */
package com.lordavia.watermark.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lordavia.watermark.R;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.FileNameUtils;
import com.lordavia.watermark.util.MessageUtils;
import com.lordavia.watermark.util.ShareHelper;

public class FacebookShareActivity extends FragmentActivity {
    CallbackManager callbackManager = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is created in onCreate, which always runs before any result arrives
        // here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            // The success message appears only when a post id came back. The activity closes
            // either way.
            private void handleShareResult(Sharer.Result result) {
                if (!TextUtils.isEmpty(result.getPostId())) {
                    MessageUtils.showMessage(getApplicationContext(), getString(R.string.share_success));
                }
                finish();
            }

            @Override
            public void onSuccess(final Sharer.Result result) {
                handleShareResult(result);
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                MessageUtils.showMessage(getApplicationContext(), getString(R.string.share_failed));
                finish();
            }
        });
        // An empty icon URL leaves iconUri null, so the link is shared without an image.
        String iconUrl = ConfigManager.getAppShareIconUrl();
        Uri iconUri = null;
        if (!TextUtils.isEmpty(iconUrl)) {
            iconUri = Uri.parse(iconUrl);
        }
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentDescription(TextUtils.isEmpty(ShareHelper.shareText)? getString(R.string.share_start): ShareHelper.shareText)
                .setContentTitle(getString(R.string.share_content))
                .setImageUrl(iconUri)
                .setContentUrl(Uri.parse(FileNameUtils.getAppUrl(this)))
                .build();
        // Without this else branch, a device that cannot show the link dialog would be left on an
        // empty activity.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog.show(this, linkContent);
        } else {
            finish();
        }
    }
}
