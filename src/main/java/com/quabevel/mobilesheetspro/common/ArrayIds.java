/*
 * Copies one array resource ID from the R class under the same name.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Array resource IDs.
 */
public final class ArrayIds {
    public static final int connect_as_types = R.array.connect_as_types;
}
