/*
 * Copies one array resource ID from the R class under its own name.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Array resource IDs.
 */
public final class ArrayResourceIds {
    public static final int applyToScroll = R.array.applyToScroll;
}
