package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 3. */
public class AlbumTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 3;
	}
}
