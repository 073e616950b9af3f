/*
 * Shows a row of equal-width tab titles above a ViewPager and keeps the row in step with the
 * pager. setViewPager registers an inner page listener and builds one TextView per adapter page.
 * As the pager scrolls, that listener passes the page and fraction to SlidingTabStrip, which
 * stores them and redraws the sliding indicator and dividers. It also scrolls this view so the
 * active tab stays visible. The adapter must be set on the pager before setViewPager, since the
 * tabs are built from it right away.
 */
package com.tordaro.blue.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tab titles over a ViewPager, in the manner of the widely used SlidingTabLayout
 * sample: the strip scrolls with the pager, draws an indicator under the selected tab and
 * dividers between tabs, and reports the selected page to a CustomCurrentPageListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Told whenever the pager settles on a new page. */
    public interface CustomCurrentPageListener {
        /**
         * Called from onPageSelected on every selection, after the tabs' selected states are
         * updated, whatever the scroll state.
         */
        void pageSelected(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * Pixel gap kept to the left of the active tab when scrolling, fixed at construction; at
     * density 2 it is 48 px.
     */
    private final int mTitleOffset;
    private final SlidingTabStrip mTabStrip;
    private ViewPager mViewPager;
    private CustomCurrentPageListener mCustomCurrentPageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Make sure the tab strip fills this view
        setFillViewport(true);
        mTitleOffset = dpToPx(TITLE_OFFSET_DIPS);
        mTabStrip = new SlidingTabStrip(context);
        // The strip is this scroll view's only child, so all tabs live inside it.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomCurrentPageListener(CustomCurrentPageListener listener) {
        mCustomCurrentPageListener = listener;
    }

    /**
     * Colours are picked per tab by colorAt, which takes the tab index modulo the array length, so
     * two colours alternate; the array needs at least one entry.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Attaches the pager (whose adapter must already be set) and builds one tab per page, titled
     * with the adapter's page titles in the given text colour.
     */
    public void setViewPager(ViewPager viewPager, int textColour) {
        // Old tabs are dropped first; a null pager leaves the strip empty and registers nothing.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip(textColour);
        }
    }

    private void populateTabStrip(int textColour) {
        final PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setTextColor(textColour);
            int padding = dpToPx(TAB_VIEW_PADDING_DIPS);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            // A per-iteration copy, so each click listener targets its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the pager is moved here; the strip, indicator and scroll catch up
                    // through InternalViewPagerListener.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Tabs share the width equally
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Scrolls to the current page with no offset, so the right tab is in view once shown.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Out-of-range indices are ignored. For tab 2 with left 300 and offset 0 at a 48 px title
     * offset, the target is 252. Tab 0 with offset 0 gives exactly its left edge, so the first tab
     * sits flush.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            // If we're not at the first child and are mid-scroll, make sure we obey the offset
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dpToPx(int dp) {
        // Truncates toward zero; 16 dp at density 1.5 gives 24 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by the pager, read by onPageSelected to decide whether it must place
         * the indicator itself.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // positionOffset is the fraction of the way from page position toward position + 1,
            // from 0 up to but not including 1.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // The scroll follows the indicator; a tab 200 px wide at offset 0.25 adds 50 px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and scroll,
            // so only an idle pager gets snapped here with zero offset.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Only the tab at position ends up selected; all others are cleared.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
            if (mCustomCurrentPageListener != null) {
                mCustomCurrentPageListener.pageSelected(position);
            }
        }
    }

    /**
     * The row of tabs, drawing the selected-tab indicator and the dividers.
     */
    private static class SlidingTabStrip extends LinearLayout {
        private static final int BOTTOM_BORDER_THICKNESS_DIPS = 0;
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
        /**
         * Fraction of the strip's height that each divider spans, not a pixel size.
         */
        private static final float DIVIDER_HEIGHT = 0.5f;
        private static final int DIVIDER_THICKNESS_DIPS = 1;
        private static final int DEFAULT_COLOR = 0xFF33B5E5;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint = new Paint();
        private final Paint mDividerPaint = new Paint();
        private int[] mIndicatorColors = {DEFAULT_COLOR};
        private int[] mDividerColors = {0x20000000};
        /**
         * Written only by onViewPagerPageChanged and read by onDraw, where position must index an
         * existing tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // ViewGroups skip onDraw by default when they have no background; without this the
            // indicator and dividers would never be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
            mDividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();
            final int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);

            // Thick coloured underline below the current selection, sliding with the pager
            if (childCount > 0) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = colorAt(mIndicatorColors, mSelectedPosition);
                // Only when moving toward an existing next tab are colour and edges interpolated.
                // With offset 0.25, current edges 0–200 and next edges 200–400, the indicator
                // spans 50–250.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    int nextColor = colorAt(mIndicatorColors, mSelectedPosition + 1);
                    if (color != nextColor) {
                        // blendColors weights its first argument by the ratio, so offset 0.25
                        // gives a quarter of the next colour and three quarters of the current
                        // one.
                        color = blendColors(nextColor, color, mSelectionOffset);
                    }
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }
                mSelectedIndicatorPaint.setColor(color);
                // Drawn as a band along the bottom of the strip, mSelectedIndicatorThickness
                // pixels tall.
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height - BOTTOM_BORDER_THICKNESS_DIPS, mSelectedIndicatorPaint);
            }

            // Vertical separators between the titles
            int separatorTop = (height - dividerHeightPx) / 2;
            // One divider at the right edge of each tab except the last, so three tabs get two. On
            // a 48 px strip, each is 24 px tall starting at 12, centred vertically.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mDividerPaint.setColor(colorAt(mDividerColors, i));
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, mDividerPaint);
            }
        }

        private static int colorAt(int[] colors, int position) {
            // Cycles through the array by index; with colours {A, B}, tab 3 gets B.
            return colors[position % colors.length];
        }

        /**
         * Blends color1 and color2 using the given ratio (1.0 gives color1, 0.0 gives color2).
         */
        private static int blendColors(int color1, int color2, float ratio) {
            // Each channel is mixed linearly and truncated. For ratio 0.25, a red of 0xFF against
            // 0x00 gives 63.75, stored as 63.
            final float inverseRation = 1f - ratio;
            float r = (((color1 >> 16) & 0xFF) * ratio) + (((color2 >> 16) & 0xFF) * inverseRation);
            float g = (((color1 >> 8) & 0xFF) * ratio) + (((color2 >> 8) & 0xFF) * inverseRation);
            float b = ((color1 & 0xFF) * ratio) + ((color2 & 0xFF) * inverseRation);
            // Input alpha is discarded and the result is always fully opaque.
            return 0xFF000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
        }
    }
}
