/*
 * Asks for the password of a protected PDF and hands the dialog itself to a PasswordListener. The
 * listener reads back the entered text, the save choice, the PdfHandle and the Song through the
 * getters. The title shows either an invalid-password message or a label built in setupContent
 * from the handle's file name. The save-password checkbox state is kept in a static field, so the
 * choice carries over to the next PasswordDialog in the process.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

/**
 * Dialog for entering a password to open a protected document.
 */
public class PasswordDialog extends DialogBase implements CompoundButton.OnCheckedChangeListener {

    public interface PasswordListener {
        void onSubmit(PasswordDialog dlg);

        void onCancel(PasswordDialog dlg);
    }

    @Override
    protected String getTitle() {
        // Uses fileLabel, which setupContent fills only when invalid is false.
        return invalid ? context.getString(StringResourceIds.invalid_password) : context.getString(StringResourceIds.password_title, this.fileLabel);
    }

    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        this.savePasswordCheck = layout.findViewById(ViewIds.checkSavePassword);
        this.passwordField = layout.findViewById(ViewIds.passwordTextBox);

        // The checkbox is forced unchecked only when the remembered choice is false; otherwise it
        // is left as inflated. The listener is attached afterwards, so this does not fire it.
        if(!this.savePassword) {
            this.savePasswordCheck.setChecked(false);
        }
        this.savePasswordCheck.setOnCheckedChangeListener(this);

        if(!invalid) {
            this.fileLabel = "";
            try {
                this.fileLabel = this.entry.getFileName();
                // Drops everything up to and including the first underscore. With no underscore,
                // indexOf gives -1 and the label starts at 0. For "12_Sonata.pdf", labelStart is 3
                // and the label is "Sonata.pdf".
                int labelStart = this.fileLabel.indexOf('_') + 1;
                int labelEnd = this.fileLabel.length();

                // truncate at 30 characters
                int maxLength = labelStart + 30;
                labelEnd = Math.min(labelEnd, maxLength);

                this.fileLabel = this.fileLabel.substring(labelStart, labelEnd);

                // Appends "..." only when the name runs past the cut; a name ending exactly at
                // maxLength is not marked.
                if (labelEnd == maxLength && this.entry.getFileName().length() > maxLength) {
                    this.fileLabel = this.fileLabel.concat("...");
                }
            } catch (Exception ex) {
                // Any failure, such as a null handle, falls back to a generic label.
                this.fileLabel = " PDF";
            }
        }
    }

    @Override
    protected void onShown() {

    }

    PdfHandle entry;
    String fileLabel;
    EditText passwordField;
    /**
     * Set only by onOk; a cancelled dialog leaves it false and the password empty.
     */
    boolean submitted = false;
    String password = "";
    CheckBox savePasswordCheck = null;
    boolean invalid;

    Song item = null;
    boolean keepOpen = false;
    boolean allowEmpty = false;
    boolean savePassword = true;
    /**
     * Shared by all instances: each new dialog starts from it and each toggle updates it.
     */
    static boolean rememberPassword = true;
    PasswordListener listener = null;

    public PasswordDialog(Context activity, PasswordListener listener, PdfHandle entry, boolean allowEmpty, boolean invalid, Song item) {
        this(activity, listener, entry, allowEmpty, false, invalid, item);
    }

    public PasswordDialog(Context activity, PasswordListener listener, PdfHandle entry, boolean allowEmpty, boolean keepOpen, boolean invalid, Song item) {
        super(activity, LayoutIds.password_dialog_layout);
        this.savePassword = rememberPassword;
        this.item = item;
        this.entry = entry;
        this.listener = listener;
        this.allowEmpty = allowEmpty;
        this.keepOpen = keepOpen;
        this.invalid = invalid;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.savePassword = isChecked;
        PasswordDialog.rememberPassword = this.savePassword;
    }

    @Override
    protected void onCancel() {
        if (this.listener != null) {
            this.listener.onCancel(this);
        }
    }

    @Override
    protected void onOk() {
        // The password is read before the callback so that getPassword returns it inside onSubmit.
        this.submitted = true;
        this.password = this.passwordField.getText().toString();

        if (this.listener != null) {
            this.listener.onSubmit(this);
        }
    }

    public PdfHandle getEntry() {
        return this.entry;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isSavePassword() {
        return this.savePassword;
    }

    public Song getItem() {
        return this.item;
    }
}
