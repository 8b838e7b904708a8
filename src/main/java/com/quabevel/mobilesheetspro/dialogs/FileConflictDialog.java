/*
 * Lets the user pick one way to resolve a file conflict from a single-choice list, plus an
 * apply-to-all option, and reports the choice to a ConflictListener. The list entries come from
 * one of two string arrays depending on matchingMode, and onOk turns the chosen row into an action
 * code. Cancel, OK and dismissal each reach the listener separately: onCancel, onResolve, and
 * onDismissed through the dismiss listener set in onDialogCreated.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class FileConflictDialog extends DialogBase {
    public interface ConflictListener {
        void onResolve(int option, boolean applyAll);
        void onCancel();
        void onDismissed();
    }

    ConflictListener listener;
    String title;
    ListView actionList;
    CheckBox applyAllCheck;
    /**
     * Selects the string array, the preselected row and the row-to-code mapping.
     */
    boolean matchingMode;

    public FileConflictDialog(Context context, String title, boolean matchingMode, ConflictListener listener) {
        super(context, LayoutIds.file_conflict_dialog);
        this.title = title;
        this.listener = listener;
        this.matchingMode = matchingMode;
    }

    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        this.actionList = layout.findViewById(ViewIds.listConflictActions);
        this.applyAllCheck = layout.findViewById(ViewIds.checkApplyAll);

        String[] actions;
        if (this.matchingMode) {
            actions = context.getResources().getStringArray(ResourceIds.conflict_matching_actions);
        } else {
            actions = context.getResources().getStringArray(ResourceIds.conflict_actions);
        }

        this.actionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this.actionList.getContext(), android.R.layout.simple_list_item_single_choice, actions);

        this.actionList.setAdapter(adapter);
        // Preselects a row so that OK starts with a choice: row 1 in matching mode, row 2
        // otherwise.
        if (this.matchingMode) {
            this.actionList.setItemChecked(1, true);
        } else {
            this.actionList.setItemChecked(2, true);
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected void onCancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    @Override
    protected void onOk() {
        if (this.listener != null) {
            int checkedIndex = this.actionList.getCheckedItemPosition();

            // map the selected list row to the action code
            int actionCode;
            // Matching mode has its own codes: row 0 gives 1, row 1 gives 3, and any other
            // position gives 4.
            if (this.matchingMode) {
                switch (checkedIndex) {
                    case 0:
                        actionCode = 1;
                        break;
                    case 1:
                        actionCode = 3;
                        break;
                    default:
                        actionCode = 4;
                        break;
                }
            } else {
                // Otherwise the row index is the code, except row 3, which maps to 4; rows 0 to 2
                // give 0 to 2.
                if (checkedIndex == 3) {
                    actionCode = 4;
                } else {
                    actionCode = checkedIndex;
                }
            }

            this.listener.onResolve(actionCode, this.applyAllCheck.isChecked());
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        // On every dismissal, calls the listener's onDismissed first and then the dismissListener
        // kept by the base class.
        dialog.setOnDismissListener(dialogInterface ->  {
            if (FileConflictDialog.this.listener != null) {
                FileConflictDialog.this.listener.onDismissed();
            }

            if(FileConflictDialog.this.dismissListener != null) {
                FileConflictDialog.this.dismissListener.onDismiss(dialogInterface);
            }
        });

        // A touch outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
    }

}
