/*
 * Reacts to library tab changes. The tab being left loses its user-visible hint and gets its
 * baseTitle back, the newly shown tab's title is refreshed through the controller, and reselecting
 * the current tab clears its fragment's selection.
 */
package com.quabevel.mobilesheetspro.actions;

import androidx.fragment.app.Fragment;

class LibraryTabListener implements TabManager.TabListener {

    private final MainScreenController controller;

    LibraryTabListener(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onTabSelected(TabManager.Tab lastTab) {
        Fragment lastFragment = lastTab.fragment;
        if (lastFragment != null) {
            ((BaseSongListFragment) lastFragment).setUserVisibleHint(false);
            lastTab.title = lastTab.baseTitle;
        }
    }

    @Override
    public void onTabShown(TabManager.Tab newTab) {
        controller.updateTabTitle(newTab);
    }

    @Override
    public void onTabReselected(TabManager.Tab currentTab) {
        // A null tab or a tab with no fragment is ignored.
        if (currentTab != null) {
            Fragment frag = currentTab.fragment;
            if (frag != null) {
                ((BaseSongListFragment) frag).onSelectionCleared();
            }
        }
    }
}
