package com.quabevel.mobilesheetspro.render;

/**
 * Marker type with no methods; BitmapPageRenderer implements it.
 */
public interface PageRenderer {
}
