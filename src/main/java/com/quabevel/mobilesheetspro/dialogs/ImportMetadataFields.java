/*
 * Links the metadata editor inside the import settings dialog to that dialog's flags. A collection
 * change sets loadEditorAfter and any input change sets replaceExisting. Both flags are only ever
 * set to true here, never cleared.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields;

class ImportMetadataFields extends SongMetadataFields {
    final ImportSettingsDialog importDialog;

    ImportMetadataFields(ImportSettingsDialog owner, Context context, CoreApplication clazz) {
        super(context, clazz);
        this.importDialog = owner;
    }

    @Override // com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields
    protected void onCollectionChanged() {
        this.importDialog.loadEditorAfter = true;
    }

    @Override // com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields
    protected void onInputChanged() {
        this.importDialog.replaceExisting = true;
    }
}
