package com.brirolia.wtt.ui.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * BaseActivity with a back arrow in the action bar. The arrow finishes the screen, and the title
 * is set with setCaptionTitle, which may be called before or after setContentView.
 */
public class BackBaseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar builds the window decor on first use, so this works before the
        // subclass sets its content view. It is null when the theme has no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the title in the action bar. Does nothing when the window has no action bar.
     *
     * @param title text to show
     */
    public void setCaptionTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // BaseActivity reports every item as handled without acting on it, so the back arrow is
        // handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
