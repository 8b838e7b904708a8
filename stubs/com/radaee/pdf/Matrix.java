/* Stand-in for the Radaee PDF engine's Matrix (a native engine that can't be had): a scale and an
   offset, handed on to PDFBox's Matrix. */
package com.radaee.pdf;

public class Matrix {
    final org.apache.pdfbox.util.Matrix matrix;

    public Matrix(float scaleX, float scaleY, float x, float y) {
        matrix = new org.apache.pdfbox.util.Matrix(scaleX, 0, 0, scaleY, x, y);
    }

    /** Destroys the matrix. */
    public void a() {
    }
}
