package com.quabevel.mobilesheetspro.ui.annotations;

public class GeometryUtils2 {
    /**
     * This is an even-odd crossing test. poly holds x,y pairs, and j trails i starting at the last
     * vertex so that the closing edge is included. Horizontal edges fail the first test, so the
     * division never has a zero denominator. Points exactly on an edge may fall either way.
     */
    public static boolean isPointInPolygon(float[] poly, float testx, float testy) {
        int  i, j;
        boolean  c = false;
        for (i = 0, j = poly.length/2 - 1; i < poly.length/2; j = i++) {
            if ((((poly[2*i+1]>testy) != (poly[2*j+1]>testy)) &&
                    (testx < (poly[2*j]-poly[2*i]) * (testy-poly[2*i+1]) / (poly[2*j+1]-poly[2*i+1]) + poly[2*i])))
                c = !c;
        }
        return c;
    }

    /**
     * Boxes are left, top, right, bottom, and edges that touch count as overlapping. For 8-value
     * rectangles, indices 0 and 1 are read as the minimum corner and 2 and 5 as the maximum.
     * Lengths that differ or are not supported give false.
     */
    public static boolean boundsIntersect(float[] b1, float[] b2) {
        if (b1.length == 4 && b2.length == 4) {
            // check for no overlap
            if (b1[2] < b2[0])
                return false;
            if (b1[0] > b2[2])
                return false;
            if (b1[3] < b2[1])
                return false;
            if (b1[1] > b2[3])
                return false;
        } else if (b1.length == 8 && b2.length == 8) { // for rotated rectangles, we simply compare
            // the rectangles that bound the rotated rectangles
            // check for no overlap
            if (b1[2] < b2[0])
                return false;
            if (b1[0] > b2[2])
                return false;
            if (b1[5] < b2[1])
                return false;
            if (b1[1] > b2[5])
                return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * All four edges are inclusive.
     */
    public static boolean isPointInRect(float px, float py, float left, float top, float right, float bot) {
        if(px >= left && px <= right && py >= top && py <= bot)
            return true;

        return false;
    }
}
