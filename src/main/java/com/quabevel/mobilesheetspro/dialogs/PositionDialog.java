/*
 * Asks for a name and, optionally, a 1-based position chosen with a seek bar. The first
 * constructor uses position as both the seek bar's maximum and its start. The second hides that
 * layout and leaves appliedPosition at -1. OK stays disabled when shown, and NameTextWatcher is
 * given the button. onOk passes the typed name and appliedPosition to the callback.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class PositionDialog extends DialogBase {

    int position = 0;
    /**
     * -1 means no position was offered; it reaches the callback unchanged when showPosition is
     * false.
     */
    int appliedPosition = -1;
    boolean showPosition = true;

    final String title;

    PositionCallback listener;

    SeekBar positionSeekBar;
    TextView positionValue;

    EditText nameEdit;

    public PositionDialog(Context context, String title, int position, PositionCallback listener) {
        super(context, LayoutIds.placeholder_dialog_layout);
        this.title = title;
        this.position = position;
        this.listener = listener;
    }

    public PositionDialog(Context context, String title, PositionCallback listener)
    {
        super(context, LayoutIds.placeholder_dialog_layout);
        this.title = title;
        this.listener = listener;
        showPosition = false;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        positionSeekBar = v.findViewById(ViewIds.seekPosSetlist);
        positionValue = v.findViewById(ViewIds.positionSetlistValue);
        nameEdit = v.findViewById(ViewIds.nameEditText);

        if(showPosition)
        {
            // Max equals the incoming position, so it is also the last selectable slot; e.g.
            // position 4 gives progress 0..4 and shows "5".
            positionSeekBar.setMax(position);
            positionSeekBar.setProgress(position);
            positionValue.setText(String.valueOf(position+1));
            appliedPosition = position;
            // Later moves go through PositionDialogSeekListener, which receives this dialog.
            positionSeekBar.setOnSeekBarChangeListener(new PositionDialogSeekListener(this));
        }
        else
        {
            final View layout = v.findViewById(ViewIds.positionLayout);
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onShown() {
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Done in onShown because AlertDialog's positive button exists only once the dialog is
        // shown.
        okButton.setEnabled(false);

        nameEdit.addTextChangedListener(new NameTextWatcher(this, okButton));
    }

    @Override
    protected void onOk() {
        if(listener != null)
        {
            listener.onPositionChosen(nameEdit.getText().toString(), appliedPosition);
        }
    }

    public interface PositionCallback {
        void onPositionChosen(String text, int position);
    }
}
