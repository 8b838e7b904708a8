package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;

import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;

/**
 * Renders one page of a file into a bitmap, or gives null.
 */
public interface PageRenderer {
    Bitmap renderPage(SheetController host, PageState state, PdfHandle handle);
}
