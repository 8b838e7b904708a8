/*
 * Returns the smallest of one or more ints by a linear scan; an empty call throws
 * IllegalArgumentException, and min(3, -1, 2) returns -1.
 */
package com.quabevel.mobilesheetspro.numeric;

import com.google.common.base.Preconditions;

public final class IntMath {
    public static int min(int... values) {
        Preconditions.checkArgument(values.length > 0);
        int min = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
        }
        return min;
    }
}
