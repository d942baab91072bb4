/*
 * Opens the address given in the intent extras inside a WebView, with the title shown as the
 * caption, and finishes when the title or address is missing. A WebViewClient swaps the view for a
 * spinner from the start of each page load until that load finishes.
 */
package com.brirolia.wtt.ui.others;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Assets;

public class WebViewActivity extends BackBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final WebView wVContent = (WebView) findViewById(R.id.wvContent);
        final LinearLayout llProcessBar = (LinearLayout) findViewById(R.id.ll_progressbar_circle);
        if (getIntent() != null) {
            String title = getIntent().getStringExtra(Assets.KEY_TITLE);
            String url = getIntent().getStringExtra(Assets.KEY_URL);
            if (title != null && url != null) {
                setCaptionTitle(title);
                wVContent.loadUrl(url);
            } else {
                finish();
            }
        } else {
            finish();
        }

        // With a WebViewClient set, links clicked in the page also load in this view, and each
        // such load shows the spinner again.
        wVContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                llProcessBar.setVisibility(View.VISIBLE);
                wVContent.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                llProcessBar.setVisibility(View.GONE);
                wVContent.setVisibility(View.VISIBLE);
            }
        });
    }
}
