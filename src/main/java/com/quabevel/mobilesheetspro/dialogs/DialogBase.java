/*
 * Template for an AlertDialog built from a layout resource. show() inflates the layout in the
 * builder's themed context and passes it to setupContent. It then adds the title and the OK,
 * cancel and neutral buttons as the hook methods allow, and creates the dialog. Next it wires the
 * show and dismiss listeners and calls onDialogCreated before displaying. Subclasses must supply
 * setupContent, getTitle and onOk.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public abstract class DialogBase {
    protected final int layoutId;
    public final Context context;
    /**
     * Null until show() creates it.
     */
    protected AlertDialog dialog;
    protected DialogInterface.OnDismissListener dismissListener;

    protected abstract void setupContent(View view, AlertDialog.Builder builder);

    protected void onDialogCreated(AlertDialog dialog) {

    }

    protected abstract String getTitle();

    protected boolean hasTitle() {
        return true;
    }

    protected String getCancelText() {
        return context.getString(StringResourceIds.cancelText);
    }

    protected boolean hasCancelButton() {
        return true;
    }

    protected boolean hasNeutralButton() {
        return false;
    }

    protected String getNeutralText() {
        return "";
    }

    protected String getOkText() {
        return context.getString(StringResourceIds.okText);
    }

    protected boolean hasOkButton() {
        return true;
    }

    protected boolean isCanceledOnTouchOutside() {
        return false;
    }

    protected void onCancel() {

    }

    protected void onShown() {

    }

    protected void onNeutral() {

    }

    protected abstract void onOk();

    public DialogBase(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Must be called before show(), which hands this listener to the dialog; a later call only
     * changes the field.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void show() {
        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(context);
        // Inflated in the dialog's theme, so its texts read on the dialog's background.
        LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
        View view = inflater.inflate(layoutId, null);
        dialogBuilder.setView(view);

        // setupContent runs before getTitle and the button hooks, so fields it sets can shape the
        // title and buttons.
        setupContent(view, dialogBuilder);

        if (hasTitle()) {
            dialogBuilder.setTitle(getTitle());
        }

        if (hasOkButton()) {
            // Each button runs its callback, and the AlertDialog then closes itself.
            dialogBuilder.setPositiveButton(getOkText(), (dialog, which) -> onOk());
        }

        if (hasCancelButton()) {
            dialogBuilder.setNegativeButton(getCancelText(), (dialog, which) -> onCancel());
        }

        if (hasNeutralButton()) {
            dialogBuilder.setNeutralButton(getNeutralText(), (dialog, which) -> onNeutral());
        }

        dialog = dialogBuilder.create();
        dialog.setOnShowListener(dialog -> onShown());
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        dialog.setOnDismissListener(dismissListener);

        onDialogCreated(dialog);

        // An exception from show() is printed and swallowed, so the caller goes on with a created
        // dialog that may not be visible.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
