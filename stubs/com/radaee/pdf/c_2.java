/* Stand-in for the Radaee PDF engine's page image resource (a native engine that can't be had). */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class c_2 {
    final PDImageXObject image;

    c_2(PDImageXObject image) {
        this.image = image;
    }
}
