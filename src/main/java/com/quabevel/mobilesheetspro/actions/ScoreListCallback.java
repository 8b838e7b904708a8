package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.dialogs.ImportSettingsDialog;

import java.util.List;

class ScoreListCallback implements ImportSettingsDialog.ImportCallback {

    private final MainScreenController controller;

    ScoreListCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onImportRequested(List<String> paths, int importType, boolean resizeImages,
                                  SongMetadata displaySettings, int mergeType, String caption, boolean preparePageSettings) {
        // Passes every argument to importFiles unchanged.
        controller.importFiles(paths, importType, resizeImages, displaySettings, mergeType, caption, preparePageSettings);
    }

    @Override
    public void onSettingsChanged(boolean needsFilterRefresh, boolean showLoadingMessage) {
        // The two flags act independently. Either one, both or neither may apply.
        if (needsFilterRefresh) {
            controller.clearTabSelection();
        }
        if (showLoadingMessage) {
            controller.app.viewController.reloadCollections(true);
        }
    }
}
