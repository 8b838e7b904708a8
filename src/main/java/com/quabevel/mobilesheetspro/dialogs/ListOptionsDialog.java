/*
 * Shows a list of text items above a set of option checkboxes; tapping an item reports its
 * position together with the checked state of every option and closes the dialog. The first four
 * options use checkboxes from the layout, later ones are created in code. There is no OK button,
 * since tapping an item is how a choice is confirmed.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class ListOptionsDialog extends DialogBase {
    ArrayList<String> items = new ArrayList<>();
    ArrayList<String> optionLabels = new ArrayList<>();
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    ListView listView;
    OnItemChosenListener listener;
    String title;

    public interface OnItemChosenListener {
        void onItemChosen(int which, boolean[] options);
    }

    /**
     * Items and labels are copied, so later changes to the caller's lists do not affect the
     * dialog.
     */
    public ListOptionsDialog(Context context, List<String> items, ArrayList<String> optionLabels, OnItemChosenListener listener, String title) {
        super(context, LayoutIds.list_with_options);
        this.items.addAll(items);
        this.optionLabels.addAll(optionLabels);
        this.listener = listener;
        this.title = title;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder b) {
        listView = content.findViewById(ViewIds.list);

        // One checkbox per label; the order of checkBoxes matches optionLabels and so the indexes
        // of the options array.
        for (int i = 0; i < optionLabels.size(); i++) {
            CheckBox cb;
            if (i == 0) {
                cb = content.findViewById(ViewIds.cb1);
            } else if (i == 1) {
                cb = content.findViewById(ViewIds.cb2);
            } else if (i == 2) {
                cb = content.findViewById(ViewIds.cb3);
            } else if (i == 3) {
                cb = content.findViewById(ViewIds.cb4);
            } else {
                // Checkboxes past the fourth are built in code and appended to the content layout
                // with the first checkbox's top margin; checkBoxes.get(0) exists because index 0
                // is added first.
                cb = new AppCompatCheckBox(context);
                if (content instanceof LinearLayout) {
                    LinearLayout layout = (LinearLayout) content;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = ((LinearLayout.LayoutParams) checkBoxes.get(0).getLayoutParams()).topMargin;
                    layout.addView(cb, params);
                }
            }

            // Only checkboxes that get a label are made visible; unused layout checkboxes keep the
            // visibility set in the layout.
            cb.setVisibility(View.VISIBLE);
            cb.setText(optionLabels.get(i));
            checkBoxes.add(cb);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listener != null) {
                // Read at tap time, so the array holds the states at the moment of choosing, e.g.
                // two options with only the second ticked give false, true.
                boolean[] options = new boolean[checkBoxes.size()];
                for (int j = 0; j < checkBoxes.size(); j++) {
                    options[j] = checkBoxes.get(j).isChecked();
                }
                listener.onItemChosen(i, options);
            }

            // Closes the dialog whether or not a listener is set.
            dialog.dismiss();
        });
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onOk() {

    }

    /**
     * No OK button; onOk is empty because the choice is made by tapping an item.
     */
    @Override
    protected boolean hasOkButton() {
        return false;
    }
}
