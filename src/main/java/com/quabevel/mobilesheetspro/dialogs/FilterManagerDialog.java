/*
 * Lists saved search filter names in a DragSortListView. When the user removes a row, it asks
 * SearchFilterPanel to delete the filter with that name. The names array is shown through a
 * StringListAdapter and is not changed by this class. OK does nothing, since each removal takes
 * effect at once.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;

public class FilterManagerDialog extends DialogBase implements DragSortListView.RemoveListener, View.OnClickListener {

    DragSortListView filterList = null;
    String[] filters = null;
    SearchFilterPanel listener = null;

    public FilterManagerDialog(Context context, String[] filters, SearchFilterPanel listener) {
        super(context, LayoutIds.filter_manager_dialog);

        this.filters = filters;
        this.listener = listener;
    }

    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        this.filterList = layout.findViewById(ViewIds.filtersList);

        this.hasCancelButton();
        // Routes row removals to remove(int).
        this.filterList.setRemoveListener(this);

        StringListAdapter adapter = new StringListAdapter(this.context,
                LayoutIds.list_item_click_remove_no_handle,
                this.filters, false);

        this.filterList.setAdapter(adapter);
    }

    @Override
    protected String getTitle() {
        return this.context.getString(StringResourceIds.manage_filters);
    }

    @Override
    public void remove(int which) {
        // Ignores a null array or a position outside it; the index is read against the array
        // passed to the constructor.
        if(this.filters != null && which >= 0 && which < this.filters.length) {
            if(this.listener != null) {
                String filterName = this.filters[which];
                this.listener.deleteSavedFilter(filterName);
            }
        }
    }

    @Override
    protected void onOk() {
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    public void onClick(View view) {

    }
}
