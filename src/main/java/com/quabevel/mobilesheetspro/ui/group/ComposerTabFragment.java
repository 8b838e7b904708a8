package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 8. */
public class ComposerTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 8;
	}
}
