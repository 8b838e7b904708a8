/*
 * Forwards each new selection in the auto-scroll dialog's scroll behavior list to
 * updateScrollBehaviorControls as its position. A cleared selection does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class ScrollBehaviorSelectListener implements AdapterView.OnItemSelectedListener
{
    final AutoScrollDialog owner;

    ScrollBehaviorSelectListener(AutoScrollDialog dialog)
    {
        this.owner = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        owner.updateScrollBehaviorControls(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }
}
