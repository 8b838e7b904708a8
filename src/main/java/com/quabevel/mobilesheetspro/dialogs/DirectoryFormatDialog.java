/*
 * Lets the user build an ordered list of format tokens by pressing field buttons, each press
 * appending one token, while the delete button removes the last one. The dialog works on a copy of
 * the list passed in. The caller sees the result only through the listener, which receives the
 * copy when OK is pressed. The text field shows the tokens' names joined by " / " and is rebuilt
 * after every change. OK starts disabled when that text is empty, and a NameTextWatcher is
 * attached afterwards.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.common.FormatToken;

import java.util.ArrayList;

public class DirectoryFormatDialog extends DialogBase implements View.OnClickListener {
    /**
     * Receives the edited token list when the dialog is confirmed.
     */
    public interface OnTagsChangedListener{
        void onTagsChanged(ArrayList<FormatToken> tags);
    }
    EditText formatField;
    ImageButton deleteButton;
    Button artistButton;
    Button albumButton;
    Button genreButton;
    Button composerButton;
    Button sourceTypeButton;
    Button customGroupButton;
    Button keyButton;
    Button signatureButton;
    Button yearButton;
    Button setlistButton;
    Button collectionButton;
    Button customButton;
    Button customButton2;

    /**
     * Working list in press order; its last element is the one delete removes.
     */
    ArrayList<FormatToken> tags;

    OnTagsChangedListener listener;

    public DirectoryFormatDialog(Context context, OnTagsChangedListener listener, ArrayList<FormatToken> tags) {
        super(context, LayoutIds.dir_metadata_format_layout);
        this.listener = listener;
        // Because of the copy, tokens added or removed while the dialog is open never touch the
        // caller's list, even when the dialog is cancelled.
        this.tags = new ArrayList<>(tags);
    }

    @Override
    protected boolean hasOkButton() {
        return true;
    }

    @Override
    protected boolean hasCancelButton() {
        return true;
    }

    /**
     * Rebuilds the whole text each time, adding the separator only before the second and later
     * names, so tokens named A and B give "A / B".
     */
    protected void updateText(){
        StringBuilder text = new StringBuilder();
        for(FormatToken token : tags){
            if(text.length() > 0){
                text.append(" / ");
            }
            text.append(token.name);
        }
        formatField.setText(text.toString());
    }

    protected void removeLastTag(){
        // With no tokens left, delete does nothing instead of failing on index -1.
        if(tags.size() == 0){
            return;
        }
        tags.remove(tags.size() - 1);
        updateText();
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        formatField = view.findViewById(ViewIds.editDirectoryFormat);
        deleteButton = view.findViewById(ViewIds.btnDelete);
        artistButton = view.findViewById(ViewIds.btnArtist);
        albumButton = view.findViewById(ViewIds.btnAlbum);
        genreButton = view.findViewById(ViewIds.btnGenre);
        composerButton = view.findViewById(ViewIds.btnComposer);
        sourceTypeButton = view.findViewById(ViewIds.btnSourceType);
        customGroupButton = view.findViewById(ViewIds.btnCustomGroup);
        keyButton = view.findViewById(ViewIds.btnKey);
        signatureButton = view.findViewById(ViewIds.btnSignature);
        yearButton = view.findViewById(ViewIds.btnYear);
        setlistButton = view.findViewById(ViewIds.btnSetlist);
        collectionButton = view.findViewById(ViewIds.btnCollection);
        customButton = view.findViewById(ViewIds.btnCustom);
        customButton2 = view.findViewById(ViewIds.btnCustom2);

        // The custom-group button shows the user-set group name from library settings rather than
        // a fixed label.
        customGroupButton.setText(LibrarySettings.customGroupName);


        deleteButton.setOnClickListener(this);
        artistButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        genreButton.setOnClickListener(this);
        composerButton.setOnClickListener(this);
        sourceTypeButton.setOnClickListener(this);
        customGroupButton.setOnClickListener(this);
        keyButton.setOnClickListener(this);
        signatureButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        setlistButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);
        customButton.setOnClickListener(this);
        customButton2.setOnClickListener(this);
    }

    /**
     * Appends at the end and refreshes the field, so the list order always matches the order of
     * presses.
     */
    protected void addTag(int type){
        FormatToken token = new FormatToken(type);
        tags.add(token);
        updateText();
    }

    @Override
    public void onClick(View view) {
        // each button appends a token of its own type id
        if(view == deleteButton){
            removeLastTag();
        }
        else if(view == artistButton){
            addTag(0);
        }
        else if(view == albumButton){
            addTag(1);
        }
        else if(view == genreButton){
            addTag(2);
        }
        else if(view == composerButton){
            addTag(3);
        }
        else if(view == sourceTypeButton){
            addTag(4);
        }
        else if(view == customGroupButton){
            addTag(5);
        }
        else if(view == keyButton){
            addTag(6);
        }
        else if(view == signatureButton){
            addTag(7);
        }
        else if(view == yearButton){
            // Type ids do not follow button order: year is 10, collection 11 and setlist 12, while
            // the two custom buttons use 8 and 9.
            addTag(10);
        }
        else if(view == setlistButton){
            addTag(12);
        }
        else if(view == collectionButton){
            addTag(11);
        }
        else if(view == customButton){
            addTag(8);
        }
        else if(view == customButton2){
            addTag(9);
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.metadata_format_title);
    }

    @Override
    protected void onShown() {
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The text is filled before the empty check, so a dialog opened with existing tokens
        // starts with OK enabled.
        updateText();

        if(formatField.length() == 0){
            okButton.setEnabled(false);
        }
        // The watcher is added after the initial setText, so that first fill does not reach it.
        formatField.addTextChangedListener(new NameTextWatcher(this, okButton));
    }

    @Override
    protected void onOk(){
        // The listener receives the working list itself, not a further copy.
        if(listener != null){
            listener.onTagsChanged(tags);
        }
    }

}
