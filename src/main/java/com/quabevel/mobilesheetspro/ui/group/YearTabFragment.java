package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 10. */
public class YearTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 10;
	}
}
