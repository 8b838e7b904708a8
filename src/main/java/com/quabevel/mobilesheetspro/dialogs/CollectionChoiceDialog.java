/*
 * Multi-choice dialog with an extra mode spinner whose value comes from, and goes back to, an
 * AssignableSpinner.StatusProvider. setStatusProvider must be called before the content is set up,
 * or selectedMode stays 0. Mode changes are handled by ModeSelectionListener, which also locks or
 * unlocks the item list.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;

public class CollectionChoiceDialog extends MultiChoiceDialog {
    AssignableSpinner.StatusProvider modeCallback;
    Spinner modeSpinner;
    int selectedMode;
    int initialMode;

    public CollectionChoiceDialog(Context c, int initialMode, String[] items, boolean[] checked, MultiChoiceDialog.SelectionListener listener, DialogInterface.OnCancelListener cancelListener) {
        // More than 12 items (e.g. 13) picks the larger layout; 12 or fewer uses the small one.
        super(c, items, checked, listener, cancelListener, items.length > 12 ? LayoutIds.collection_choice_dialog : LayoutIds.collection_choice_dialog_small);
        this.initialMode = initialMode;
    }

    public void setStatusProvider(AssignableSpinner.StatusProvider listener) {
        this.modeCallback = listener;
        // initialMode is passed as the provider's index, and the status it returns becomes the
        // spinner position applied in setupContent.
        this.selectedMode = this.modeCallback.getStatus(this.initialMode);
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.MultiChoiceDialog
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        super.setupContent(contentView, builder);
        this.modeSpinner = (Spinner) contentView.findViewById(ViewIds.modeSpinner);
        this.modeSpinner.setOnItemSelectedListener(new ModeSelectionListener(this));
        this.modeSpinner.setSelection(this.selectedMode, true);
    }
}
