/* Stand-in for the Radaee PDF engine's Ink (a native engine that can't be had): the strokes of an ink
   annotation, of which the plain Page stand-in keeps the bounds. */
package com.radaee.pdf;

public class Ink {
    final float width;
    final int color;
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    public Ink(float width, int color) {
        this.width = width;
        this.color = color;
    }

    /** Starts a stroke at x, y. */
    public void a(float x, float y) {
        add(x, y);
    }

    /** Continues the stroke to x, y. */
    public void b(float x, float y) {
        add(x, y);
    }

    /** Ends the stroke at x, y. */
    public void c(float x, float y) {
        add(x, y);
    }

    void add(float x, float y) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    float[] bounds() {
        return minX <= maxX ? new float[]{minX - width, minY - width, maxX + width, maxY + width} : null;
    }

    /** Destroys the ink. */
    public void a() {
    }
}
