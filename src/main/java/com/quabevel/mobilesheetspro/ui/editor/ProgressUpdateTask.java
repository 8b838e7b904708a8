/*
 * Moves the viewer to the page selected on the page slider. updateCurrentPage is called only when
 * goToPage reports success.
 */
package com.quabevel.mobilesheetspro.ui.editor;

class ProgressUpdateTask implements Runnable {
    final SongEditorFilesFragment owner;

    ProgressUpdateTask(SongEditorFilesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int progress = owner.pageSlider.getProgress();
        if(owner.pageViewer.goToPage(progress, true))
            owner.updateCurrentPage(true);
    }
}
