/*
 * Blocks user swipes on a ViewPager until paging is enabled, while code can still change pages.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes unless paging is enabled; pages change through setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {
    /**
     * False by default, so the pager ignores swipes until setPagingEnabled(true) is called.
     */
    private boolean pagingEnabled;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves touches to the child views and keeps the pager
        // from starting a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
