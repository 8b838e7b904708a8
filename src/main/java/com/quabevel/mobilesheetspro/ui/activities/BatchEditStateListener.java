/*
 * Connects SongMetadataFields to BatchEditActivity by turning its collection and input change
 * hooks into the activity's collectionsModified and fieldsModified flags, which the shown code
 * only ever sets to true.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Context;

import com.quabevel.mobilesheetspro.core.CoreApplication;

class BatchEditStateListener extends SongMetadataFields {
    final BatchEditActivity activity;

    BatchEditStateListener(BatchEditActivity activity, Context c, CoreApplication app) {
        super(c, app);
        this.activity = activity;
    }

    @Override
    protected void onCollectionChanged() {
        activity.collectionsModified = true;
    }

    @Override
    protected void onInputChanged() {
        activity.fieldsModified = true;
    }
}
