package com.quabevel.mobilesheetspro.ui.group;

/** The group editor's tab for group type 9. */
public class SignatureTabFragment extends GroupEditorFragmentBase
{
	@Override
	protected int getGroupTypeId()
	{
		return 9;
	}
}
