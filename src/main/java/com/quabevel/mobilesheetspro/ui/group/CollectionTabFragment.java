package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 1. */
public class CollectionTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 1;
	}
}
