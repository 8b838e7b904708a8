/*
 * Checks the order text after DelayedTextWatcher's delay. It enables OK only when the syntax is
 * valid, PageOrder accepts the order and every page lies inside the owner's page count; otherwise
 * it sets an error on the field.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.Button;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.PageOrder;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class PageOrderTextWatcher extends DelayedTextWatcher
{
	final PageOrderDialog owner;
	final Button okButton;

	PageOrderTextWatcher(PageOrderDialog owner, long delay, Button okButton)
	{
		super(delay);
		this.owner = owner;
		this.okButton = okButton;
	}

	@Override
	public void onDelayedTextChanged(String s)
	{
		if(!PageOrder.isValidSyntax(s))
		{
			owner.orderEdit.setError(owner.context.getString(StringResourceIds.invalid_page_order, s));
			okButton.setEnabled(false);
		}
		else
		{
			try
			{
				PageOrder order = new PageOrder(s);
				boolean valid = order.isValid() && owner.isWithinPageCount(order);
				okButton.setEnabled(valid);

				if(!valid)
					owner.orderEdit.setError(owner.context.getString(StringResourceIds.page_out_of_bounds, owner.totalPages));
			}
			catch(OutOfMemoryError err)
			{
				// Running out of memory while building the order is handled like an out-of-bounds
				// order.
				okButton.setEnabled(false);
				owner.orderEdit.setError(owner.context.getString(StringResourceIds.page_out_of_bounds, owner.totalPages));
			}
		}
	}
}
