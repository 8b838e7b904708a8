package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Bitmap;

/**
 * The surface annotations are drawn on: its back buffer, and whether anything has been drawn.
 */
public interface DrawCallback {
    Bitmap getBackBuffer();

    void setBackBuffer(Bitmap backBuffer);

    boolean getContainsDrawing();

    void markContainsDrawing();
}
