/* Stand-in for the Radaee PDF engine's page graphics state resource (a native engine that can't be had). */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

public class b_2 {
    final PDExtendedGraphicsState state;

    b_2(PDExtendedGraphicsState state) {
        this.state = state;
    }
}
