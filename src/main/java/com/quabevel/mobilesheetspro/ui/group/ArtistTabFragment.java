package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 2. */
public class ArtistTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 2;
	}
}
