/*
 * Provides plane geometry for annotation hit tests and erasing: distances, segment intersection,
 * point-in-rectangle and point-in-polygon tests, bounds overlap, and clipping of segments against
 * a rectangle. Segment lists are flat float arrays read four values at a time as x1, y1, x2, y2,
 * and any trailing values short of four are ignored. polylineIntersectsRect, clipPolyline and
 * nearestEdgeHit all run segmentIntersection against the rectangle edges in the order left, top,
 * right, bottom, where top holds the smaller y.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

public class GeometryUtils {
    /**
     * Uses only the first four values, as two corners, and writes eight values: the corners of
     * their box grown by expand, as (left, top), (right, top), (right, bottom), (left, bottom),
     * with the left x and top y values clamped at zero. Example: 10, 5, 2, 20 with expand 3 give
     * 0, 2, 13, 2, 13, 23, 0, 23, where both left x values are clamped from -1. With fewer than
     * four values it returns false and writes nothing.
     */
    public static boolean computeExpandedBounds(float[] _points, float expand, float[] expandedBounds) {
        if (_points.length < 4) return false;

        float xmin0 = _points[0];
        float ymin0 = _points[1];
        float xmax0 = _points[2];
        float ymax0 = _points[3];
        float temp;

        // Only x is put in order by this swap; the y swap in the else branch does not change the
        // result, because ymin and ymax are taken below as the min and max of both values.
        if (xmax0 < xmin0) {
            temp = xmax0;
            xmax0 = xmin0;
            xmin0 = temp;
        } else {
            temp = ymin0;
            ymin0 = ymax0;
            ymax0 = temp;
        }
        float ymin = ymax0 < ymin0 ? ymax0 : ymin0;
        float ymax = ymin0 > ymax0 ? ymin0 : ymax0;

        expandedBounds[0] = xmin0 - expand;
        expandedBounds[1] = ymin - expand;
        expandedBounds[2] = xmax0 + expand;
        expandedBounds[3] = ymin - expand;
        expandedBounds[4] = xmax0 + expand;
        expandedBounds[5] = ymax + expand;
        expandedBounds[6] = xmin0 - expand;
        expandedBounds[7] = ymax + expand;

        if (expandedBounds[0] < 0)
            expandedBounds[0] = 0;
        if (expandedBounds[1] < 0)
            expandedBounds[1] = 0;
        if (expandedBounds[3] < 0)
            expandedBounds[3] = 0;
        if (expandedBounds[6] < 0)
            expandedBounds[6] = 0;

        return true;
    }

    static float distance(float aX, float aY, float bX, float bY) {
        float dx = aX - bX;
        float dy = aY - bY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The base value is the distance of lB from the line through p and lA: their cross product
     * divided by |p−lA|, a zero divisor when p equals lA. Example: p (0,0), lA (4,0), lB (4,3)
     * gives 12 / 4 = 3.
     */
    static float segmentDistance(float pX, float pY, float lAX, float lAY, float lBX, float lBY,
                                 boolean limitToSegment) {
        float dist = cross(pX, pY, lAX, lAY, lBX, lBY) / distance(pX, pY, lAX, lAY);

        // If (lA−p)·(lB−lA) > 0 the result becomes |lA−lB|; otherwise, if (p−lA)·(lB−p) > 0, it
        // becomes |p−lB|. In the example these products are 0 and −16, so 3 stays.
        if (limitToSegment) {
            if (dot(pX, pY, lAX, lAY, lBX, lBY) > 0)
                dist = distance(lAX, lAY, lBX, lBY);
            else if (dot(lAX, lAY, pX, pY, lBX, lBY) > 0)
                dist = distance(pX, pY, lBX, lBY);
        }
        dist = Math.abs(dist);

        return dist;
    }

    /**
     * Twice the signed area of triangle A, B, P: zero when P lies on line AB, and its sign gives
     * the side P is on.
     */
    static float cross(float lineAX, float lineAY, float lineBX, float lineBY, float pX, float pY) {
        return (lineBX - lineAX) * (pY - lineAY) - (lineBY - lineAY) * (pX - lineAX);
    }

    /**
     * Dot product of (p−lA) and (lB−p); it is positive when the two vectors form an acute angle.
     */
    static float dot(float lAX, float lAY, float pX, float pY, float lBX, float lBY) {
        return (pX - lAX) * (lBX - pX) + (pY - lAY) * (lBY - pY);
    }

    /**
     * Only crossings or touches with an edge count, so a segment wholly inside the rectangle, or
     * one running along an edge, is not reported.
     */
    public static boolean polylineIntersectsRect(float[] pts, float left, float top, float right, float bottom) {
        int m = pts.length;

        for (int i = 0; i < m - 3; i += 4) {
            if (segmentIntersection(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], left, top, left, bottom, null))
                return true;
            if (segmentIntersection(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], left, top, right, top, null))
                return true;
            if (segmentIntersection(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], right, top, right, bottom, null))
                return true;
            if (segmentIntersection(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], right, bottom, left, bottom, null))
                return true;
        }

        return false;
    }

    /**
     * r is the position along the first segment and s the position along the second; both in [0,
     * 1] means they meet, endpoints included. Example: (0,0)-(2,2) against (0,2)-(2,0) gives tmp
     * −8 and r = s = 0.5, so out receives (1,1).
     */
    public static boolean segmentIntersection(float s1x, float s1y, float s1x2,
                                              float s1y2, float s2x, float s2y, float s2x2,
                                              float s2y2, float[] out) {
        float r,
                s;
        float s1dx = s1x2 - s1x;
        float s1dy = s1y2 - s1y;
        float s2dx = s2x2 - s2x;
        float s2dy = s2y2 - s2y;
        // For parallel or collinear segments tmp is zero, so r and s turn infinite or NaN, every
        // range check fails, and false is returned.
        float tmp = (-s2dx * s1dy + s1dx * s2dy);

        s = (-s1dy * (s1x - s2x) + s1dx * (s1y - s2y)) / tmp;
        r = (s2dx * (s1y - s2y) - s2dy * (s1x - s2x)) / tmp;
        if (s >= 0 && s <= 1 && r >= 0 && r <= 1) {
            if (out != null) {
                out[0] = s1x + s1dx * r;
                out[1] = s1y + r * s1dy;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the stretch of each segment that lies inside the rectangle and writes the outside
     * pieces to tmp, returning the count of floats written. A segment yields zero, four or eight
     * values, so tmp needs room for twice pts.length; a segment with both ends inside yields
     * nothing.
     */
    public static int clipPolyline(float[] pts, float left, float top, float right, float bottom, float[] tmp) {
        int i = 0;
        int m = pts.length;
        float[] temp = null;

        for (int p = 0; p < m - 3; p += 4) {
            if (isPointInRect(pts[p], pts[p + 1], left, top, right, bottom)) {
                // Start point is inside the rect.
                if (!isPointInRect(pts[p + 2], pts[p + 3], left, top, right, bottom)) {
                    // End point is outside rect.

                    // Check all four boundaries for intersections.
                    if (temp == null) temp = new float[2];
                    // The first edge hit in left, top, right, bottom order is used, not the
                    // nearest one, and only the part from that hit to the end is kept; with no hit
                    // nothing is written.
                    if (segmentIntersection(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], left, top, left, bottom, temp) ||
                            (segmentIntersection(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], left, top, right, top, temp)) ||
                            (segmentIntersection(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], right, top, right, bottom, temp)) ||
                            (segmentIntersection(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], right, bottom, left, bottom, temp))) {
                        tmp[i++] = temp[0];
                        tmp[i++] = temp[1];
                        tmp[i++] = pts[p + 2];
                        tmp[i++] = pts[p + 3];
                    }
                }
            } else {
                // Start point is outside the rect.
                if (temp == null) temp = new float[2];
                // temp holds the edge hit nearest to the start point.
                boolean intersects = nearestEdgeHit(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], left, top, right, bottom, temp);
                if (!intersects) {
                    // Path section is outside the rect,
                    // leave the path unchanged.
                    tmp[i++] = pts[p];
                    tmp[i++] = pts[p + 1];
                    tmp[i++] = pts[p + 2];
                    tmp[i++] = pts[p + 3];
                } else {
                    // Path section crosses the rect.
                    // First intersection with one of the rect boundaries.
                    float minx = temp[0];
                    float miny = temp[1];

                    // minx and miny hold the entry point because the exit search below overwrites
                    // temp.
                    if (isPointInRect(pts[p + 2], pts[p + 3], left, top, right, bottom)) {
                        // End point is inside rect.
                        tmp[i++] = pts[p];
                        tmp[i++] = pts[p + 1];
                        tmp[i++] = minx;
                        tmp[i++] = miny;
                    } else if ((minx == left ? false : segmentIntersection(minx, miny, pts[p + 2], pts[p + 3], left, top, left, bottom, temp)) ||
                            ((miny == top ? false : segmentIntersection(minx, miny, pts[p + 2], pts[p + 3], left, top, right, top, temp))) ||
                            (minx == right ? false : segmentIntersection(minx, miny, pts[p + 2], pts[p + 3], right, top, right, bottom, temp)) ||
                            ((miny == bottom ? false : segmentIntersection(minx, miny, pts[p + 2], pts[p + 3], right, bottom, left, bottom, temp)))) {
                        // Compute the second intersection.
                        if (pts[p + 2] == temp[0] && pts[p + 3] == temp[1]) {
                            // Edges through the entry point were skipped, so the search does not
                            // re-find the entry edge at r = 0.
                            tmp[i++] = pts[p];
                            tmp[i++] = pts[p + 1];
                            tmp[i++] = temp[0];
                            tmp[i++] = temp[1];
                        } else {
                            // Example: a rectangle 0..10 both ways and segment (-5,5)-(15,5) enter
                            // at (0,5) and exit at (10,5), leaving -5, 5, 0, 5 and 10, 5, 15, 5.
                            tmp[i++] = pts[p];
                            tmp[i++] = pts[p + 1];
                            tmp[i++] = minx;
                            tmp[i++] = miny;
                            tmp[i++] = temp[0];
                            tmp[i++] = temp[1];
                            tmp[i++] = pts[p + 2];
                            tmp[i++] = pts[p + 3];
                        }
                    } else {
                        // Segment only touches a corner.
                        // Leave it unchanged.
                        tmp[i++] = pts[p];
                        tmp[i++] = pts[p + 1];
                        tmp[i++] = pts[p + 2];
                        tmp[i++] = pts[p + 3];
                    }
                }
            }
        }

        return i;
    }

    /**
     * Keeps the edge crossing nearest to (x1, y1); ties go to the earlier edge because the
     * comparison is strict, and out is written only when some edge is hit.
     */
    private static boolean nearestEdgeHit(float x1, float y1, float x2, float y2, float left, float top,
                                          float right, float bottom, float[] out) {
        float[] edges = {left, top, left, bottom, left, top, right, top,
                right, top, right, bottom, right, bottom, left, bottom};
        float[] hit = new float[2];
        boolean found = false;
        float best = 0;
        for (int e = 0; e < edges.length; e += 4) {
            if (segmentIntersection(x1, y1, x2, y2, edges[e], edges[e + 1], edges[e + 2], edges[e + 3], hit)) {
                float d = distance(x1, y1, hit[0], hit[1]);
                if (!found || d < best) {
                    found = true;
                    best = d;
                    out[0] = hit[0];
                    out[1] = hit[1];
                }
            }
        }
        return found;
    }

    /**
     * Even-odd test over x,y vertex pairs: j starts at the last vertex so the closing edge counts,
     * and each edge that straddles testy and crosses to the right of the point flips c. The
     * straddle check rules out horizontal edges, so the division never has a zero divisor; an
     * empty array gives false.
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
     * Touching boxes count as intersecting because the rejections use strict comparisons. Four
     * values are read as left, top, right, bottom; eight are read in computeExpandedBounds' corner
     * layout, with index 0 as left, 2 as right, 1 as top and 5 as bottom. Other or mixed lengths
     * give false.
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
     * Edges are inclusive; if left exceeds right or top exceeds bot, no point qualifies.
     */
    public static boolean isPointInRect(float px, float py, float left, float top, float right, float bot) {
        if(px >= left && px <= right && py >= top && py <= bot)
            return true;

        return false;
    }
}
