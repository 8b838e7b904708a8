/*
 * Turns the import dialog's callbacks into calls on MainScreenController. An import request copies
 * each chosen field list into a new SongMetadata and hands it, with the other arguments, to
 * importFiles. A settings change may clear the tab selection, reload collections, do both or do
 * neither.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.dialogs.ImportSettingsDialog;

import java.util.List;

class ImportSettingsCallback implements ImportSettingsDialog.ImportCallback {

    private final MainScreenController controller;

    ImportSettingsCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onImportRequested(List<String> paths, int importType, boolean resizeImages,
                                  SongFieldLists fields, int mergeType, String caption, boolean preparePageSettings) {
        // Passes every argument to importFiles unchanged, the chosen groups as SongMetadata.
        SongMetadata displaySettings = new SongMetadata();
        // Each addAll appends the dialog's values to the matching list of the new object, in their
        // original order.
        displaySettings.keys.addAll(fields.keys);
        displaySettings.artists.addAll(fields.artists);
        displaySettings.composers.addAll(fields.composers);
        displaySettings.years.addAll(fields.years);
        displaySettings.books.addAll(fields.books);
        displaySettings.signatures.addAll(fields.signatures);
        displaySettings.setlists.addAll(fields.setlists);
        displaySettings.genres.addAll(fields.genres);
        displaySettings.collections.addAll(fields.collections);
        // This is the one pair whose names differ: the dialog's sources fill sourceTypes.
        displaySettings.sourceTypes.addAll(fields.sources);
        displaySettings.customGroups.addAll(fields.customGroups);
        controller.importFiles(paths, importType, resizeImages, displaySettings, mergeType, caption, preparePageSettings);
    }

    @Override
    public void onSettingsChanged(boolean needsFilterRefresh, boolean showLoadingMessage) {
        // The two flags act independently. Either one, both or neither may apply.
        if (needsFilterRefresh) {
            // A filter refresh is done by clearing the controller's tab selection.
            controller.clearTabSelection();
        }
        if (showLoadingMessage) {
            // Reloading goes through the app's view controller, with true passed for the loading
            // message.
            controller.app.viewController.reloadCollections(true);
        }
    }
}
