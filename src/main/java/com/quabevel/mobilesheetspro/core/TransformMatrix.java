package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.database.PageSettings;

public class TransformMatrix {
    /**
     * Defaults are scale 100 with zero shear and translation; a null page keeps them.
     */
    public float scaleX = 100.0f, shearY = 0.0f;
    public float shearX   = 0.0f, scaleY = 100.0f;
    public float translateX = 0.0f, translateY = 0.0f;

    public TransformMatrix() {

    }

    public TransformMatrix(PageSettings page) {
        if (page != null) {
            scaleX = page.scaleX;
            shearY = page.shearY;
            shearX = page.shearX;
            scaleY = page.scaleY;
            translateX = page.translateX;
            translateY = page.translateY;
        }
    }

    /**
     * Copies all six fields; source must not be null.
     */
    public TransformMatrix(TransformMatrix source) {
        scaleX = source.scaleX;
        shearY = source.shearY;
        shearX = source.shearX;
        scaleY = source.scaleY;
        translateX = source.translateX;
        translateY = source.translateY;
    }
}
