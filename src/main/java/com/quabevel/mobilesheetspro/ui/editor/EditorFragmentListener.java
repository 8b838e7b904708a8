/*
 * Passes editor tab changes to SongEditorActivity, acting only for tabs whose fragment is a
 * SongEditorFragmentBase. Selection goes to the activity, deselection marks the fragment inactive
 * and clears the activity's active editor fragment, and reselection is ignored.
 */
package com.quabevel.mobilesheetspro.ui.editor;

class EditorFragmentListener implements EditorTabsController.TabChangeListener {

	final SongEditorActivity activity;

	EditorFragmentListener(SongEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabSelected(EditorTabsController.TabInfo tabInfo) {
		if (tabInfo.fragment instanceof SongEditorFragmentBase) {
			activity.onEditorTabSelected(tabInfo);
		}
	}

	@Override
	public void onTabReselected(EditorTabsController.TabInfo tabInfo) {

	}

	@Override
	public void onTabDeselected(EditorTabsController.TabInfo tabInfo) {
		if (tabInfo.fragment instanceof SongEditorFragmentBase) {
            ((SongEditorFragmentBase) tabInfo.fragment).setActive(false);
			activity.activeEditorFragment = null;
		}
	}
}
