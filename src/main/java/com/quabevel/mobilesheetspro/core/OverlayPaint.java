/*
 * Holds a filled, anti-aliased, dithered paint of a given color and alpha, together with that
 * alpha, an access time and a dirty flag.
 */
package com.quabevel.mobilesheetspro.core;

import android.graphics.Paint;

public class OverlayPaint {
    Paint paint = new Paint();
    int alpha = 35;
    long lastAccess = 0;
    boolean dirty = false;

    public OverlayPaint(int color, int alpha) {
        paint.setColor(color);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);
        this.alpha = alpha;
    }
}
