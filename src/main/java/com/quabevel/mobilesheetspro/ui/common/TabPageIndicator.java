/*
 * Draws one TextView per pager page inside a horizontal LinearLayout. It keeps the selected flag
 * and the scroll position on the current page's tab, and shows the edge arrows while the row can
 * scroll that way. The indicator is the pager's own page change listener, so each pager callback
 * reaches selectTab first and is then forwarded to pageListener. setViewPager must come before
 * notifyDataSetChanged or refreshTitles, because both read the pager's adapter. A tap on a tab
 * goes through setCurrentItem, which moves both the pager and the selection.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row of tabs, one per page of a ViewPager, titled by the pager's adapter. Tapping a
 * tab shows its page; tapping the current tab tells the reselect listener. Page changes are
 * handed on to the page change listener, and the titles read again after it.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /** Tab titles read on the dark bar that holds the tabs: the selected one white, the others grey-blue. */
    static final ColorStateList TAB_TEXT = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
            new int[]{0xFFFFFFFF, 0xFF90A4AE});

    /**
     * The only child of the scroll view. Tab i is child i, and selectTab and refreshTitles index
     * it by page.
     */
    final LinearLayout tabLayout;
    ViewPager viewPager;
    ViewPager.OnPageChangeListener pageListener;
    OnTabReselectedListener reselectedListener;
    ImageView leftArrow;
    ImageView rightArrow;
    int selectedIndex;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        // A WRAP_CONTENT width lets the row grow wider than the view, so it can scroll. A
        // MATCH_PARENT height fills the bar.
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Added rather than set, so other listeners on the pager keep getting their calls.
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    /** The arrows show while more tabs lie beyond that edge. */
    public void setArrowViews(ImageView left, ImageView right) {
        leftArrow = left;
        rightArrow = right;
        updateArrows();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            // When the page changes, the pager's own onPageSelected call also reaches selectTab,
            // so one tap can select the same tab twice with the same result.
            viewPager.setCurrentItem(item);
        }
        selectTab(item);
    }

    /** Builds one tab for each page of the pager's adapter. */
    public void notifyDataSetChanged() {
        // Old tabs are dropped first so the tab count always equals the adapter's count. With no
        // adapter the row stays empty.
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            // These paddings are raw pixels, not dp.
            tab.setPadding(24, 8, 24, 8);
            tab.setTextColor(TAB_TEXT);
            tab.setOnClickListener(v -> {
                // Reselect is reported only for the tab that is already current, and
                // setCurrentItem still runs after it.
                if (index == viewPager.getCurrentItem() && reselectedListener != null) {
                    reselectedListener.onTabReselected(index);
                }
                setCurrentItem(index);
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        refreshTitles();
        // The new tabs start unselected, so the current page's selection is applied again.
        selectTab(viewPager.getCurrentItem());
    }

    public void refreshTitles() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Titles are read per existing child, so pages added since the last rebuild get no tab
        // until notifyDataSetChanged runs.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            ((TextView) tabLayout.getChildAt(i)).setText(adapter.getPageTitle(i));
        }
    }

    void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == index);
        }
        // getChildAt returns null outside the row, so an out-of-range index only clears every
        // tab's selected flag.
        View tab = tabLayout.getChildAt(index);
        if (tab != null) {
            // Centres the tab in the view. Example: with a 400 px wide view and a 100 px tab at
            // left 900, the target is 900 - (400 - 100) / 2 = 750. HorizontalScrollView clamps the
            // target to its scroll range.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    void updateArrows() {
        if (leftArrow != null) {
            // canScrollHorizontally(-1) is true while the row is scrolled away from its start.
            // INVISIBLE keeps the arrow's space in its layout.
            leftArrow.setVisibility(canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (rightArrow != null) {
            rightArrow.setVisibility(canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateArrows();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout is when the row's width, and so the scroll range, can change, so the arrows are
        // refreshed here as well as after each scroll.
        updateArrows();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is selected before the listener runs, so the listener sees the row already
        // updated.
        selectTab(position);
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
        // The listener may have retitled the tabs it left and showed.
        refreshTitles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }
}
