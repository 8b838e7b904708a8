/*
 * Holds a page's zoom and offsets for both normal and landscape display. An instance is built from
 * defaults, from a page's settings, or as a copy of another matrix.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.database.PageSettings;

public class TransformMatrix {
    /**
     * Defaults are zoom 100 with no offset, upright and in landscape; a null page keeps them.
     */
    public float zoom = 100.0f, offsetX = 0.0f;
    public float offsetY   = 0.0f, landscapeZoom = 100.0f;
    public float landscapeOffsetX = 0.0f, landscapeOffsetY = 0.0f;

    public TransformMatrix() {

    }

    /**
     * Landscape values are read from the page's zoomY and fine offsets, not from separate
     * landscape fields.
     */
    public TransformMatrix(PageSettings page) {
        if (page != null) {
            zoom = page.zoomX;
            offsetX = page.offsetX;
            offsetY = page.offsetY;
            landscapeZoom = page.zoomY;
            landscapeOffsetX = page.fineOffsetX;
            landscapeOffsetY = page.fineOffsetY;
        }
    }

    /**
     * Copies every field one by one; a null source throws NullPointerException.
     */
    public TransformMatrix(TransformMatrix source) {
        zoom = source.zoom;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        landscapeZoom = source.landscapeZoom;
        landscapeOffsetX = source.landscapeOffsetX;
        landscapeOffsetY = source.landscapeOffsetY;
    }
}
