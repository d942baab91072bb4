/*
 * Shows a text page whose title and content come from the intent extras, and finishes when either
 * is missing. When the KEY_URL extra equals the dieu_khoan_su_dung string resource, a bundled HTML
 * asset is loaded into the WebView with JavaScript enabled and the scroll view is hidden. Any
 * other value is treated as HTML markup and rendered as styled text in the TextView, with the
 * WebView hidden.
 */
package com.brirolia.wtt.ui.others;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Assets;

public class TermActivity extends BackBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term);
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        TextView tvContent = (TextView)findViewById(R.id.wvContent);
        WebView webView = (WebView)findViewById(R.id.webView);
        if (getIntent() != null) {
            String title = getIntent().getStringExtra(Assets.KEY_TITLE);
            String url = getIntent().getStringExtra(Assets.KEY_URL);
            if (title != null && url != null) {
                setCaptionTitle(title);
                if (url.equals(getString(R.string.dieu_khoan_su_dung))) {
                    scrollView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setJavaScriptEnabled(true); 
                    webView.loadUrl("file:///android_asset/uela_thuc.html");
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    // Here the KEY_URL extra holds the markup itself, not an address.
                    tvContent.setText(Html.fromHtml(url));
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
