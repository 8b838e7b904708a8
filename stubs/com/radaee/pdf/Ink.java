/* Stand-in for the Radaee PDF engine's Ink (a native engine that can't be had): the strokes of an ink
   annotation, which the Page stand-in writes with their bounds and their appearance. */
package com.radaee.pdf;

import java.util.ArrayList;
import java.util.List;

public class Ink {
    final float width;
    final int color;
    final List<List<Float>> strokes = new ArrayList<>();
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    public Ink(float width, int color) {
        this.width = width;
        this.color = color;
    }

    /** Starts a stroke at x, y. */
    public void a(float x, float y) {
        strokes.add(new ArrayList<>());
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
        if (strokes.isEmpty())
            strokes.add(new ArrayList<>());
        strokes.get(strokes.size() - 1).add(x);
        strokes.get(strokes.size() - 1).add(y);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    float[] bounds() {
        return minX <= maxX ? new float[]{minX - width, minY - width, maxX + width, maxY + width} : null;
    }

    /** The strokes as x, y pairs, as an ink annotation lists them. */
    float[][] inkList() {
        float[][] list = new float[strokes.size()][];
        for (int i = 0; i < list.length; i++) {
            list[i] = new float[strokes.get(i).size()];
            for (int j = 0; j < list[i].length; j++)
                list[i][j] = strokes.get(i).get(j);
        }
        return list;
    }

    /** Destroys the ink. */
    public void a() {
    }
}
