/*
 * Lets the user pick a sort criterion from a single-choice list built from a string array
 * resource, plus an ascending checkbox. There are no OK or Cancel buttons. Tapping a row reports
 * the chosen position and the checkbox state to the callback and closes the dialog. The
 * constructor supplies the initially checked row and the checkbox state.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class SortGroupDialog extends DialogBase implements AdapterView.OnItemClickListener {

    ListView sortListView;
    CheckBox ascendingCheck;
    SortDialogCallback sortListener = null;

    int sortIndex;
    boolean ascending;

    /**
     * The string array resource whose entries become the list rows, in order. Row positions are
     * the sort indices reported back.
     */
    int sortOptionsResId;

    public SortGroupDialog(Context context, int sortIndex, boolean ascending, SortDialogCallback sortListener, int sortOptionsResId){
        super(context, LayoutIds.sort_group_dialog);
        this.sortListener = sortListener;
        this.sortIndex = sortIndex;
        this.ascending = ascending;
        this.sortOptionsResId = sortOptionsResId;

    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.select_sort_title);
    }

    /**
     * Left empty because hasOkButton returns false, so the dialog offers no OK button.
     */
    @Override
    protected void onOk() {

    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected void setupContent(View activeView, AlertDialog.Builder builder) {
        sortListView = activeView.findViewById(ViewIds.sortList);
        ascendingCheck = activeView.findViewById(ViewIds.checkAscending);

        String[] sortTypes = context.getResources().getStringArray(sortOptionsResId);

        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(sortListView.getContext(),
                android.R.layout.simple_list_item_single_choice, sortTypes);

        sortListView.setAdapter(groupAdapter);
        // sortIndex is treated as a row position in the array, so it must fall within the array's
        // bounds to show a checked row.
        sortListView.setItemChecked(sortIndex, true);
        ascendingCheck.setChecked(ascending);

        sortListView.setOnItemClickListener(this);
    }

    /**
     * Reads the checkbox at the moment of the tap, so the user must set the direction before
     * picking a row. Without a callback only sortIndex changes and the dialog stays open.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        sortIndex = position;
        if(sortListener != null){
            sortListener.onSortSet(sortIndex, ascendingCheck.isChecked());
            dialog.dismiss();
        }
    }

    public interface SortDialogCallback {
        void onSortSet(int sortIndex, boolean ascending);
    }
}
