package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 6. */
public class SourceTypeTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 6;
	}
}
