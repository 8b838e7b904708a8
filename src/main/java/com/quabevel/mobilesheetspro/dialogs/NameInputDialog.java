/*
 * Asks for a single name, with an optional message shown above the field, and hands the typed text
 * to the listener on OK. OK starts disabled unless a non-empty initial name was given. A
 * NameTextWatcher is attached only after that initial fill.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class NameInputDialog extends DialogBase {

    public interface OnNameEnteredListener{
        void onNameEntered(String name);
    }

    /**
     * Null unless the five-argument constructor is used, in which case the message view is left as
     * laid out.
     */
    String message = null;
    final String title;
    final String initialName;
    OnNameEnteredListener listener;
    EditText nameField;

    public NameInputDialog(Context context, String title, String initialName, OnNameEnteredListener listener) {
        super(context, LayoutIds.name_dialog_layout);

        this.title = title;
        this.initialName = initialName;
        this.listener = listener;
    }

    public NameInputDialog(Context context, String title, String message, String initialName, OnNameEnteredListener listener) {
        // The shared setup runs first, and the message is assigned afterwards.
        this(context, title, initialName, listener);
        this.message = message;
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        nameField = view.findViewById(ViewIds.nameEditText);
        if(message != null) {
            TextView msg = view.findViewById(ViewIds.textMsg);
            msg.setVisibility(View.VISIBLE);
            msg.setText(message);
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onShown() {
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A null initial name and an empty one both leave the field unfilled and OK disabled.
        if(initialName != null && initialName.length() > 0) {
            nameField.setText(initialName);
        }else{
            okButton.setEnabled(false);
        }

        nameField.addTextChangedListener(new NameTextWatcher(this, okButton));
    }

    @Override
    protected void onOk() {
        if(listener != null){
            // The text is passed on exactly as typed, without trimming.
            listener.onNameEntered(nameField.getText().toString());
        }
    }
}
