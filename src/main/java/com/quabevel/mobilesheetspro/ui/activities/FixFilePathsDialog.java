/*
 * Single-choice list dialog that asks which candidate File should replace a given file path in
 * FixFilePathsActivity. The answer is written to the activity's selectedIndex: the chosen row, -1
 * on cancel, or -999 for the neutral skip button. On dismissal it calls notifyAll on the activity,
 * so a thread waiting on that monitor can wake and read selectedIndex.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

class FixFilePathsDialog extends ListDialog {
    final FixFilePathsActivity activity;
    /**
     * This is a raw list whose every element must be a File, because createAdapter casts each one.
     */
    final ArrayList list;
    /**
     * This is the file whose replacement is being chosen, and its path fills the message.
     */
    final File file;

    FixFilePathsDialog(FixFilePathsActivity activity, Context c, File file, ArrayList list) {
        super(c);
        this.activity = activity;
        this.file = file;
        this.list = list;
    }

    @Override
    protected ListAdapter createAdapter() {
        // There is one absolute path per list element, in iteration order, so row n maps to list
        // index n.
        String s[] = new String[list.size()];

        int n = 0;
        for (Iterator it = list.iterator(); it.hasNext(); n++) {
            File f = (File) it.next();
            s[n] = f.getAbsolutePath();
        }

        // Built in the dialog's (dark) theme, as the list shows in it.
        return new ArrayAdapter<CharSequence>(listView.getContext(),
                android.R.layout.simple_list_item_single_choice, s);
    }

    @Override
    protected String getMessage() {
        return activity.getString(StringResourceIds.selectReplaceMsg, file.getPath());
    }

    @Override
    protected String getTitle() {
        return activity.getString(StringResourceIds.confirmReplaceTitle);
    }

    @Override
    protected void onItemChosen(int which) {
        // Only the latest choice is kept, since the row index overwrites any earlier one.
        activity.selectedIndex = which;
    }

    @Override
    protected boolean hasNeutralButton() {
        return true;
    }

    @Override
    protected void onDialogCreated(AlertDialog d) {
        // Wake up the thread waiting on the activity for the user's choice
        d.setOnDismissListener((dialog) -> {
            // notifyAll needs the activity's monitor held, and without this block it would throw
            // IllegalMonitorStateException.
            synchronized(activity) {
                activity.notifyAll();
            }
        });
    }

    @Override
    protected String getNeutralText() {
        return activity.getString(StringResourceIds.skip);
    }

    @Override
    protected void onCancel() {
        // -1 and -999 stay apart from any real row index, and a row index is never negative.
        activity.selectedIndex = -1;
    }

    @Override
    protected void onNeutral() {
        // -999 marks a skip, which is separate from a cancel.
        activity.selectedIndex = -999;
    }
}
