/*
 * Connects the shared song-metadata field handling to the editor. A collection change sets
 * collectionsChanged on the owner fragment's editor manager, and any other input change sets its
 * modified flag.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields;

class EditorDialogCallbacks extends SongMetadataFields {
    private final SongEditorFieldsFragment owner;

    EditorDialogCallbacks(SongEditorFieldsFragment owner, Context context, CoreApplication app) {
        super(context, app);
        this.owner = owner;
    }

    @Override
    protected void onCollectionChanged() {
        owner.editorManager.collectionsChanged = true;
    }

    @Override
    protected void onInputChanged() {
        owner.editorManager.modified = true;
    }
}
