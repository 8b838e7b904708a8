/*
 * Four constants that copy the slide animation IDs from the R class under the same names.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Animation resource IDs.
 */
public final class AnimRes {
    public static final int in_from_left = R.anim.in_from_left;
    public static final int in_from_right = R.anim.in_from_right;
    public static final int out_to_left = R.anim.out_to_left;
    public static final int out_to_right = R.anim.out_to_right;
}
