/*
 * Loads a share page URL in a WebView and shows a loading overlay while each page loads. When
 * navigation reaches the tweet-complete address, it shows a success message and finishes with
 * RESULT_OK. Without a SHARE_URL extra it finishes at once, before any layout is inflated.
 */
package com.lordavia.watermark.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordavia.watermark.R;
import com.lordavia.watermark.util.MessageUtils;

public class TwitterShareActivity extends FragmentActivity {
    private WebView webView;
    private View loadingLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String shareUrl = getIntent().getStringExtra("SHARE_URL");
        // On an empty or missing URL no result is set, so the caller receives the default
        // RESULT_CANCELED.
        if (TextUtils.isEmpty(shareUrl)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_twitter_share);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new ShareWebViewClient());
        loadingLayout = findViewById(R.id.loading_layout);
        webView.loadUrl(shareUrl);
    }

    class ShareWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // INVISIBLE hides the overlay but keeps its place in the layout.
            loadingLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a substring match on the whole URL, so any address containing that path
            // counts as a finished tweet, whatever its host prefix or query.
            if (url.contains("twitter.com/intent/tweet/complete")) {
                MessageUtils.showMessage(getApplicationContext(), getString(R.string.share_success));
                Intent returnIntent = new Intent();
                TwitterShareActivity.this.setResult(RESULT_OK, returnIntent);
                finish();
                // Returning true stops the WebView from loading the completion page itself.
                return true;
            }
            // Returning false lets the WebView load every other URL as normal.
            return false;
        }
    }

}
