/*
 * Wires the editor's four tabs (Fields, Files, Audio, MIDI) to a ViewPager and a tab indicator.
 * The constructor builds one TabInfo per descriptor and installs a fragment pager adapter. It then
 * reattaches fragments that the fragment manager already holds, matching them by class name. The
 * fragmentTabs map links fragments back to their tabs, and getItem, bindFragment, destroyItem and
 * getItemPosition keep it in step. When a page is selected, the previous fragment's action bar
 * menu is swapped for the new one's and the listener hears of the deselected and selected tabs.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.ui.common.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditorTabsController implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener {
    /**
     * Fixed description of one tab: a name, the string resource for its title and the fragment
     * class to create for it.
     */
    public class TabDescriptor {
        String name;
        int titleRes;
        Class<?> fragmentClass;

        public TabDescriptor(String name, int titleRes, Class<?> fragmentClass) {
            this.name = name;
            this.titleRes = titleRes;
            this.fragmentClass =fragmentClass;
        }
    }

    /**
     * Runtime state of one tab. The title is read from the descriptor's resource when the tab is
     * built, and position is the tab's index in both tabs and tabList. The fragment stays null
     * until it is created, restored or bound.
     */
    public class TabInfo {
        public Fragment fragment;
        public TabDescriptor descriptor = null;
        public String title;
        public int position;

        public TabInfo(Context ctx, TabDescriptor desc, int position) {
            this.descriptor = desc;
            title = ctx.getString(desc.titleRes);
            this.position = position;
        }
    }

    final AppCompatActivity activity;
    /**
     * The size 4 matches the descriptors array in the constructor, because the loop there indexes
     * descriptors by tabs.length.
     */
    public TabInfo[] tabs = new TabInfo[4];
    /**
     * Holds the same TabInfo objects as tabs, in the same order; the pager adapter and the
     * selection code index this list.
     */
    final ArrayList<TabInfo> tabList = new ArrayList<>();
    /**
     * Reverse lookup from a fragment to its tab. It is used to find a fragment's position and to
     * clear a tab's fragment when the pager destroys it.
     */
    final HashMap<Fragment, TabInfo> fragmentTabs = new HashMap<>();

    /**
     * The fragment whose menu is currently added to the action bar; it is null until the first
     * selection of a tab that has a fragment.
     */
    Fragment currentFragment;
    final ActionBarManager actionBarManager;
    final TabPageIndicator tabIndicator;
    TabPagerAdapter pagerAdapter;
    TabChangeListener tabChangeListener;

    public interface TabChangeListener {
        void onTabSelected(TabInfo tabInfo);
        void onTabDeselected(TabInfo tabInfo);
        void onTabReselected(TabInfo tabInfo);
    }

    public EditorTabsController(AppCompatActivity activity, ActionBarManager actionBarManager,
                                TabPageIndicator tabIndicator, ViewPager pager){
        this.activity = activity;
        this.actionBarManager = actionBarManager;
        this.tabIndicator = tabIndicator;

        TabDescriptor[] descriptors = new TabDescriptor[]{
                new TabDescriptor("Fields", StringResourceIds.fieldsTab, SongEditorFieldsFragment.class),
                new TabDescriptor("Files", StringResourceIds.filesTab, SongEditorFilesFragment.class),
                new TabDescriptor("Audio", StringResourceIds.audioTab, AudioEditorFragment.class),
                new TabDescriptor("MIDI", StringResourceIds.midiTab, SongEditorMidiFragment.class)
        };

        for (int i = 0; i < this.tabs.length; i++) {
            this.tabs[i] = new TabInfo(activity, descriptors[i], i);
            tabList.add(this.tabs[i]);
        }

        pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setViewPager(pager);
        // With an offscreen limit equal to the tab count, the pager keeps every tab page alive
        // instead of destroying pages it has scrolled away from.
        pager.setOffscreenPageLimit(this.tabs.length);

        // restore fragments
        List<Fragment> fragments = pagerAdapter.fragmentManager.getFragments();
        // The fragment manager may already hold tab fragments. Matching them by class name reuses
        // them, so getItem does not create a second instance for those tabs.
        for (TabInfo tab : this.tabs) {
            if (tab.fragment == null) {
                // assign fragments if one exists
                for (Fragment f : fragments) {
                    try {
                        // Any exception during the comparison is ignored, and the next fragment is
                        // tried.
                        if (f.getClass().getName().equals(tab.descriptor.fragmentClass.getName())) {
                            tab.fragment = f;
                            fragmentTabs.put(tab.fragment, tab);
                            break;
                        }
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Attaches a fragment to a tab from outside the pager, as SongEditorFragmentBase does when a
     * fragment resumes. After this, selection and getItemPosition can find the fragment.
     */
    public void bindFragment(Fragment fragment, TabInfo tab) {
        tab.fragment = fragment;
        fragmentTabs.put(tab.fragment, tab);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    // Page selected
    @Override
    public void onPageSelected(int position) {
        // Positions out of range are ignored. A tab whose fragment does not exist yet also gets no
        // menu change and no callbacks.
        if (position >= 0 && position < tabList.size()) {
            TabInfo info = tabList.get(position);

            boolean refreshActionBarMenu = false;
            if (info.fragment != null) {
                // Moving away from a different fragment first closes any contextual action bar and
                // removes the old fragment's menu, before the new fragment's menu is added.
                if (currentFragment != null && currentFragment != info.fragment) {
                    actionBarManager.closeCab();
                    actionBarManager.removeMenuFor(currentFragment);
                    if (tabChangeListener != null) {
                        // getItemPosition returns -2 for an unknown fragment, and the range check
                        // below filters that out, so no deselect callback fires for it.
                        int positionDeselected = pagerAdapter.getItemPosition(currentFragment);
                        if (positionDeselected >= 0 && positionDeselected < tabList.size()) {
                            tabChangeListener.onTabDeselected(tabList.get(positionDeselected));
                        }
                    }
                    refreshActionBarMenu = true;
                }
                if (currentFragment != info.fragment) {
                    currentFragment = info.fragment;
                    actionBarManager.addMenuFor(currentFragment);
                    refreshActionBarMenu = true;
                }

                // The menu is refreshed only once, after both the removal and the addition.
                if (refreshActionBarMenu) {
                    actionBarManager.refreshMenu();
                }

                if (tabChangeListener != null) {
                    tabChangeListener.onTabSelected(info);
                }
            }
        }
    }

    @Override
    public void onTabReselected(int position) {
        // The position must be a valid index into tabList, since it is not range-checked here.
        TabInfo tab = tabList.get(position);
        if (tabChangeListener != null) {
            tabChangeListener.onTabReselected(tab);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    public TabInfo getTab(int index) {
        if (index >= 0 && index < tabs.length) {
            return tabs[index];
        }
        return null;
    }

    public void setTabChangeListener(TabChangeListener tabChangeListener) {
        this.tabChangeListener = tabChangeListener;

        // Selecting tab 0 straight away gives the new listener an initial onTabSelected, provided
        // tab 0's fragment exists.
        this.onPageSelected(0);
    }

    /**
     * Returns false without moving when the tab has no fragment yet or is not in tabList.
     * Otherwise the indicator moves the pager to the tab.
     */
    public boolean selectTab(TabInfo tab) {
        if (tab.fragment != null) {
            int index = tabList.indexOf(tab);
            if (index >= 0) {
                tabIndicator.setCurrentItem(index);
                return true;
            }
        }
        return false;
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so the constructor can read the fragments the manager already holds when restoring
         * tabs.
         */
        final FragmentManager fragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        // Fragment for the given position, created when missing
        @Override
        public Fragment getItem(int position) {
            TabInfo tabInfo = tabList.get(position);
            if (tabInfo.fragment == null) {
                // The fragment is created by class name and recorded both on the tab and in
                // fragmentTabs, so later calls return the same instance.
                tabInfo.fragment = Fragment.instantiate(activity, tabInfo.descriptor.fragmentClass.getName());
                fragmentTabs.put(tabInfo.fragment, tabInfo);
            }
            return tabInfo.fragment;
        }

        // Page count
        @Override
        public int getCount() {
            return tabList.size();
        }

        // Page destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clearing the tab's fragment makes getItem create a new one the next time.
            TabInfo tab = fragmentTabs.remove(object);
            if (tab != null) {
                tab.fragment = null;
            }
        }

        // Position of the given page object
        @Override
        public int getItemPosition(Object item) {
            // An unknown fragment reports POSITION_NONE (-2), which tells the pager the item is
            // gone; a known fragment reports its fixed tab position.
            TabInfo tab = fragmentTabs.get(item);
            if (tab == null) {
                return -2; // POSITION_NONE
            }
            return tab.position;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            return tabList.get(position).title;
        }
    }
}
