/*
 * Forwards every spinner selection's position to the dialog's updateFixedDurationEnabled, given at
 * construction; clearing the selection (onNothingSelected) changes nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemListener implements AdapterView.OnItemSelectedListener
{
	final AutoScrollDialog handler;

	SpinnerItemListener( AutoScrollDialog dlg)
	{
		handler = dlg;
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
	{
		handler.updateFixedDurationEnabled( position );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent )
	{
	}
}
