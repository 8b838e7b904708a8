/* Stand-in for the Radaee PDF engine's Path (a native engine that can't be had): a path whose points
   the Page stand-in writes as a polyline. */
package com.radaee.pdf;

public class Path {
    final Ink points = new Ink(0, 0);

    /** Moves to x, y. */
    public void b(float x, float y) {
        points.add(x, y);
    }

    /** Draws a line to x, y. */
    public void a(float x, float y) {
        points.add(x, y);
    }

    /** Draws a curve through two control points to x3, y3. */
    public void a(float x1, float y1, float x2, float y2, float x3, float y3) {
        points.add(x1, y1);
        points.add(x2, y2);
        points.add(x3, y3);
    }

    float[] bounds() {
        return points.bounds();
    }

    /** Destroys the path. */
    public void a() {
    }
}
