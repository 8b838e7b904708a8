/*
 * Lets the user settle a name clash when a file being added to the song, or to a media collection,
 * conflicts with an existing file. The message is made plural by conflictCount, and the title
 * names the existing file. Choice 0 adds the entry with fileName, choice 1 opens a rename dialog
 * that RenameResultListener completes, and choice 2 passes the new file's absolute path in place
 * of fileName.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.dialogs.ListDialog;
import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.File;

class FileNameConflictDialog extends ListDialog {

    final SongEditorActivity activity;
    final int conflictCount;
    /**
     * When true, the add goes through addMediaFile with the collection id and name instead of
     * addDocumentFile.
     */
    final boolean inCollection;
    final File newFile;
    final String fileName;
    final String collectionId;
    final String collectionName;
    final File existingFile;
    FileNameConflictDialog(
            SongEditorActivity activity, Context context,
            int conflictCount, boolean inCollection, String fileName, File newFile,
            String collectionId, String collectionName, File existingFile) {
        super(context);
        this.activity = activity;
        this.conflictCount = conflictCount;
        this.inCollection = inCollection;
        this.fileName = fileName;
        this.newFile = newFile;
        this.collectionId = collectionId;
        this.collectionName = collectionName;
        this.existingFile = existingFile;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_single_choice,
                activity.getResources().getStringArray(ResourceIds.editor_conflict_options));
    }

    @Override
    protected String getMessage() {
        // conflictCount is both the plural selector and the format argument; for example, 3 picks
        // the plural form and fills in 3.
        return activity.getResources().getQuantityString(
                StringResources.file_name_conflict_msg,
                conflictCount, conflictCount);
    }

    @Override
    protected void onItemChosen(int which) {
        // Indexes follow the order of the editor_conflict_options array. Any other index does
        // nothing, and onConflictResolved is not called for it.
        if (which == 0) {
            if (!inCollection) {
                activity.editorManager.addDocumentFile(fileName, newFile.getAbsolutePath());
            } else {
                activity.editorManager.addMediaFile(collectionId, collectionName, fileName, newFile, 1, 0, 0, 0);
            }
            // Tells the activity that this conflict is settled, passing whether it was a
            // collection add.
            activity.onConflictResolved(inCollection);
        } else if (which == 1) {
            // Finishing this choice is left to RenameResultListener, which calls
            // onConflictResolved on both rename and cancel.
            new RenameDialog(activity, activity.getString(StringResourceIds.rename_select_new),
                    newFile, new RenameResultListener(this)).show();
        } else if (which == 2) {
            if (!inCollection) {
                // The new file's absolute path is used for both arguments, so fileName plays no
                // part in this choice.
                activity.editorManager.addDocumentFile(newFile.getAbsolutePath(), newFile.getAbsolutePath());
            } else {
                activity.editorManager.addMediaFile(collectionId, collectionName, newFile.getAbsolutePath(), newFile, 1, 0, 0, 0);
            }
            activity.onConflictResolved(inCollection);
        }
    }

    @Override
    protected String getTitle() {
        return activity.getString(StringResourceIds.file_name_conflict_title, existingFile.getName());
    }

}
