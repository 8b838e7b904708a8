/*
 * Sort picker whose two single-choice lists share one index: top rows run from 0 to the top count
 * minus one and bottom rows continue after them. Tapping a row reports that index and the
 * ascending checkbox to SortListener and, when a listener is set, closes the dialog, so no OK or
 * Cancel button is shown. The formatted-titles checkbox acts at once: it updates LibrarySettings,
 * saves to default shared preferences and calls onSortFormatChanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class SortDialog extends DialogBase implements AdapterView.OnItemClickListener {
    ListView topList;
    ListView bottomList;
    CheckBox useFormattedTitlesCheck;
    CheckBox ascendingCheck;

    SortListener listener;

    /**
     * Index spans both lists; ascendingOrder only sets the checkbox's starting state.
     */
    int selectedIndex;
    boolean ascendingOrder;

    public interface SortListener {
        void onSortSelected(int index, boolean ascending);
        void onSortFormatChanged();
    }

    public SortDialog(Context context, int selectedIndex, boolean ascendingOrder, SortListener listener) {
        super(context, LayoutIds.sort_dialog);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.ascendingOrder = ascendingOrder;
    }
    
    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        topList = (ListView)content.findViewById(ViewIds.topList);
        bottomList = (ListView)content.findViewById(ViewIds.bottomList);
        useFormattedTitlesCheck = (CheckBox)content.findViewById(ViewIds.checkUseFormatTitleSort);
        ascendingCheck = (CheckBox)content.findViewById(ViewIds.checkAscending);

        ArrayAdapter<String> topAdapter = new ArrayAdapter<>(topList.getContext(), android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(ResourceIds.song_sort_options));
        topList.setAdapter(topAdapter);

        ArrayAdapter<String> bottomAdapter = new ArrayAdapter<>(bottomList.getContext(), android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(ResourceIds.song_sort_field_options));
        bottomList.setAdapter(bottomAdapter);

        // Maps the shared index back to one list, e.g. with 4 top options index 2 checks top row 2
        // and index 5 checks bottom row 1.
        int topCount = topList.getCount();
        if(selectedIndex < topCount) {
            topList.setItemChecked(selectedIndex, true);
        } else {
            int other = selectedIndex - topCount;
            bottomList.setItemChecked(other, true);
        }

        ascendingCheck.setChecked(ascendingOrder);
        useFormattedTitlesCheck.setChecked(LibrarySettings.useFormattedTitlesForSorting);

        topList.setOnItemClickListener(this);
        bottomList.setOnItemClickListener(this);

        useFormattedTitlesCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The static setting changes immediately and is stored under
            // use_formatted_titles_for_sorting through AppUtils.applyPreferences before the
            // listener is notified.
            LibrarySettings.useFormattedTitlesForSorting = useFormattedTitlesCheck.isChecked();
            editor.putBoolean("use_formatted_titles_for_sorting", LibrarySettings.useFormattedTitlesForSorting);

            AppUtils.applyPreferences(editor);

            if (listener != null) {
                listener.onSortFormatChanged();
            }
        });
    }

    @Override
    protected void onOk() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Bottom rows are offset by the top count, e.g. bottom row 1 with 4 top options gives 5.
        if(adapterView == topList) {
            selectedIndex = i;
        } else if(adapterView == bottomList) {
            selectedIndex = i + topList.getCount();
        }

        // Ascending is read only here, so toggling it alone reports nothing until a row is tapped;
        // without a listener the dialog stays open.
        if(listener != null) {
            listener.onSortSelected(selectedIndex, ascendingCheck.isChecked());
            dialog.dismiss();
        }
    }

    @Override
    protected boolean hasOkButton() { return false; }

    @Override
    protected boolean hasCancelButton() { return false; }

    @Override
    protected String getTitle() { return context.getString(StringResourceIds.select_sort_title); }
}
