package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 5. */
public class KeyTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 5;
	}
}
