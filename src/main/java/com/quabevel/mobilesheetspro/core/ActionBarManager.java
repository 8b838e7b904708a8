/*
 * Runs a custom action bar. It binds the bar's views, builds a main menu from item sets supplied
 * by fragments, and keeps a separate contextual menu (CAB) that replaces the main one while it is
 * open. layoutMenu places items by their measured widths, deciding what sits in the bar and what
 * goes behind an overflow button; once the view is laid out, layoutOverflow rebalances the result.
 * Later changes go through scheduleRefresh, which posts a single delayed refreshOverflow. A
 * non-null cabCallback marks CAB mode and selects which menu view, which menu and which title
 * handling are used. As a link listener, the manager also moves the tabs between a top row and a
 * bottom row when the stacked state changes.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.DimenIds;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.NineLinearLayout;
import com.quabevel.mobilesheetspro.ui.common.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ActionBarManager implements LinkListener {
    ViewPager host;
    ActionMenuFilter menuCallback;
    ActionBarListener stateListener;
    ActionMenuListener cabCallback;
    /**
     * Held weakly so the manager does not keep the context alive, which means getContext can
     * return null once the context is gone.
     */
    final WeakReference<Context> contextRef;
    ActionMenu mainMenu;
    ActionMenu cabMenu;
    View rootView;
    LayoutInflater inflater;

    LinearLayout actionBarLayout;
    LinearLayout actionBarTop;
    FancyActionMenuView actionMenuView;
    FancyActionMenuView cabActionMenuView;
    NineLinearLayout closeButton;
    TabPageIndicator tabIndicator;
    ImageView tabLeftArrow;
    ImageView tabRightArrow;
    RelativeLayout topTabsContainer;
    RelativeLayout bottomTabsContainer;
    View verticalLine;
    TextView titleText;
    String savedTitle;
    boolean titleWasVisible = false;
    /**
     * True while the tabs sit in the top row. It starts from the landscape orientation check and
     * is later set by registerSubjectWithFlag.
     */
    boolean stacked = false;
    int largePadding;
    int smallPadding;


    View spaceView;

    /**
     * Used by selectItem to ignore a second click on the same item within one second.
     */
    long lastSelectTime;
    ActionBarItem lastSelectedItem;

    /**
     * Caches each fragment's menu once its filterMenu has accepted it, so addMenuFor and
     * removeMenuFor reuse that instance instead of asking again.
     */
    HashMap<Fragment, ActionMenu> menusByOwner = new HashMap<>();
    /**
     * Cap on the number of items placed in the bar. A menu with more items than this gets an
     * overflow button from the start.
     */
    int maxVisibleItems = 5;
    /**
     * Set false by collapseTitle and true by expandTabs. registerSubjectWithFlag reads it to
     * reapply the collapsed state.
     */
    boolean isShown = true;
    /**
     * These guards keep at most one delayed refresh and one layout-time overflow pass queued at a
     * time.
     */
    boolean refreshPending = false;
    boolean overflowPending = false;

    int titleMaxWidth = 0;

    public ActionBarManager(Context context, View rootView, ViewPager host, ActionMenuFilter menuCallback) {
        this.menuCallback = menuCallback;
        contextRef = new WeakReference<>(context);
        this.host = host;

        // Both menus must exist before bindViews, because bindViews lays out mainMenu right away
        // when a filter is given.
        mainMenu = new ActionMenu(this, context);
        cabMenu = new ActionMenu(this, context);

        this.rootView = rootView;
        inflater = LayoutInflater.from(context);

        stacked = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        titleMaxWidth = context.getResources().getDimensionPixelSize(DimenIds.action_title_max_width);
        smallPadding = context.getResources().getDimensionPixelSize(DimenIds.five_pixels);
        largePadding = context.getResources().getDimensionPixelSize(DimenIds.ten_pixels);

        bindViews(rootView);
    }

    void bindViews(View rootView) {
        actionBarLayout = rootView.findViewById(ViewIds.action_bar_layout);
        actionBarTop = rootView.findViewById(ViewIds.action_bar_top);
        tabIndicator = rootView.findViewById(ViewIds.ab_tabs);
        titleText = rootView.findViewById(ViewIds.ab_text);
        actionMenuView = rootView.findViewById(ViewIds.ab_actions);
        cabActionMenuView = rootView.findViewById(ViewIds.ab_cab_actions);
        closeButton = rootView.findViewById(ViewIds.ab_close_button);
        tabLeftArrow = rootView.findViewById(ViewIds.ab_tab_left_arrow);
        tabRightArrow = rootView.findViewById(ViewIds.ab_tab_right_arrow);
        tabIndicator.setArrowViews(tabLeftArrow, tabRightArrow);

        // Bind the vertical line thing
        verticalLine = rootView.findViewById(ViewIds.verticalLine);

        topTabsContainer = actionBarLayout.findViewById(ViewIds.ab_tabs_container_top);
        bottomTabsContainer = actionBarLayout.findViewById(ViewIds.ab_tabs_container_bottom);
        spaceView = rootView.findViewById(ViewIds.space);

        if (tabLeftArrow != null) {
            ViewUtils.animateAlpha(tabLeftArrow, 1f, .5f, 0L, false);
        }
        if (tabRightArrow != null) {
            ViewUtils.animateAlpha(tabRightArrow, 1f, .5f, 0L, false);
        }

        closeButton.setOnClickListener((View v) -> {
            closeCab();
        });

        // The main menu is filled and laid out here only when a filter was supplied. Without one,
        // nothing is laid out at construction.
        if (menuCallback != null) {
            menuCallback.filterMenu(mainMenu);
            layoutMenu(actionMenuView, mainMenu);
        }
    }

    public Context getContext() {
        return contextRef.get();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Width left for action items: the bar width, minus the close button in CAB mode, minus half
     * the bar when stacked, minus the title and its margins. Before layout the bar reports 0, so
     * the screen width less the layout padding is used instead. Example, unstacked and outside
     * CAB: bar 1000, title measuring 150, titleMaxWidth 400 and margins 10 + 10 give 1000 -
     * max(150, 200) - 20 = 780.
     */
    protected int getAvailableWidth() {
        int barWidth = actionBarTop.getWidth();
        int availableWidth;
        if (barWidth == 0) {
            barWidth = ViewUtils.getScreenSize(contextRef.get(), false).x;
            availableWidth = barWidth - (actionBarLayout.getPaddingLeft() + actionBarLayout.getPaddingRight());
        } else {
            availableWidth = barWidth;
        }
        if (isInCab()) {
            // Measure the close button
            int closeBtnWidth = closeButton.getMeasuredWidth();
            if (closeBtnWidth == 0) {
                // measure(0, 0) asks for an unspecified size, so a button that has not been laid
                // out yet still reports its natural width.
                closeButton.measure(0, 0);
                closeBtnWidth = closeButton.getMeasuredWidth();
            }
            availableWidth -= closeBtnWidth;
        }

        // When stacked, half of the bar width is taken away
        if (stacked) {
            availableWidth -= barWidth / 2;
            // If we have a title then take that into account
            if (titleText.getVisibility() == View.VISIBLE) {
                int titleWidth = 0;
                if (titleText.getText().length() > 0) {
                    titleText.measure(0, 0);
                    titleWidth = titleText.getMeasuredWidth();
                }
                availableWidth -= titleWidth;
            } else if (isInCab()) {
                availableWidth -= titleMaxWidth / 2;
            }
        } else {
            // See how much space the title needs
            if (titleText.getVisibility() == View.VISIBLE) {
                int titleWidth = 0;
                if (titleText.getText().length() > 0) {
                    titleText.measure(0, 0);
                    titleWidth = titleText.getMeasuredWidth();
                }
                // Reserve at least half of the maximum title width
                titleWidth = Math.max(titleWidth, titleMaxWidth / 2);
                availableWidth -= titleWidth;
            } else if (isInCab()) {
                availableWidth -= titleMaxWidth / 2;
            }
        }
        // The title's params are cast to LinearLayout.LayoutParams, so the title must stay a child
        // of a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleText.getLayoutParams();
        availableWidth -= params.leftMargin + params.rightMargin;
        return availableWidth;
    }

    public View getRootView() {
        return rootView;
    }

    public TabPageIndicator getTabIndicator() {
        return tabIndicator;
    }

    public ViewPager getHost() {
        return host;
    }

    /**
     * Stacked: the top tabs become INVISIBLE, so they keep their space, and the title moves to the
     * first slot of the top row. Unstacked: the bottom tabs and the vertical line are set GONE.
     */
    public void collapseTitle() {
        isShown = false;
        if (stacked) {
            if (topTabsContainer.getVisibility() == View.VISIBLE) {
                topTabsContainer.setVisibility(View.INVISIBLE);
            }
            actionBarTop.removeView(titleText);
            actionBarTop.addView(titleText, 0);
        } else {
            if (bottomTabsContainer.getVisibility() == View.VISIBLE) {
                bottomTabsContainer.setVisibility(View.GONE);
                verticalLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a full relayout of the active menu: the CAB menu while a CAB is open, otherwise the
     * main menu.
     */
    public void refreshMenu() {
        if (cabCallback == null) {
            layoutMenu(actionMenuView, mainMenu);
        } else {
            layoutMenu(cabActionMenuView, cabMenu);
        }
    }

    public boolean isInCab() {
        return cabCallback != null;
    }

    public boolean isTitleVisible() {
        return titleText.getVisibility() == View.VISIBLE;
    }

    /**
     * While a refresh is pending, further calls return at once, so many item changes within 50 ms
     * lead to one refreshOverflow. Nothing is queued when there is no root view.
     */
    public void scheduleRefresh() {
        if (refreshPending) {
            return;
        }
        View rootView = this.rootView;
        if (rootView != null) {
            refreshPending = true;
            rootView.postDelayed(refreshTask, 50);
        }
    }

    /**
     * The flag is cleared only after the pass, so refresh requests made during refreshOverflow
     * itself are dropped rather than queued again.
     */
    Runnable refreshTask = () -> {
        refreshOverflow();
        refreshPending = false;
    };

    /**
     * A refresh still queued is dropped while the screen is paused.
     */
    public void onPause() {
        if (rootView != null)
            rootView.removeCallbacks(refreshTask);
        // Cleared together with the removed callback so that the next scheduleRefresh can queue a
        // new one.
        refreshPending = false;
    }

    /**
     * Returns true only when a CAB was open and has now been closed.
     */
    public boolean dismissCab() {
        if (cabCallback != null) {
            closeCab();
            return true;
        }
        return false;
    }


    /**
     * Undoes collapseTitle. When stacked, the title goes back to the slot right after the close
     * button; when unstacked, the bottom tabs are shown again.
     */
    public void expandTabs() {
        isShown = true;
        if (stacked && topTabsContainer.getVisibility() != View.VISIBLE) {
            topTabsContainer.setVisibility(View.VISIBLE);
        }
        if (stacked) {
            actionBarTop.removeView(titleText);
            actionBarTop.addView(titleText, actionBarTop.indexOfChild(closeButton) + 1);
        }
        if (!stacked && bottomTabsContainer.getVisibility() != View.VISIBLE) {
            bottomTabsContainer.setVisibility(View.VISIBLE);

            // Set the vertical line visibility
            verticalLine.setVisibility(stacked && actionMenuView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Assumes any parent is a RelativeLayout. moveTabs uses it after removing the views from the
     * previous container.
     */
    private void detachFromParent(View v) {
        if (v.getParent() != null) {
            RelativeLayout parent = (RelativeLayout) v.getParent();
            parent.removeView(v);
        }
    }

    /**
     * The cached menu stays in menusByOwner, so a later addMenuFor adds the same instance back
     * without calling filterMenu again.
     */
    public void removeMenuFor(Fragment owner) {
        if (owner instanceof ActionMenuFilter) {
            ActionMenu menu = menusByOwner.get(owner);
            if (menu != null) {
                mainMenu.removeMenu(menu);
            }
        }
    }

    /**
     * The listener hears about the close before any view changes. The title text and visibility
     * saved by enterCab are restored and the main action view comes back. onMenuDetached receives
     * the old menu before a new, empty cabMenu takes its place for the next enterCab.
     */
    public void closeCab() {
        if (cabCallback != null) {
            if (stateListener != null) {
                stateListener.onCabClosed(this);
            }

            titleText.setText(savedTitle);
            titleText.setVisibility(titleWasVisible ? View.VISIBLE : View.GONE);
            cabActionMenuView.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            cabActionMenuView.removeAllViews();
            actionMenuView.setVisibility(View.VISIBLE);
            cabCallback.onMenuDetached(cabMenu);
            cabCallback = null;

            cabMenu = new ActionMenu(this, contextRef.get());
        }
    }

    // Moves items between the action view and the overflow list depending on the available width
    protected void layoutOverflow(FancyActionMenuView actionMenuView, ActionMenu menuToLayout, ArrayList<ActionBarItem> overflow) {
        // actionItems starts as every menu item, not just those attached to this view. The insert
        // search below compares against the view's children, so items that are not attached never
        // match.
        ArrayList<ActionBarItem> actionItems = new ArrayList<>(menuToLayout.items);
        int availableWidth = getAvailableWidth();
        int actionViewWidth = actionMenuView.getWidth();

        int itemWidth = 0;
        // The growing phase runs only when the view is narrower than the available width, has at
        // most maxVisibleItems children and something sits in the overflow. Overflow items flagged
        // show-if-room are tried by order and pulled back into the bar while the running width
        // stays below the limit.
        if (actionViewWidth < availableWidth && actionMenuView.getChildCount() <= maxVisibleItems && overflow.size() > 0) {
            ArrayList<ActionBarItem> sortedItems = new ArrayList<>(overflow);
            Collections.sort(sortedItems);

            int index = 0;
            int itemCount = sortedItems.size();
            while (index < itemCount) {
                ActionBarItem item = sortedItems.get(index);
                if (item.isShownIfRoom()) {
                    itemWidth = item.container.getMeasuredWidth();
                    if (itemWidth == 0) {
                        item.container.measure(0, 0);
                        itemWidth = item.container.getMeasuredWidth();
                    }
                    // itemWidth becomes the width the view would have with this item added.
                    itemWidth += actionViewWidth;
                    if (itemWidth < availableWidth) {
                        sortedItems.remove(index);
                        overflow.remove(item);
                        // index and itemCount step back so that the loop's index++ lands on the
                        // element that shifted into this slot.
                        index--;
                        itemCount--;

                        // Add it to the actual action views.
                        item.detachView();

                        // Figure out where it should go by looking to see if we have anything
                        // in the existing action items list that has the same position.
                        int childCount = actionMenuView.getChildCount();
                        // The item goes before the first child whose item position is at or after
                        // its own, which restores menu order. For example, with children at
                        // positions 0, 2 and 5, an item at position 3 goes to index 2. With no
                        // match it goes before the last child, where the overflow button sits when
                        // there is one.
                        int indexToInsert = childCount - 1;
                        int actionItemCount = actionItems.size();
                        int i = 0;
                        int j = 0;
                        while (i < childCount) {
                            while (j < actionItemCount)
                            {
                                if (actionItems.get(j).container == actionMenuView.getChildAt(i) && actionItems.get(j).position >= item.position)
                                {
                                    indexToInsert = i;
                                    // Setting i and j to their limits ends both loops; the i++ and
                                    // j = 0 that follow do not change that.
                                    i = childCount;
                                    j = actionItemCount;
                                }
                                else {
                                    j++;
                                }
                            }
                            i++;
                            j = 0;
                        }

                        // With no children, indexToInsert is -1, and addView with -1 appends.
                        actionMenuView.addView(item.container, Math.min(childCount, indexToInsert));

                        actionItems.add(item);
                        actionViewWidth = itemWidth;
                    }
                }
                // Stops once the view holds more than maxVisibleItems children.
                if (actionMenuView.getChildCount() > maxVisibleItems) {
                    break;
                }
                index++;
            }

            // When every item has come back into the bar, the overflow button is removed and
            // forgotten.
            if (overflow.size() == 0 && menuToLayout.overflowItem != null) {
                actionMenuView.removeView(menuToLayout.overflowItem.container);
                menuToLayout.overflowItem = null;
            }
        }

        // there is no space left => we need some more overflow items
        if (actionViewWidth > availableWidth) {
            // The shrinking phase takes items from the highest order down, skipping always-shown
            // and unattached ones, until the width fits or the list runs out.
            ArrayList<ActionBarItem> sortedItems = new ArrayList<>(actionItems);
            Collections.sort(sortedItems);
            // detach one item so it can be shown at the overflow menu
            int i = sortedItems.size() - 1;
            while (actionViewWidth > availableWidth && i >= 0) {
                try {
                    ActionBarItem item = sortedItems.get(i);
                    if (!item.isAlwaysShown() && item.container.getParent() != null) {
                        if (item.container.getMeasuredWidth() == 0) {
                            item.container.measure(0, 0);
                        }
                        // Measures on demand so an item that was never measured still subtracts
                        // its real width.
                        actionViewWidth -= item.container.getMeasuredWidth();
                        actionMenuView.removeView(item.container);
                        actionItems.remove(item);
                        // Insert before the first overflow item with a later position, else at the beginning
                        int k = 0;
                        while (k < overflow.size()) {
                            if (overflow.get(k).position > item.position) {
                                break;
                            }
                            k++;
                        }
                        if (k >= overflow.size()) {
                            k = 0;
                        }
                        overflow.add(k, item);
                        i--;

                        // reserve space for the "open overflow" button
                        if (menuToLayout.overflowItem == null) {
                            // Flag 2: always shown
                            menuToLayout.overflowItem = new ActionBarItem(this, 999, "", DrawableIds.ab_overflow, 2, Integer.MAX_VALUE, true);
                            menuToLayout.overflowItem.detachView();
                            menuToLayout.overflowItem.subItems = overflow;

                            actionMenuView.addView(menuToLayout.overflowItem.container);
                            // Shows or hides the button depending on whether any item in the
                            // overflow is visible.
                            menuToLayout.overflowItem.updateSubMenuState();
                        }
                    } else {
                        i--;
                    }
                } catch (Exception ignored) {
                    // Any exception ends the shrinking pass, and the items already moved stay
                    // where they are.
                    break;
                }

            }
        }
        // Update the sub-items shown when the overflow button is clicked
        if (menuToLayout.overflowItem != null) {
            menuToLayout.overflowItem.subItems = overflow;
        }
    }

    /**
     * Moves the tab strip and its two arrows into containerToMove at child slots 0 to 2, keeping
     * their layout params. The previous container is then set to hideContainerVisibility.
     */
    private void moveTabs(RelativeLayout containerToMove, RelativeLayout prevContainer, int hideContainerVisibility) {
        containerToMove.setVisibility(View.VISIBLE);

        // Save the layout params for all of this
        ViewGroup.LayoutParams tabParams = tabIndicator.getLayoutParams();
        ViewGroup.LayoutParams tabLeftParams = tabLeftArrow.getLayoutParams();
        ViewGroup.LayoutParams tabRightParams = tabRightArrow.getLayoutParams();

        prevContainer.removeView(tabIndicator);
        prevContainer.removeView(tabLeftArrow);
        prevContainer.removeView(tabRightArrow);

        // Detach the views from any remaining parent
        detachFromParent(tabIndicator);
        detachFromParent(tabLeftArrow);
        detachFromParent(tabRightArrow);

        containerToMove.addView(tabIndicator, 0, tabParams);
        containerToMove.addView(tabLeftArrow, 1, tabLeftParams);
        containerToMove.addView(tabRightArrow, 2, tabRightParams);

        prevContainer.setVisibility(hideContainerVisibility);
    }

    // Moves the tabs to the top row (stacked) or to the bottom row
    @Override
    public void registerSubjectWithFlag(LinkSubject subject, boolean stacked) {
        if (this.stacked == stacked)
            return;

        // Leaving the stacked layout while collapsed: collapseTitle had put the title at the front
        // of the top row, so it moves back after the close button before the switch.
        if (this.stacked && !isShown) {
            actionBarTop.removeView(titleText);
            actionBarTop.addView(titleText, actionBarTop.indexOfChild(closeButton) + 1);
        }
        this.stacked = stacked;

        // Set the vertical line visibility
        verticalLine.setVisibility(stacked && actionMenuView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // The unstacked row gets left padding. The stacked row starts flush and gives the title a
        // wider left margin instead.
        actionBarTop.setPadding(stacked ? 0 : smallPadding, 0, smallPadding, 0);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
        titleParams.leftMargin = stacked ? largePadding : smallPadding;
        titleText.requestLayout();

        // INVISIBLE keeps the spacer's room in the unstacked layout; GONE removes it when stacked.
        spaceView.setVisibility(stacked ? View.GONE : View.INVISIBLE);

        if (stacked) {
            moveTabs(topTabsContainer, bottomTabsContainer, View.GONE);
        } else {
            moveTabs(bottomTabsContainer, topTabsContainer, View.GONE);
        }
        // Reapplies the collapsed state to the new arrangement of title and tabs.
        if (!isShown) {
            collapseTitle();
        }

        actionBarLayout.requestLayout();

        // getAvailableWidth depends on stacked, so the overflow is rebalanced.
        scheduleRefresh();
    }

    public void setListener(ActionBarListener listener) {
        stateListener = listener;
    }

    public void setTitle(String newTitle) {
        titleText.setText(newTitle);
        // The title width feeds getAvailableWidth, but only outside CAB mode does a title change
        // trigger a refresh.
        if (!isInCab()) {
            scheduleRefresh();
        }
    }

    public void setTitleVisible(boolean visible) {
        titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The same item again within 1000 ms is ignored, while a different item passes at once. In CAB
     * mode the item goes to the CAB listener and the CAB then closes. Otherwise it goes to the
     * main filter's filterItem, whose return value is not used.
     */
    public void selectItem(ActionBarItem item) {
        long timestamp = System.currentTimeMillis();
        if (lastSelectedItem == item && timestamp - lastSelectTime < 1000) {
            // Ignore this click
            return;
        }
        lastSelectedItem = item;
        lastSelectTime = timestamp;

        if (cabCallback != null) {
            cabCallback.onItemSelected(item);
            closeCab();
        } else if (menuCallback != null) {
            menuCallback.filterItem(item);
        }
    }

    /**
     * Only fragments that implement ActionMenuFilter contribute items. The first time, a new menu
     * is filled by the fragment and kept only if filterMenu returns true. A declined menu is not
     * cached, so the next call asks again.
     */
    public void addMenuFor(Fragment owner) {
        if (owner instanceof ActionMenuFilter) {
            ActionMenu menu = menusByOwner.get(owner);
            if (menu == null) {
                menu = new ActionMenu(this, contextRef.get());
                ActionMenuFilter filter = (ActionMenuFilter) owner;
                if (filter.filterMenu(menu)) {
                    menusByOwner.put(owner, menu);
                    mainMenu.addMenu(menu);
                }
            } else {
                mainMenu.addMenu(menu);
            }
        }
    }

    /**
     * A null callback does nothing. The state listener is told before cabCallback is set, so
     * isInCab is still false while the listener runs.
     */
    public void enterCab(ActionMenuListener callback) {
        if (callback != null) {
            if (stateListener != null) {
                stateListener.onCabOpened(this);
            }

            cabCallback = callback;

            // Save the title state so it can be restored
            savedTitle = titleText.getText().toString();
            // Saved so that closeCab can restore the title.
            titleWasVisible = titleText.getVisibility() == View.VISIBLE;

            // Clear the title and show the close button
            if (titleText.getText().length() > 0) {
                titleText.setText("");
            }
            // The title stays VISIBLE but empty. In the unstacked layout, getAvailableWidth
            // therefore still reserves half the maximum title width for it.
            titleText.setVisibility(View.VISIBLE);

            actionMenuView.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            cabActionMenuView.setVisibility(View.VISIBLE);

            // The listener fills cabMenu before it is laid out; its view is known while it does.
            cabActionMenuView.setMenu(cabMenu);
            cabCallback.onMenuAttached(cabMenu);

            layoutMenu(cabActionMenuView, cabMenu);
        }
    }

    /**
     * Full placement pass. Each item's position is set to its index in the menu, and the items are
     * sorted by order. Enabled always-shown items are placed first while they fit. Enabled
     * show-if-room items follow while both the width limit and maxVisibleItems allow. Other
     * enabled items go straight to the overflow, and disabled items are placed nowhere.
     */
    protected void layoutMenu(FancyActionMenuView actionMenuView, ActionMenu menuToLayout) {
        actionMenuView.removeAllViews();
        actionMenuView.setMenu(menuToLayout);
        // Reset so that an overflow button from an earlier pass is not reused.
        menuToLayout.overflowItem = null;

        ArrayList<ActionBarItem> actionItems = new ArrayList<>();
        ArrayList<ActionBarItem> overflowItems = new ArrayList<>();

        int index = 0;
        for (ActionBarItem item : menuToLayout.items) {
            item.position = index++;
        }

        // Keep a sorted array that we can use to remove from
        ArrayList<ActionBarItem> sortedItems = new ArrayList<>(menuToLayout.items);
        Collections.sort(sortedItems);

        int itemWidth = 0;
        int actionViewWidth = 0;
        int availableWidth = getAvailableWidth();

        // If there are too many items to place on the menu then we need to
        // create an overflow item
        int maxActionBarItems = maxVisibleItems;
        // With more items than the cap, the overflow button is created up front and its width is
        // counted first. For example, 7 items with a cap of 5 start actionViewWidth at the
        // button's width.
        if (menuToLayout.items.size() > maxActionBarItems) {
            // Create an overflow item and add all overflow items to it (flag 2: always shown)
            menuToLayout.overflowItem = new ActionBarItem(this, 999, "", DrawableIds.ab_overflow, 2, Integer.MAX_VALUE, true);
            menuToLayout.overflowItem.detachView();
            menuToLayout.overflowItem.subItems = overflowItems;

            menuToLayout.overflowItem.container.measure(0, 0);
            actionViewWidth += menuToLayout.overflowItem.container.getMeasuredWidth();
        }

        // First add the enabled items that are always shown, as long as they fit
        int totalItemsVisible = 0;
        for (ActionBarItem item : sortedItems) {
            if (item.isAlwaysShown() && item.enabled) {
                // Once the width is used up, the remaining always-shown items skip measuring and
                // go straight to the overflow.
                if (actionViewWidth >= availableWidth) {
                    overflowItems.add(item);
                } else {
                    item.container.measure(0, 0);
                    itemWidth = item.container.getMeasuredWidth();

                    itemWidth += actionViewWidth;
                    // See if we can add anymore
                    if (itemWidth < availableWidth) {
                        item.detachView();
                        actionViewWidth = itemWidth;
                        actionItems.add(item);
                        totalItemsVisible++;
                    } else {
                        overflowItems.add(item);
                    }
                }
            }
        }

        // If any other menu items can fit on the screen add them to the views
        for (ActionBarItem item : sortedItems) {
            if (item.isAlwaysShown()) {
                continue;
            }


            if (!item.isShownIfRoom()) {
                if (item.enabled) {
                    overflowItems.add(item);
                }
            } else if (item.enabled) {
                // See if we exceeded the number of items to show
                if (totalItemsVisible >= maxActionBarItems || actionViewWidth >= availableWidth) {
                    overflowItems.add(item);
                } else {
                    item.container.measure(0, 0);
                    itemWidth = actionViewWidth + item.container.getMeasuredWidth();
                    if (itemWidth < availableWidth) {
                        item.detachView();
                        actionItems.add(item);
                        totalItemsVisible++;
                        actionViewWidth = itemWidth;
                    } else {
                        overflowItems.add(item);
                    }
                }
            }
        }

        // Sort the visible action items by their order
        Collections.sort(actionItems);

        // Create the overflow item if anything was moved to the overflow
        if (overflowItems.size() > 0 && menuToLayout.overflowItem == null) {
            // Create an overflow item and add all overflow items to it (flag 2: always shown)
            menuToLayout.overflowItem = new ActionBarItem(this, 999, "", DrawableIds.ab_overflow, 2, Integer.MAX_VALUE, true);
            menuToLayout.overflowItem.detachView();
            menuToLayout.overflowItem.subItems = overflowItems;

            menuToLayout.overflowItem.container.measure(0, 0);
            actionViewWidth += menuToLayout.overflowItem.container.getMeasuredWidth();
        }

        // See if we exceeded the available width with the calculations above.
        // If we did, move the last items to the front of the overflow menu.
        while (actionViewWidth > availableWidth && actionItems.size() > 0) {
            ActionBarItem item = actionItems.get(actionItems.size() - 1);
            // Uses the width measured above. Each trimmed item is inserted at the front of the
            // overflow, so the last one trimmed ends up first.
            int removedWidth = item.container.getMeasuredWidth();
            overflowItems.add(0, item);
            actionItems.remove(actionItems.size() - 1);
            actionViewWidth -= removedWidth;
        }

        for (ActionBarItem item : actionItems) {
            item.detachView();
            // Each item is inserted at its menu position, clamped to the current child count. For
            // example, positions 0, 3 and 4 are added at 0, then min(3, 1) = 1, then min(4, 2) =
            // 2.
            actionMenuView.addView(item.container, Math.min(item.position, actionMenuView.getChildCount()));
        }

        if (menuToLayout.overflowItem != null) {
            // The overflow button is appended after all the action items.
            actionMenuView.addView(menuToLayout.overflowItem.container);
            menuToLayout.overflowItem.updateSubMenuState();
        }

        // Rebalance the overflow once the action menu view has been laid out
        if (!overflowPending) {
            // Only one pass can be pending. A second layoutMenu before layout happens queues
            // nothing, and the pending pass still uses the view and menu of the first call.
            overflowPending = true;
            ViewUtils.runOnLayout(actionMenuView, () -> {
                ActionBarItem overflow = menuToLayout.overflowItem;
                // Uses the overflow button's list if a button exists when the pass runs, otherwise
                // this pass's own overflow list.
                ArrayList<ActionBarItem> subItems = overflow != null ? overflow.subItems : overflowItems;
                layoutOverflow(actionMenuView, menuToLayout, subItems);
                overflowPending = false;
            });
        }
    }

    /**
     * Rebalances the active menu without a full relayout. Without an overflow button it starts
     * from an empty overflow list, so only the shrinking phase can act.
     */
    public void refreshOverflow() {
        FancyActionMenuView actionMenuView = cabCallback == null ? this.actionMenuView : cabActionMenuView;
        ActionMenu menuToLayout = cabCallback == null ? this.mainMenu : cabMenu;

        ActionBarItem overflow = menuToLayout.overflowItem;
        ArrayList<ActionBarItem> subItems = overflow != null ? overflow.subItems : new ArrayList<>();
        layoutOverflow(actionMenuView, menuToLayout, subItems);
    }

    /**
     * Only the flagged variant, registerSubjectWithFlag, does anything.
     */
    @Override
    public void registerSubject(LinkSubject subject) {
    }

    /**
     * Receives clicks on items of the main menu and fills menus with items.
     */
    public interface ActionMenuFilter {
        /**
         * Called when the MenuItem is clicked.
         *
         * @param item The {@link ActionBarItem} that was clicked.
         */
        boolean filterItem(ActionBarItem item);

        /**
         * Called when the Menu is being prepared. Here is where we add or remove items to the menu.
         *
         * @param menu The Menu being prepared.
         */
        boolean filterMenu(ActionMenu menu);
    }

    /**
     * Gets the CAB lifecycle from enterCab and closeCab, plus item clicks while the CAB is open.
     * onMenuAttached runs before the CAB menu is laid out.
     */
    public interface ActionMenuListener {
        /**
         * Called when the CAB item is clicked.
         *
         * @param item The {@link ActionBarItem} that was clicked.
         */
        void onItemSelected(ActionBarItem item);

        /**
         * Called when the CAB is being opened. Here is where we configure the menu and add items to it.
         *
         * @param menu The CAB Menu being prepared.
         */
        void onMenuAttached(ActionMenu menu);

        /**
         * Called when the CAB is being closed.
         *
         * @param menu The menu that was prepared earlier.
         */
        void onMenuDetached(ActionMenu menu);
    }

    /**
     * Called at the start of enterCab and closeCab, before any view changes.
     */
    public interface ActionBarListener {

        void onCabOpened(ActionBarManager manager);

        void onCabClosed(ActionBarManager manager);
    }

}
