package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 4. */
public class GenreTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 4;
	}
}
