package com.quabevel.mobilesheetspro.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.TabPageIndicator;
import com.quabevel.mobilesheetspro.ui.group.AlbumTabFragment;
import com.quabevel.mobilesheetspro.ui.group.ArtistTabFragment;
import com.quabevel.mobilesheetspro.ui.group.CollectionTabFragment;
import com.quabevel.mobilesheetspro.ui.group.ComposerTabFragment;
import com.quabevel.mobilesheetspro.ui.group.CustomGroupTabFragment;
import com.quabevel.mobilesheetspro.ui.group.GenreTabFragment;
import com.quabevel.mobilesheetspro.ui.group.KeyTabFragment;
import com.quabevel.mobilesheetspro.ui.group.SetlistTabFragment;
import com.quabevel.mobilesheetspro.ui.group.SignatureTabFragment;
import com.quabevel.mobilesheetspro.ui.group.SourceTypeTabFragment;
import com.quabevel.mobilesheetspro.ui.group.YearTabFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Manages library/group tab definitions and view-pager-indicator interactions.
 * Handles tab ordering, visibility, state persistence, and fragment instantiation.
 */
public class TabManager implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener {
    /**
     * Sized to tabDefs.length (14). The constructor indexes tabDefs[i] for every slot, so this
     * length must never exceed tabDefs. In group mode the array is replaced with one sized to
     * groupTabDefs.
     */
    public Tab[] tabs = new Tab[14];
    /**
     * Visible tabs sorted by position. A tab's index here is its pager position, so each tab's
     * position must equal its index after rebuildVisibleTabs.
     */
    final ArrayList<Tab> visibleTabs = new ArrayList<>();
    // Fragment -> tab lookup
    final java.util.HashMap<Fragment, Tab> tabsByFragment = new java.util.HashMap<>();
    final AppCompatActivity activity;
    final ActionBarManager host;
    Fragment currentFragment;
    final com.quabevel.mobilesheetspro.ui.common.TabPageIndicator tabIndicator;
    TabPagerAdapter pagerAdapter;
    TabListener listener;

    /**
     * The array index is the default position when nothing is saved. Index 9 is the custom group
     * entry that resetCustomGroupTab addresses as tabs[9]. A titleResId of 0 makes the tab take
     * its title from LibrarySettings.customGroupName.
     */
    public static final TabDef[] tabDefs = new TabDef[]{
            new TabDef("recent_tab_index", "recent_tab_visible", "Recent", StringResourceIds.recent, RecentLibrary.class, false, true),
            new TabDef("songs_tab_index", "songs_tab_visible", "Songs", StringResourceIds.songs, SongListFragment.class, false, true),
            new TabDef("setlists_tab_index", "setlists_tab_visible", "Setlists", StringResourceIds.setlists, SetlistLibrary.class, false, true),
            new TabDef("collections_tab_index", "collections_tab_visible", "Collections", StringResourceIds.collections, CollectionGroupPage.class, false, true),
            new TabDef("artists_tab_index", "artists_tab_visible", "Artists", StringResourceIds.artists, GroupListFragment.class, false, true),
            new TabDef("albums_tab_index", "albums_tab_visible", "Albums", StringResourceIds.albums, AlbumListDialog.class, false, true),
            new TabDef("genres_tab_index", "genres_tab_visible", "Genres", StringResourceIds.genres, GenreListFragment.class, false, true),
            new TabDef("composers_tab_index", "composers_tab_visible", "Composers", StringResourceIds.composers, ComposerLibrary.class, false, false),
            new TabDef("source_types_tab_index", "source_types_tab_visible", "SourceTypes", StringResourceIds.source_types, SourceListFragment.class, false, false),
            new TabDef("custom_groups_tab_index", "custom_groups_tab_visible", "CustomGroup", 0, CategoryLibrary.class, false, false),
            new TabDef("keys_tab_index", "keys_tab_visible", "Keys", StringResourceIds.keys, KeyGroupFragment.class, false, false),
            new TabDef("signatures_tab_index", "signatures_tab_visible", "Signatures", StringResourceIds.signatures, SignatureLibrary.class, false, false),
            new TabDef("bookmarks_tab_index", "bookmarks_tab_visible", "Bookmarks", StringResourceIds.bookmarks, LibraryBookmarkPage.class, false, false),
            new TabDef("years_tab_index", "years_tab_visible", "Years", StringResourceIds.years, YearGroupFragment.class, false, false)
    };

    /**
     * Except for the first two, these reuse the library tabs' preference keys. Positions and
     * visibility are therefore shared with the library tabs through the same "tab_states" file.
     */
    private static final TabDef[] groupTabDefs = new TabDef[]{
            new TabDef("", "", "Setlists", StringResourceIds.setlists, SetlistTabFragment.class, true, true),
            new TabDef("", "", "Collections", StringResourceIds.collections, CollectionTabFragment.class, true, true),
            new TabDef("artists_tab_index", "artists_tab_visible", "Artists", StringResourceIds.artists, ArtistTabFragment.class, true, true),
            new TabDef("albums_tab_index", "albums_tab_visible", "Albums", StringResourceIds.albums, AlbumTabFragment.class, true, true),
            new TabDef("genres_tab_index", "genres_tab_visible", "Genres", StringResourceIds.genres, GenreTabFragment.class, true, true),
            new TabDef("composers_tab_index", "composers_tab_visible", "Composers", StringResourceIds.composers, ComposerTabFragment.class, true, false),
            new TabDef("source_types_tab_index", "source_types_tab_visible", "SourceTypes", StringResourceIds.source_types, SourceTypeTabFragment.class, true, false),
            new TabDef("custom_groups_tab_index", "custom_groups_tab_visible", "CustomGroup", 0, CustomGroupTabFragment.class, true, false),
            new TabDef("keys_tab_index", "keys_tab_visible", "Keys", StringResourceIds.keys, KeyTabFragment.class, true, false),
            new TabDef("signatures_tab_index", "signatures_tab_visible", "Signatures", StringResourceIds.signatures, SignatureTabFragment.class, true, false),
            new TabDef("years_tab_index", "years_tab_visible", "Years", StringResourceIds.years, YearTabFragment.class, true, false)
    };

    /**
     * Constructor for TabManager.
     *
     * @param activity     the hosting activity.
     * @param host         the action bar manager.
     * @param tabIndicator the tab indicator.
     * @param viewPager    the view pager that hosts the tab content.
     * @param groupDetails whether this manages group detail tabs (vs library tabs).
     */
    public TabManager(AppCompatActivity activity, ActionBarManager host,
                      com.quabevel.mobilesheetspro.ui.common.TabPageIndicator tabIndicator,
                      ViewPager viewPager,
                      boolean groupDetails) {
        this.activity = activity;
        this.host = host;
        this.tabIndicator = tabIndicator;

        // Initialize tab definitions
        if (groupDetails) {
            // Reallocated so the loop below stays within groupTabDefs (11 entries).
            tabs = new Tab[groupTabDefs.length];
        }

        for (int i = 0; i < tabs.length; i++) {
            // The -1 position and hidden state are placeholders that loadTabStates overwrites
            // immediately.
            tabs[i] = new Tab(activity, -1, false, groupDetails ? groupTabDefs[i] : tabDefs[i]);
        }

        // Load saved tab states
        loadTabStates(activity, tabs);
        // Must run after loadTabStates, because it sorts by the loaded positions and then
        // renumbers them.
        rebuildVisibleTabs(groupDetails);

        // Set up the view pager
        pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The indicator gets this manager as its page-change listener, so page selection reaches
        // onPageSelected(int).
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setViewPager(viewPager);
        // The limit equals the total tab count, which covers every visible page. Pages then stay
        // alive instead of being torn down as the user pages.
        viewPager.setOffscreenPageLimit(tabs.length);

        // Link tabs to fragments that the fragment manager already holds
        final List<Fragment> fragments = pagerAdapter.fragmentManager.getFragments();
        // The fragment manager may already hold fragments, for example after the activity is
        // recreated. Matching them by class name lets tabs reuse them instead of instantiating
        // duplicates. Only tabs without a fragment are matched, and the first match wins.
        if (fragments != null) {
            for (final Tab tab : visibleTabs) {
                if (tab.fragment == null) {
                    for (final Fragment frag : fragments) {
                        // Any exception for one entry, including a null entry in the list, is
                        // swallowed so the remaining entries are still checked.
                        try {
                            if (frag.getClass().getName().equals(tab.def.fragmentClass.getName())) {
                                tab.fragment = frag;
                                tabsByFragment.put(tab.fragment, tab);
                                break;
                            }
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds a fragment to a tab.
     */
    public void bindFragment(Fragment fragment, Tab tab) {
        // The reverse map entry is what updateTabTitle and the adapter use to find the tab for
        // this fragment.
        tab.fragment = fragment;
        tabsByFragment.put(tab.fragment, tab);
    }

    /**
     * Refreshes tabs when visibility changes.
     * @param groupDetails whether this is for group details mode.
     */
    public void refreshTabs(boolean groupDetails) {
        // Positions must be renumbered before the adapter and indicator read them.
        rebuildVisibleTabs(groupDetails);
        // resetCustomGroupTab already refreshes the adapter when it changes the title
        if (!resetCustomGroupTab()) {
            // Reached only when resetCustomGroupTab returned false. When it returns true it has
            // already called notifyDataSetChanged(), so the call is not made twice.
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
        if (tabIndicator != null) {
            tabIndicator.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabReselected(int position) {
        // position is an index into visibleTabs, not into tabs. An out-of-range value throws.
        Tab tab = visibleTabs.get(position);
        if (listener != null) {
            listener.onTabReselected(tab);
        }
    }

    /**
     * Gets a tab pointer, used for outside communication, such as listeners.
     *
     * @param pos index of the tab to get
     * @return the tab at the specified position, or null if invalid.
     */
    public Tab getTab(int pos) {
        Tab tab = null;
        // pos indexes the full tabs array in definition order, not visible pager positions.
        // Out-of-range values return null.
        if (pos >= 0 && pos < tabs.length) {
            tab = tabs[pos];
        }

        return tab;
    }

    /**
     * Updates the tab title from the fragment.
     *
     * @param fragment the fragment whose title should be updated.
     * @param cur      current item count.
     * @param max      maximum item count.
     */
    public void updateTabTitle(Fragment fragment, int cur, int max) {
        Tab tab = tabsByFragment.get(fragment);
        if (tab != null) {
            // Formats differ: 25 of 25 gives "Songs (25)", and 10 of 25 gives "Songs(10/25)" with
            // no space.
            if (cur == max) {
                tab.title = tab.baseTitle + " (" + cur + ")";
            } else {
                tab.title = tab.baseTitle + "(" + cur + "/" + max + ")";
            }
        }
        // Titles are refreshed even when the fragment is not registered to a tab.
        tabIndicator.refreshTitles();
    }

    /**
     * Saves the current tab states to SharedPreferences.
     *
     * @param context the context used to access SharedPreferences.
     */
    public static void saveTabStates(Context context, Tab[] tabs) {
        // Same file and keys that loadTabStates reads. Each tab writes its current position and
        // visibility.
        SharedPreferences prefs = context.getSharedPreferences("tab_states", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        for (Tab tab : tabs) {
            edit.putInt(tab.def.indexKey, tab.position);
            edit.putBoolean(tab.def.visibleKey, tab.visible);
        }

        AppUtils.applyPreferences(edit);
    }

    /**
     * Sets a listener to be notified of tab changes.
     *
     * @param listener the tab listener to set.
     */
    public void setListener(TabListener listener) {
        // The onPageSelected(0) call below runs the selection path for page 0, so the new listener receives
        // onTabShown for the first visible tab. Nothing happens if that tab has no fragment yet.
        this.listener = listener;
        // Initialize the listener state
        onPageSelected(0);
    }

    public void rebuildVisibleTabs(boolean groupDetails) {
        visibleTabs.clear();
        for (Tab tab : tabs) {
            // In group mode only defs with showInGroups qualify, in addition to the visibility
            // flag.
            if (tab.visible && (!groupDetails || tab.def.showInGroups)) {
                visibleTabs.add(tab);
            }
        }
        // Collections.sort is stable, so tabs with equal saved positions keep definition order.
        Collections.sort(visibleTabs);
        int i = 0;
        for (Tab tab : visibleTabs) {
            // Compacts positions to 0..n-1; for example, saved positions 0, 3, 7 become 0, 1, 2.
            // Hidden tabs keep their old values.
            tab.position = i++;
        }
    }

    @Override
    public void onPageSelected(int pos) {
        // Positions outside the visible range are ignored.
        if (pos >= 0 && pos < visibleTabs.size()) {
            boolean actionBarChanged = false;
            Tab tab = visibleTabs.get(pos);
            // Make sure to deselect a previous selection before selecting
            if (tab.fragment != null) {
                if (currentFragment != null && currentFragment != tab.fragment) {
                    // The previous fragment is reset and detached from the host before the new one
                    // is attached.
                    host.closeCab();
                    host.removeMenuFor(currentFragment);
                    actionBarChanged = true;
                    if (listener != null) {
                        // getItemPosition returns -2 for fragments that are unmapped or hidden, and the
                        // range check below filters that out. The listener is then told which tab
                        // was left.
                        int hiddenPos = pagerAdapter.getItemPosition(currentFragment);
                        if (hiddenPos >= 0 && hiddenPos < visibleTabs.size()) {
                            Tab hiddenTab = visibleTabs.get(hiddenPos);
                            listener.onTabSelected(hiddenTab);
                        }
                    }
                }
                // Also true on the very first selection, when currentFragment is null.
                if (currentFragment != tab.fragment) {
                    // We are here first time after fragment change
                    currentFragment = tab.fragment;
                    host.addMenuFor(currentFragment);
                    actionBarChanged = true;
                }
                // One refresh covers both the detach and the attach.
                if (actionBarChanged) {
                    host.refreshMenu();
                }
                if (listener != null) {
                    // Fires on every accepted call, even when the same fragment is already
                    // current.
                    listener.onTabShown(tab);
                }
            }
        }
    }

    /**
     * Selects a tab programmatically.
     *
     * @param tab the tab to select.
     * @return true if the tab was selected successfully.
     */
    public boolean selectTab(Tab tab) {
        // Fails without side effects unless the tab is visible and its fragment already exists.
        if (tab.visible && tab.fragment != null) {
            int pos = visibleTabs.indexOf(tab);
            if (pos >= 0) {
                tabIndicator.setCurrentItem(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the custom group tab title to reflect the current custom group name.
     *
     * @return true if the title was reset, false otherwise.
     */
    public boolean resetCustomGroupTab() {
        // Runs only when the custom group tab is visible and its name has changed.
        final Tab customTab = tabs[tabs.length == groupTabDefs.length ? 7 : 9];
        if (customTab.visible && !customTab.baseTitle.equals(LibrarySettings.customGroupName)) {
            customTab.baseTitle = LibrarySettings.customGroupName;
            String title = customTab.title;
            // Keeps the count suffix from the last '(', plus the space before it if present. For
            // example, "Old (12)" gives " (12)" and becomes "New (12)". A title with no '(', or
            // one starting with '(', keeps no suffix.
            int idx = title.lastIndexOf('(');
            String additional = "";
            if (idx >= 1) {
                additional = title.substring(title.charAt(idx - 1) == ' ' ? idx - 1 : idx);
            }
            customTab.title = customTab.baseTitle + additional;

            // Because the adapter is refreshed here, refreshTabs skips its own refresh when this
            // returns true.
            pagerAdapter.notifyDataSetChanged();

            return true;
        }

        return false;
    }

    /**
     * Loads tab states from SharedPreferences.
     *
     * @param context the context used to access SharedPreferences.
     */
    public static void loadTabStates(Context context, Tab[] tabs) {
        SharedPreferences prefs = context.getSharedPreferences("tab_states", Context.MODE_PRIVATE);

        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            // With nothing saved, the position defaults to the array index and visibility to the
            // def's visibleByDefault.
            tab.position = prefs.getInt(tab.def.indexKey, i);
            tab.visible = prefs.getBoolean(tab.def.visibleKey, tab.def.visibleByDefault);
        }
    }

    /**
     * No work is needed on scroll progress.
     */
    @Override
    public void onPageScrolled(int pos, float offset, int offsetPixels) {
    }

    /**
     * No work is needed on this page-change callback.
     */
    @Override
    public void onPageScrollStateChanged(int pos) {
    }

    /**
     * Represents a tab definition/model class.
     */
    public static class Tab implements Comparable<Tab> {
        /**
         * Stays -1 until loadTabStates runs.
         */
        public int position = -1;
        public boolean visible = false;
        public String title;
        public String baseTitle;
        public Fragment fragment;
        public TabDef def = null;

        /**
         * Constructor for Tab.
         *
         * @param context the context for resolving string resources.
         * @param pos     the position of the tab.
         * @param visible whether the tab is visible.
         * @param def     the tab definition.
         */
        public Tab(Context context, int pos, boolean visible, TabDef def) {
            this.position = pos;
            this.visible = visible;
            this.def = def;
            // The custom group name is read once here. Later renames are applied by
            // resetCustomGroupTab.
            this.baseTitle = def.titleResId > 0 ? context.getString(def.titleResId) : LibrarySettings.customGroupName;
            this.title = this.baseTitle;
        }

        @Override
        public int compareTo(Tab another) {
            // Ordering is by position only, and equal positions compare as 0.
            if (this.position > another.position) {
                return 1;
            } else if (this.position < another.position) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Tab definition describing prefs keys, fragment class, and title resource.
     */
    public static class TabDef {
        public String indexKey;
        public String visibleKey;
        public String label;
        public int titleResId;
        public Class<?> fragmentClass;
        public boolean showInGroups = false;
        public boolean visibleByDefault = true;

        /**
         * Constructor for TabDef.
         *
         * @param indexKey         the SharedPreferences key for tab position.
         * @param visibleKey       the SharedPreferences key for visibility.
         * @param label            the tab label.
         * @param titleResId       the string resource ID for the tab title.
         * @param fragmentClass    the fragment class to instantiate.
         * @param showInGroups     whether this tab appears in group details mode.
         * @param visibleByDefault default visibility if not saved in preferences.
         */
        public TabDef(String indexKey, String visibleKey, String label, int titleResId,
                      Class<?> fragmentClass, boolean showInGroups, boolean visibleByDefault) {
            this.indexKey = indexKey;
            this.visibleKey = visibleKey;
            this.label = label;
            this.titleResId = titleResId;
            this.fragmentClass = fragmentClass;
            this.showInGroups = showInGroups;
            this.visibleByDefault = visibleByDefault;
        }
    }

    /**
     * Adapter for the tab pager view.
     */
    class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        final FragmentManager fragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The base class runs first, then the tab's link is cleared. The next getItem(position) then
            // instantiates a fresh fragment instead of returning the destroyed one.
            super.destroyItem(container, position, object);
            // Clear the tab's link to the destroyed fragment
            final Tab removedTab = tabsByFragment.remove(object);
            if (removedTab != null) {
                removedTab.fragment = null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are created lazily and registered in the reverse map. Fragment.instantiate
            // requires a public no-argument constructor on the fragment class.
            Tab tab = visibleTabs.get(position);
            if (tab.fragment == null) {
                tab.fragment = Fragment.instantiate(activity, tab.def.fragmentClass.getName());
                tabsByFragment.put(tab.fragment, tab);
            }
            return tab.fragment;
        }


        @Override
        public int getCount() {
            // The page count is the number of visible tabs only.
            return visibleTabs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // In case this is called out of order or for an invisible tab
            Tab tab = tabsByFragment.get(object);
            // Hidden or unmapped fragments report -2 rather than a stale position.
            if (tab != null && tab.visible) {
                return tab.position;
            }
            return -2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Tab tab = visibleTabs.get(position);
            return tab.title;
        }
    }

    /**
     * Interface for receiving focus events from the tab manager.
     */
    public interface TabListener {
        /**
         * Called when a tab is shown.
         *
         * @param tab the tab that was shown.
         */
        public void onTabShown(Tab tab);

        /**
         * Called when a tab is reselected.
         *
         * @param tab the tab that was reselected.
         */
        public void onTabReselected(Tab tab);

        /**
         * Called for the previously shown tab when another tab is shown.
         *
         * @param tab the tab that was previously shown.
         */
        public void onTabSelected(Tab tab);
    }
}
