/* Stand-in for the Radaee PDF engine's page font resource (a native engine that can't be had). */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class a_2 {
    final PDFont font;

    a_2(PDFont font) {
        this.font = font;
    }
}
