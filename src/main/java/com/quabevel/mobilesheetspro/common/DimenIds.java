/*
 * Four constants that copy dimension resource IDs from the R class under the same names, so code
 * can reach them through this class.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Dimension resource IDs.
 */
public final class DimenIds {
    public static final int action_title_max_width = R.dimen.action_title_max_width;
    public static final int five_pixels = R.dimen.five_pixels;
    public static final int left_container_offset = R.dimen.left_container_offset;
    public static final int ten_pixels = R.dimen.ten_pixels;
}
