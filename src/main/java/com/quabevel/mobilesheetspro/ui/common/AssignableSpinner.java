/*
 * Wraps a Spinner so that its shown text reflects the assignment status of one index, and so that
 * a tap opens a CollectionChoiceDialog. getDisplayText asks the StatusProvider for the status of
 * the stored index and picks a label from it. showChoiceDialog gives the dialog the adapter's
 * items and selection, this spinner and the same provider, so the dialog and the spinner read one
 * shared status.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.dialogs.CollectionChoiceDialog;

/**
 * Custom spinner that shows up the collection choice dialog
 */
public class AssignableSpinner<T extends Comparable<? super T>> extends MultiChoiceSpinner<T> {
    /**
     * Supplies and receives a status for each index; getDisplayText treats only the values 2 and 3
     * specially.
     */
    public interface StatusProvider {
        void onStatusChanged(int index, int newStatus);
        int getStatus(int index);
    }

    int index;
    StatusProvider statusProvider;
    String unassignedLabel;
    String assignedLabel;

    public AssignableSpinner(Spinner spinner, int index) {
        super(spinner);
        this.index = index;
    }

    public void setStatusProvider(StatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    @Override
    protected String getDisplayText() {
        // Both labels are loaded from resources on first use and cached, so later calls skip the
        // lookup.
        if(unassignedLabel==null) {
            unassignedLabel = spinner.getContext().getString(StringResourceIds.unassigned);
        }
        if(assignedLabel==null) {
            assignedLabel = spinner.getContext().getString(StringResourceIds.assigned);
        }

        if(statusProvider==null) {
            return defaultText;
        }
        int status = statusProvider.getStatus(index);
        // Status 2 shows the unassigned label and status 3 the assigned one; any other value, or a
        // missing provider, falls back to defaultText.
        if(status==2) {
            return unassignedLabel;
        } else if(status==3) {
            return assignedLabel;
        }

        return defaultText;
    }

    @Override
    public boolean showChoiceDialog() {
        // Without an adapter there is nothing to list, so no dialog opens and false is returned.
        if(adapter==null) {
            return false;
        }

        Context context = spinner.getContext();

        CollectionChoiceDialog dialog = new CollectionChoiceDialog(context, index, adapter.getItems(), adapter.getSelection(), this, this);
        if(newItemListener!=null){
            dialog.setNewItemListener(() -> newItemListener.onNewItemRequested(AssignableSpinner.this, dialog));
        }
        dialog.setStatusProvider(statusProvider);
        // When the context is a LinkSubject, the dialog is added to its observers before it is
        // shown, and removes itself on dismiss.
        if(context instanceof LinkSubject) {
            ((LinkSubject)context).addObserver(dialog);
        }
        dialog.show();
        return true;
    }
}
