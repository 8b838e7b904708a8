/*
 * Mutable holder for a render library handle, -3 until assigned.
 */
package com.quabevel.mobilesheetspro.common;

public class PdfRenderHandle {
    public int handle = -3;
    public int info;
}
