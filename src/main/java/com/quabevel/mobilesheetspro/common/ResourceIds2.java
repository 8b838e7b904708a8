/*
 * Mirrors eight dimension IDs of R.dimen under their own names, so other code reads them from this
 * class, which holds exactly the values R has.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Dimension resource IDs.
 */
public final class ResourceIds2 {
    public static final int alphabet_list_large_width = R.dimen.alphabet_list_large_width;
    public static final int alphabet_list_width = R.dimen.alphabet_list_width;
    public static final int image_size = R.dimen.image_size;
    public static final int smart_button_height = R.dimen.smart_button_height;
    public static final int smart_button_text_margin = R.dimen.smart_button_text_margin;
    public static final int smart_button_text_size = R.dimen.smart_button_text_size;
    public static final int smart_button_width = R.dimen.smart_button_width;
    public static final int vertical_scroll_allowance = R.dimen.vertical_scroll_allowance;
}
