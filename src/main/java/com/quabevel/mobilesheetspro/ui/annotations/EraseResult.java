package com.quabevel.mobilesheetspro.ui.annotations;

/** What an eraser pass did to an annotation. */
public class EraseResult {
    /** A part of the annotation was cut away. */
    public boolean changed;
}
