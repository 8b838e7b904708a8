/* Stand-in for the Radaee PDF engine's PageContent (a native engine that can't be had): it records
   drawing operations that Page.a(PageContent, boolean) writes through PDFBox. */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageContent {
    interface Op {
        void run(PDPageContentStream out) throws IOException;
    }

    final List<Op> ops = new ArrayList<>();

    /** Creates the content. */
    public void a() {
        ops.clear();
    }

    /** Destroys the content. */
    public void b() {
        ops.clear();
    }

    /** Saves the graphics state. */
    public void d() {
        ops.add(PDPageContentStream::saveGraphicsState);
    }

    /** Restores the graphics state. */
    public void c() {
        ops.add(PDPageContentStream::restoreGraphicsState);
    }

    public void a(Matrix matrix) {
        org.apache.pdfbox.util.Matrix m = matrix.matrix;
        ops.add(out -> out.transform(m));
    }

    /** Draws the image on the unit square. */
    public void a(c_2 image) {
        ops.add(out -> out.drawImage(image.image, 0, 0, 1, 1));
    }

    public void a(a_2 font, float size) {
        ops.add(out -> out.setFont(font.font, size));
    }

    public void a(b_2 state) {
        ops.add(out -> out.setGraphicsStateParameters(state.state));
    }

    /** Sets the fill colour. */
    public void a(int color) {
        ops.add(out -> out.setNonStrokingColor(new Color(color, false)));
    }

    /** Sets the stroke colour. */
    public void b(int color) {
        ops.add(out -> out.setStrokingColor(new Color(color, false)));
    }

    /** Sets the text rendering mode. */
    public void c(int mode) {
        ops.add(out -> out.setRenderingMode(RenderingMode.fromInt(mode)));
    }

    /** Begins text. */
    public void e() {
        ops.add(PDPageContentStream::beginText);
    }

    /** Ends text. */
    public void f() {
        ops.add(PDPageContentStream::endText);
    }

    /** Moves to the next line's start. */
    public void a(float dx, float dy) {
        ops.add(out -> out.newLineAtOffset(dx, dy));
    }

    /** Shows the text; the standard fonts show what lies outside Latin-1 as "?". */
    public void a(String text) {
        String shown = text.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?");
        ops.add(out -> out.showText(shown));
    }
}
