package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Bitmap;

/**
 * The back buffer that translucent filled annotations are drawn into, to be multiplied onto the
 * page afterwards.
 */
public interface DrawCallback {
    Bitmap getBackBuffer();

    void setBackBuffer(Bitmap backBuffer);

    boolean getContainsDrawing();

    void markContainsDrawing();
}
