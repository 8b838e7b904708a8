package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 7. */
public class CustomGroupTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 7;
	}
}
