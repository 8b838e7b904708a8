/*
 * Runs the layout step of an Android print job in the background. It converts the requested page
 * size, margins and resolution into points and records them on the shared print adapter state. The
 * document is reopened only when something affecting layout has changed. Before touching that
 * state it waits for any render in progress, and it sets layingOut while it works. The result goes
 * back through the print framework's layout callback, with the page count taken from the exporter.
 */
package com.quabevel.mobilesheetspro.actions;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.quabevel.mobilesheetspro.common.BackgroundTask;

class PrintLayoutTask extends BackgroundTask<Void, Void, Boolean> {
    /**
     * Shared with the adapter's rendering work; its rendering and layingOut flags keep this task
     * and rendering from working on the state at once.
     */
    final PdfExporter.PrintAdapter state;
    final CancellationSignal cancellationSignal;
    final PrintAttributes attributes;
    final Bundle extras;
    final PrintDocumentAdapter.LayoutResultCallback callback;

    PrintLayoutTask(PdfExporter.PrintAdapter state, CancellationSignal cancellationSignal, PrintAttributes attributes, Bundle extras, PrintDocumentAdapter.LayoutResultCallback callback) {
        this.state = state;
        this.cancellationSignal = cancellationSignal;
        this.attributes = attributes;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // wait for any pending write to finish
        while(state.rendering) {
            // A cancel during the wait is reported to the print framework and ends the task before
            // any state is changed.
            if(cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                cancel(false);
                return false;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException x) {
                // An interrupt ends the task with false, leaving the state untouched.
                return false;
            }
        }

        state.layingOut = true;
        PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
        // Preview is read from the framework extras on every layout and is false when no extras
        // are given.
        state.preview = extras != null && extras.getBoolean("EXTRA_PRINT_PREVIEW", false);
        boolean modeChanged = false;

        boolean monochrome = attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME;
        // Switching between color and monochrome counts as a change, so the document is reopened
        // below.
        if(monochrome != state.monochrome) {
            state.monochrome = monochrome;
            modeChanged = true;
        }

        // page size in mils
        int pageWidth = mediaSize != null ? mediaSize.getWidthMils() : 0;
        int pageHeight = mediaSize != null ? mediaSize.getHeightMils() : 0;

        // convert mils to points (1/72 inch)
        pageWidth = (int) (72 * (pageWidth / 1000.0f));
        pageHeight = (int) (72 * (pageHeight / 1000.0f));

        PrintAttributes.Margins margins = attributes.getMinMargins();
        if (margins == null) {
            // Without minimum margins, the printable area is the whole page.
            margins = new PrintAttributes.Margins(0, 0, 0, 0);
        }

        // Margins use the same conversion: a 500-mil margin becomes 36 points.
        int l = (int) (72 * (margins.getLeftMils() / 1000.0f));
        int t = (int) (72 * (margins.getTopMils() / 1000.0f));
        int r = (int) (72 * (margins.getRightMils() / 1000.0f));
        int b = (int) (72 * (margins.getBottomMils() / 1000.0f));
        // pageBounds receives the four margin widths, while newRect holds the printable area in
        // page coordinates. On Letter with 36-point margins, newRect is (36, 36, 576, 756).
        state.exporter.pageBounds.set(l, t, r, b);
        Rect newRect = new Rect(l, t, pageWidth - r, pageHeight - b);

        // A change in color mode, page size or printable area, or no earlier layout at all, marks
        // the layout as changed.
        boolean changed = modeChanged || pageWidth != state.layoutWidth || pageHeight != state.layoutHeight || state.printArea == null ||
                !state.printArea.equals(newRect);

        state.layoutWidth = pageWidth;
        state.layoutHeight = pageHeight;
        state.printArea = newRect;

        // Checked again after the state is updated, before the renderer is set up and the document
        // reopened.
        if(cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            cancel(false);
            return false;
        }

        // The renderer targets the printable area, not the full page.
        state.renderer.setTargetWidth(state.printArea.width());
        state.renderer.setTargetHeight(state.printArea.height());

        PrintAttributes.Resolution res = attributes.getResolution();
        if(res != null) {
            // A resolution that differs from the renderer's current DPI also counts as a change;
            // with no resolution given, the renderer keeps its DPI.
            changed |= res.getHorizontalDpi() != state.renderer.dpiX || res.getVerticalDpi() != state.renderer.dpiY;
            state.renderer.setDpi(res.getHorizontalDpi(), res.getVerticalDpi());
        }

        // The document is reopened after a change, or when none is open yet, as on the first
        // layout.
        if(changed || state.document == null) {
            state.openDocument(true);
        }

        return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        // Clears the flag set in doInBackground.
        state.layingOut = false;
        // Zero pages is reported as a failed layout. Otherwise the framework gets the exporter's
        // page count, and layout is always reported as changed.
        if(state.exporter.totalPages > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(state.exporter.printJobName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(state.exporter.totalPages).build();
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("No pages have been selected to print");
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // A cancelled task still clears layingOut, so the flag is not left set.
        state.layingOut = false;
    }
}
