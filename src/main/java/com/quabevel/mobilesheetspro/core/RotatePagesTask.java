/*
 * Rotates the stored orientation of song pages as a background task and keeps each page's crop
 * rectangle in line with it. doInBackground picks pages by pageMode and passes each to rotateItem.
 * rotateItem adds the rotation and normalises it to 0–359. When the page has a crop, it finds the
 * page size from the on-screen view, the PDF or the controller, then rotates the crop with
 * ViewUtils.rotateRect, or flags the crop for later if no size is found. Crops are then saved, and
 * onPostExecute dismisses the dialog and refreshes the view.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.ProgressDialog;
import android.graphics.PointF;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

class RotatePagesTask extends BackgroundTask<Void, Void, Void> {
    /**
     * Degrees added to each selected page; the value may be negative, such as -90.
     */
    final int rotationDegrees;
    final int pageMode;
    final ProgressDialog progressDialog;
    final SheetViewController controller;

    /**
     * Set in doInBackground and read by rotateItem when opening the PDF or measuring the page, so
     * rotateItem relies on doInBackground having set it first.
     */
    Song song;

    RotatePagesTask(SheetViewController controller, int rotationDegrees, int pageMode, ProgressDialog progressDialog) {
        super();
        this.controller = controller;
        this.rotationDegrees = rotationDegrees;
        this.pageMode = pageMode;
        this.progressDialog = progressDialog;
    }

    protected void rotateItem(PageSettings item) {
        int currentSongPos = controller.getCurrentSongIndex();

        if (item != null) {
            // Java's % keeps the sign, so the loop below lifts negative results. Rotation 0 plus
            // -90 gives -90 % 360 = -90, then +360 = 270; rotation 270 plus 180 gives 450 % 360 =
            // 90.
            item.rotation += rotationDegrees;
            item.rotation %= 360;
            while (item.rotation < 0) {
                item.rotation += 360;
            }

            if (item.crop != null) {
                // we need to determine the size of the item
                // typically, pdf items won't have been loaded yet. check to see if there is a bitmap we can use
                // otherwise compute the page size

                if (item.crop.right > 0 && item.crop.bottom > 0) {
                    // A value of -1 marks the size as unknown; the crop is rotated below only if
                    // both end up positive, otherwise it stays unchanged.
                    int width = -1;
                    int height = -1;
                    // Page positions in the view span the whole set list, so the song's start
                    // offset is added to the page's y to find its view.
                    final int offset = controller.getSetlist().getStartOffset(currentSongPos);
                    PageView v = controller.pageView.getPageView(item.y + offset);
                    // A page that already has a bitmap gives its size from tileOffset without
                    // touching the PDF.
                    if (v != null && v.getPageData().bitmap != null) {
                        width = (int) v.getPageData().tileOffset.x;
                        height = (int) v.getPageData().tileOffset.y;
                    } else {
                        if (item.pdf.isLoaded() && !item.pdf.isOpen()) {
                            // have to make sure cpdf is open
                            if (AppSettings.usesQualityRender()) {
                                controller.renderPdfPage(item.pdf, song, item.pdf.getPath(), false, null, item.y + offset);
                            } else {
                                controller.openPdfDocument(item.pdf, song, item.pdf.getPath(), false, false, null, item.y + offset);
                            }
                        }

                        // Checked again because the open above may still have left the document
                        // closed. The crop is then left as is and flagged to be rotated later by
                        // rotationDegrees.
                        if (item.pdf.isLoaded() && !item.pdf.isOpen()) {
                            item.cropNeedsUpdate = true;
                            item.cropRotation = rotationDegrees;
                        } else {
                            // A null size defers the crop in the same way; a zero size falls back
                            // to the view's dimensions.
                            PointF ptSize = controller.getPageSize(song, item);

                            if (ptSize != null) {
                                // if all else fails, use the view size
                                if (ptSize.x == 0 && ptSize.y == 0) {
                                    ptSize.x = controller.pageView.getViewWidth();
                                    ptSize.y = controller.pageView.getViewHeight();
                                }

                                width = (int) ptSize.x;
                                height = (int) ptSize.y;
                            } else {
                                item.cropNeedsUpdate = true;
                                item.cropRotation = rotationDegrees;
                            }
                        }
                    }

                    // Do the swap if we're dealing with odd rotations
                    if (width > 0 && height > 0) {
                        if (!(rotationDegrees == 90 || rotationDegrees == 270 || rotationDegrees == -90 || rotationDegrees == -270)) {
                            int tmp = width;
                            width = height;
                            height = tmp;
                        }

                        item.crop = ViewUtils.rotateRect(item.crop, height, width, rotationDegrees, true);
                    }
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Fetched here so that rotateItem has the song before any page is processed.
        song = controller.getCurrentSong();

        // 0: current page, 1: pages sharing the current page's document, otherwise all pages
        if (pageMode == 0) {
            rotateItem(song.getPage(controller.getCurrentSubPage()));
        } else if (pageMode == 1) {
            // Pages are matched to the current page's PDF by reference, so only items holding that
            // same handle object are rotated.
            PdfHandle currentPdf = song.getSongAt(controller.getCurrentSubPage());
            for (PageSettings item : song.pages) {
                if (item.pdf == currentPdf) {
                    rotateItem(item);
                }
            }
        } else {
            for (PageSettings item : song.pages) {
                rotateItem(item);
            }
        }

        // Crops are saved once, after every selected page is processed, including pages whose crop
        // was only flagged for later.
        controller.host.database.saveCrops(song);
        return null;
    }

    /**
     * Runs after doInBackground returns; it closes the progress dialog, then redraws so the new
     * rotations and crops show.
     */
    @Override
    protected void onPostExecute(Void result) {
        AppUtils.dismissSafely(progressDialog);

        controller.refreshView(false);
    }
}
