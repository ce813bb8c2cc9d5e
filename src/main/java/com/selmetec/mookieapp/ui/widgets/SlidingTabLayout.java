/*
 * Builds a scrolling row of tabs from a ViewPager's adapter, one per page, and keeps it in step
 * with the pager. setViewPager fills the inner TabStrip and registers a PageListener; that
 * listener passes each scroll position and offset to the strip, which draws the indicator between
 * two tabs, and to scrollToTab, which scrolls the row. Tab layout, even distribution and colours
 * are read when the tabs are built or drawn, so the setters must be called before setViewPager to
 * take effect on the tabs.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.mookieapp.R;

/**
 * Horizontally scrolling row of tabs, one per ViewPager page, titled by the adapter's page
 * titles. Tapping a tab selects its page; an indicator line under the tabs follows the pager while
 * it scrolls, and the row scrolls to keep the selected tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Lets the indicator colour differ per page; without one the strip uses its default colour.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    /**
     * 24dp in pixels; it sets both the default tab padding and how far the row scrolls short of
     * the selected tab.
     */
    private final int titleOffset;
    /**
     * Zero means no custom layout, so plain bold TextViews are created as tabs.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    /**
     * Fill viewport lets the strip stretch to the full width, which evenly distributed tabs need
     * to share it.
     */
    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from layoutResId and titled through its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Read only in populateTabStrip, so this must be called before setViewPager; textViewId
        // must name a TextView inside that layout.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Like setCustomTabView, this only affects tabs built by a later setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Redraws at once so the new indicator colour shows without waiting for a scroll.
        tabStrip.invalidate();
    }

    /**
     * The pager must already have its adapter, as the tabs are built from it right away; earlier
     * tabs are removed first.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new PageListener());
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                tabTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                // Two thirds of titleOffset, that is 16dp: at density 2, titleOffset is 48 px and
                // the padding 32 px on each side.
                int padding = titleOffset * 2 / 3;
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }
            tabTitleView.setText(adapter.getPageTitle(i));

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Marks the tab of the pager's current page so selector states show before any page
            // change.
            tabView.setSelected(i == viewPager.getCurrentItem());
            // With width 0 and weight 1 every tab gets an equal share of the strip; otherwise each
            // tab is as wide as its content.
            tabStrip.addView(tabView, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Places the indicator under the current page with no offset, as no scroll has been
        // reported yet.
        tabStrip.setSelection(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so the tab at position, moved by offset times its width, sits near the left edge;
     * position or offset may point past the last tab, which is then ignored.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // For example, a tab at left 300 px and 200 px wide with offset 0.5 gives 400, then
            // 352 once a titleOffset of 48 px is taken off.
            int target = tab.getLeft() + (int) (offset * tab.getWidth());
            // Leaves part of the previous tab visible, hinting that the row scrolls.
            if (position > 0 || offset > 0) {
                target -= titleOffset;
            }
            scrollTo(target, 0);
        }
    }

    /**
     * Turns pager callbacks into indicator moves, row scrolling and tab selected states.
     */
    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, the idle state, so a page selected before any scroll moves the indicator at
         * once.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset is the fraction from 0 to 1 of the way from page position to the
            // next, so the indicator and row follow the finger.
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled moves the indicator itself.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelection(position, 0f);
                scrollToTab(position, 0f);
            }
            // Only one tab keeps the selected state, whatever the scroll state.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /**
     * The row of tab views; draws the indicator under the selected tab, moved toward the next tab
     * by the scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        /**
         * Indicator height: 3dp in pixels.
         */
        private final int thickness;
        private final int defaultColor;
        private TabColorizer colorizer;
        private int selectedPosition;
        /**
         * Fraction from 0 to 1 of the way from the selected tab toward the next one.
         */
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this a LinearLayout with no background skips onDraw and the indicator would
            // never appear.
            setWillNotDraw(false);
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
            defaultColor = getResources().getColor(R.color.primary_light);
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Null when the position has no tab, for example before tabs are added, and then
            // nothing is drawn.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Each edge moves toward the next tab's edge: with left 0, right 100, the next tab at
            // 100 to 250 and offset 0.4, the line spans 40 to 160.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : defaultColor);
            // Drawn along the bottom of the strip, thickness pixels high.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
