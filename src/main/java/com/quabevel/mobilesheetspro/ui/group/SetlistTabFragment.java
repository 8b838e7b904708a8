package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 0. */
public class SetlistTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 0;
	}
}
