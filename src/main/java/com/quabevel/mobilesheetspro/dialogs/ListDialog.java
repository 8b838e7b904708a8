/*
 * Base for dialogs that show an optional message above a list and close as soon as a row is
 * tapped. Subclasses supply the adapter, the message and the action for the chosen position. With
 * only a cancel button, onOk does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public abstract class ListDialog extends DialogBase {
    /** The list, for subclasses to build their rows in its (the dialog's) theme. */
    protected ListView listView;
    TextView messageView;

    public ListDialog(Context context) {
        super(context, LayoutIds.dialog_msg_list);
    }

    protected abstract ListAdapter createAdapter();
    protected abstract String getMessage();
    protected abstract void onItemChosen(int position);

    @Override
    protected boolean hasCancelButton() {
        return true;
    }

    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        listView = view.findViewById(ViewIds.dialogList);
        messageView = view.findViewById(ViewIds.tvDialogMsg);

        String msg = getMessage();
        // A null or empty message removes the text view from the layout.
        if(msg != null && msg.length() > 0) {
            messageView.setText(msg);
        }else{
            messageView.setVisibility(View.GONE);
        }
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener((adapterView, itemView, i, l) -> {
            onItemChosen(i);
            // The dialog is dismissed only after onItemChosen runs, so the subclass handles the
            // choice while the dialog is still showing.
            dialog.dismiss();
        });
    }

    @Override
    protected void onOk() {

    }
}
