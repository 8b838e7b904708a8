/*
 * Holds one bitmap and a drawing flag; the flag starts false and, once set by markContainsDrawing,
 * nothing here clears it.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Bitmap;

/** The back buffer that AnnotationRenderer.drawAnnotations composes for print and export. */
class BackBufferDrawCallback implements DrawCallback {
    /**
     * Package-private, so code in this package can read or assign it directly as well as through
     * the accessors.
     */
    Bitmap backBuffer;
    boolean containsDrawing;

    public Bitmap getBackBuffer() {
        return backBuffer;
    }

    public void setBackBuffer(Bitmap backBuffer) {
        this.backBuffer = backBuffer;
    }

    public boolean getContainsDrawing() {
        return containsDrawing;
    }

    public void markContainsDrawing() {
        containsDrawing = true;
    }
}
