/*
 * Base for each tab fragment of the group editor's tab mode. On attach it builds its own
 * GroupEditor for the subclass's group type, sharing the host activity's action bar manager and
 * menu items. It forwards menu and item filtering, back presses and unsaved-change checks to that
 * editor. The first show loads the list and sets up filters, and each hidden-to-visible change
 * closes the editor and relabels the add item. Hiding a visible tab closes its editor.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.ui.common.BaseFragment;

public abstract class GroupEditorFragmentBase extends BaseFragment implements ActionBarManager.ActionMenuFilter
{
	/**
	 * True until the tab is first shown; the one-time load in onUserVisibleChanged clears it.
	 */
	boolean pendingShow = true;

	GroupEditor groupEditor;

	protected abstract int getGroupTypeId();
	
	@Override
	public int getLayoutId()
	{
		return LayoutIds.group_fragment_layout;
	}
	
	
	@Override
	public void onFragmentResumed()
	{
		super.onFragmentResumed();

		// select any pending tab
		GroupEditorTabActivity gea = (GroupEditorTabActivity) getHostActivity();
		// Only the fragment whose class matches the pending tab's fragment class claims the tab.
		// pendingTabIndex is reset to -1 only when selectTab succeeds, so a later resume can try
		// again.
		if(gea != null && gea.pendingTabIndex >= 0 && gea.tabManager != null)
		{
			TabManager.Tab tab = gea.tabManager.getTab(gea.pendingTabIndex);
			if(tab != null && getClass().getName().equals(tab.def.fragmentClass.getName())
					&& gea.tabManager.selectTab(tab))
			{
				gea.tabManager.bindFragment(this, tab);
				gea.showTab(tab);
				gea.pendingTabIndex = -1;
			}
		}

	}
	
	@Override
	protected void onAttachEditor()
	{
		// The editor is built once; later calls return at once.
		if(groupEditor != null)
			return;

		GroupEditorTabActivity gea = (GroupEditorTabActivity) getHostActivity();
		if(gea == null)
			return;

		// actionModeHelper is set in the activity's setupEditor. While it is null, the activity is
		// finished instead of building an editor without it.
		if(gea.actionModeHelper == null)
		{
			gea.finish();
			return;
		}

		groupEditor = new GroupEditor(gea, true, getGroupTypeId());
		groupEditor.setActionItems(gea.addGroupItem, gea.clearAllSongsItem, gea.createSetlistItem, gea.toggleFiltersItem, gea.renameItem, gea.createPlaceholderItem);
		groupEditor.bindViews(rootView, gea.actionModeHelper);
		groupEditor.exportListener = gea;
		// The tab's menu items are built with its editor; the tab manager shows the menu with the tab.
		gea.actionModeHelper.addMenuFor(this);
		gea.actionModeHelper.removeMenuFor(this);
	}


	@Override
	public boolean filterMenu(ActionMenu menu) {
		return groupEditor.filterMenu(menu);
	}

	@Override
	public void onUserVisibleChanged(boolean visible) 
	{
		Activity activity = groupEditor.activity;
		if(activity == null)
			return;

		// The previous active flag is kept so a change from hidden to visible can be told apart
		// from a repeated show.
		boolean wasVisible = active;
		setActive(visible);
		if(visible && groupEditor.actionBarHost == null)
			onAttachEditor();

		if(visible)
		{
			if(pendingShow)
			{
				pendingShow = false;
				groupEditor.reloadListView( false);
				if(groupEditor.appContext != null && groupEditor.appContext.viewController != null 
						&& !groupEditor.appContext.viewController.isFilterEmpty())
				{
					// copy filter view controller when view starts (if anything set in any other view)
					if(groupEditor.filterController != null)
						groupEditor.filterController.copyFilterFrom(groupEditor.appContext.viewController, false);

					groupEditor.refreshLibraryList();
				}

				// set filters button
				if(groupEditor.filterController != null && groupEditor.filterController.isFilterEmpty())
				{
					SharedPreferences prefs = activity.getSharedPreferences("group_editor", Context.MODE_PRIVATE);
					if(prefs.getBoolean("show_filters", false) != groupEditor.filtersVisible)
						groupEditor.toggleFilters(false);
				}
				else if(!groupEditor.filtersVisible)
					groupEditor.toggleFilters(false);
			}

			// Runs on every hidden-to-visible change, not only on the first show.
			if(!wasVisible)
			{
				groupEditor.closeEditor(true);

				// The add item's format string is filled with the editor's group type name.
				String title = String.format(groupEditor.activity.getString(StringResourceIds.add_group), groupEditor.getGroupTypeName());
				groupEditor.addGroupItem.setLabel(title);
			}
		}
		else if(wasVisible)
		{
			groupEditor.closeEditor(false);
		}

		// enable the items only while the view is visible
		groupEditor.saveItem.setEnabled(visible);
		groupEditor.sortItem.setEnabled(visible);
		groupEditor.reshuffleItem.setEnabled(visible);
		groupEditor.saveOrderItem.setEnabled(visible);
	}
	
	public boolean hasUnsavedChanges()
	{
		// Counts as unsaved whenever a group is open in the editor.
		return groupEditor.hasGroupSelected();
	}
	
	@Override
	public boolean onBackPressed()
	{
		// When confirmLeaveEditor returns false, the contextual bar is closed and closeEditor's
		// result decides whether the press is consumed. Otherwise the press counts as handled.
		if(!groupEditor.confirmLeaveEditor())
		{
			groupEditor.actionBarHost.closeCab();

			return groupEditor.closeEditor(true);
		}
		return true;
	}

	public void reloadEditor()
	{
		groupEditor.goBack();
	}

	@Override
	public boolean filterItem(ActionBarItem item) {
		return groupEditor.filterItem(item);
	}
}
