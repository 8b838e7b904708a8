/*
 * Mirrors the two alert dialog style IDs of R.style under the same names.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * Style resource IDs.
 */
public final class StyleRes {
    public static final int AppCompatAlertDialogStyle = R.style.AppCompatAlertDialogStyle;
    public static final int AppCompatLightAlertDialogStyle = R.style.AppCompatLightAlertDialogStyle;
}
