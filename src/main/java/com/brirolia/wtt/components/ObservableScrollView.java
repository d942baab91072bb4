/*
 * Watches the ScrollView's own scroll changes and calls the listener whenever the bottom of the
 * last child is in view. The call repeats on each scroll change that ends at the bottom.
 */
package com.brirolia.wtt.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it has been scrolled to the bottom.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener mScrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener or no child, there is nothing to report.
        if (mScrollViewListener == null || getChildCount() == 0) {
            return;
        }
        // Example: a child bottom of 2000, a height of 800 and scrollY 1200 give a diff of 0, so
        // the listener is called.
        View child = getChildAt(getChildCount() - 1);
        // Zero or less means the bottom of the content is in view.
        int diff = child.getBottom() - (getHeight() + getScrollY());
        if (diff <= 0) {
            mScrollViewListener.onScrollEnded(this, x, y, oldx, oldy);
        }
    }
}
