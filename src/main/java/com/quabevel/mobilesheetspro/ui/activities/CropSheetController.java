/*
 * SheetController for CropActivity whose getPageMode returns 0 for every song and ignores the song
 * argument, so the page mode never varies on this screen.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Context;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;

class CropSheetController extends SheetController {
    final CropActivity activity;

    CropSheetController(CropActivity activity, CoreApplication app, Context c) {
        super(app, c);
        this.activity = activity;
    }

    @Override
    public int getPageMode(Song song) {
        return 0;
    }
}
