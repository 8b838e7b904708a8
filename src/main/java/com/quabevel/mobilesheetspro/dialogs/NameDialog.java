/*
 * Asks for a name in an edit box, with an optional message line; OK is enabled only while the box
 * is non-empty. onOk hands the text to one listener, chosen by mode: creating new goes to
 * OkListener; editing goes to BindingListener, and only if the name changed; otherwise it goes to
 * CancelListener. A missing listener means nothing is reported. setMessage works before or after
 * the views exist, storing the text for setupContent or updating the view directly.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class NameDialog extends DialogBase {
    BindingListener bindingListener;
    OkListener okListener;
    CancelListener cancelListener;
    EditText nameEdit = null;
    TextView messageView = null;
    /**
     * Prefills the edit box and serves as the baseline for detecting an edit.
     */
    final String initialName;
    /**
     * Used only as the format argument of the title string.
     */
    final String originalName;
    String currentText;
    boolean hasMessage = false;
    final boolean isEditing;
    final boolean isCreatingNew;

    public interface BindingListener {
        void onNameChanged(String str);
    }

    public interface OkListener {
        void onNameEntered(String str);
    }

    public interface CancelListener {
        void onNameCancelled(String str);
    }

    public NameDialog(Context c, String newName, String listName, boolean isEditing, boolean isCreatingNew) {
        super(c, LayoutIds.name_dialog_layout);
        this.isEditing = isEditing;
        this.isCreatingNew = isCreatingNew;
        this.originalName = listName;
        this.initialName = newName;
    }

    public void setBindingListener(BindingListener listener) {
        this.bindingListener = listener;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected String getTitle() {
        return this.isEditing ? this.context.getString(StringResourceIds.edit_group_name, this.originalName) : this.context.getString(StringResourceIds.new_group_name, this.originalName);
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onShown() {
        final Button okButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Looked up here because AlertDialog creates its buttons when shown. A non-empty initial
        // name is prefilled with the cursor at its end; an empty one starts with OK disabled.
        if (this.initialName.length() > 0) {
            this.nameEdit.setText(this.initialName);
            this.nameEdit.setSelection(this.nameEdit.length());
        } else {
            okButton.setEnabled(false);
        }
        // Added after the prefill; from then on, each change enables OK exactly when the text is
        // non-empty, so clearing the box disables it again.
        this.nameEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                okButton.setEnabled(s.length() > 0);
            }
        });
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onOk() {
        // Checked first, so isCreatingNew wins when both flags are true.
        if (this.isCreatingNew) {
            if (this.okListener != null) {
                String userValue = this.nameEdit.getText().toString();
                this.okListener.onNameEntered(userValue);
                return;
            }
            return;
        }
        if (this.isEditing) {
            if (this.bindingListener != null) {
                String userValue = this.nameEdit.getText().toString();
                // Case-sensitive: initial "Band" submitted unchanged reports nothing, while "band"
                // counts as a change.
                if (!userValue.equals(this.initialName)) {
                    this.bindingListener.onNameChanged(userValue);
                    return;
                }
                return;
            }
            return;
        }
        // Neither creating nor editing: the entered text goes to the cancel listener.
        if (this.cancelListener != null) {
            String userValue = this.nameEdit.getText().toString();
            this.cancelListener.onNameCancelled(userValue);
        }
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOkListener(OkListener listener) {
        this.okListener = listener;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        this.nameEdit = (EditText) contentView.findViewById(ViewIds.nameEditText);
        this.messageView = (TextView) contentView.findViewById(ViewIds.textMsg);
        // Applies a message set before the views were inflated.
        if (this.hasMessage) {
            this.messageView.setText(this.currentText);
            this.messageView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String lowerCaseNodeName) {
        // null hides the message; any non-null string, even an empty one, makes the view visible.
        this.hasMessage = lowerCaseNodeName != null;
        this.currentText = lowerCaseNodeName;
        if (this.messageView != null) {
            if (this.hasMessage) {
                this.messageView.setText(this.currentText);
                this.messageView.setVisibility(View.VISIBLE);
            } else {
                this.messageView.setText("");
                this.messageView.setVisibility(View.GONE);
            }
        }
    }
}
