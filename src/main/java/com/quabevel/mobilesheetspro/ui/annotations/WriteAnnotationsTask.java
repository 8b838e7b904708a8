package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.common.BackgroundTask;

/**
 * Writes the annotations into the song's PDF files off the UI thread (helper.exportPages), then
 * shows the written pages again in the editor.
 */
class WriteAnnotationsTask extends BackgroundTask<Void, Void, Void> {
    final AnnotationToolbarHelper helper;
    final int pageSel, curPage;
    final boolean requireFullRange, resetCrop, resetRotation;

    WriteAnnotationsTask(AnnotationToolbarHelper helper, int pageSel, boolean requireFullRange, int curPage, boolean resetCrop, boolean resetRotation) {
        this.helper = helper;
        this.pageSel = pageSel;
        this.requireFullRange = requireFullRange;
        this.curPage = curPage;
        this.resetCrop = resetCrop;
        this.resetRotation = resetRotation;
    }

    @Override
    protected Void doInBackground(Void... params) {
        helper.exportPages(pageSel, requireFullRange, curPage, resetCrop, resetRotation);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        helper.activity.loadPage();
        helper.activity.viewer.refreshView(false);
    }
}
