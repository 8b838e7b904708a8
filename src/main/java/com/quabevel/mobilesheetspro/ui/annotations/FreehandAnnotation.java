/*
 * Keeps a freehand ink stroke as a flat array of x,y floats and turns it into Android Paths for
 * drawing. A pair whose x is Float.MAX_VALUE separates sub-strokes. The raw points feed rawPath.
 * When smoothing is above zero, a thinned copy in drawPoints feeds its own drawPath; otherwise
 * drawPoints and drawPath are the very objects points and rawPath. Editing methods (append, erase,
 * move, smoothing change) keep that pairing in step and refresh the padded bounding box through
 * recomputeOutline. That box serves the selection rectangle and rectangle intersection, while
 * colors switch between the stroke color and a theme color as night mode changes.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import java.util.Arrays;

public class FreehandAnnotation extends StrokedShape {

    /**
     * Minimum coordinate distance for keeping a point, indexed by smoothing level, so smoothing
     * must be 0 to 3.
     */
    static final int[] THRESHOLDS = { 0, 2, 4, 8 };

    /**
     * points holds the stroke as drawn; drawPoints is what is rendered and hit-tested, either the
     * same array or a simplified copy.
     */
    float[] points = null, drawPoints = null;
    /**
     * drawPath is the same object as rawPath while smoothing is 0, so code that rebuilds drawPath
     * must first check it is not rawPath.
     */
    Path rawPath = new Path(), drawPath = new Path();
    int smoothing = 0;

    public FreehandAnnotation(int id, int pageIndex, int order, float[] points, int pointCount, int strokeColor, int strokeWidth, boolean closed, int cap, int transp, int smoothing, float scale, float scaleX, float scaleY) {
        super(id, pageIndex, order, closed ? 2 : 1, strokeColor, strokeWidth, false, cap, transp, scale, scaleX, scaleY, 3);
        this.smoothing = smoothing;
        this.filled = closed;
        // Only the first pointCount floats of the caller's array are copied, so later changes to
        // that array do not reach this annotation.
        if(pointCount == points.length)
            this.points = points.clone();
        else
        {
            this.points = new float[pointCount];
            System.arraycopy(points, 0, this.points, 0, pointCount);
        }
        buildPath(this.points, rawPath, false);
        if(smoothing > 0) {
            // simplify overwrites dropped entries in its input with Float.MIN_VALUE markers, so it
            // is given a clone to keep points intact.
            drawPoints = simplify(this.points.clone(), this.points.length, smoothing);
            buildPath(drawPoints, drawPath, false);
        } else {
            // With no smoothing the rendered data aliases the raw data; moveBy and setSmoothing
            // rely on these identity checks.
            drawPoints = this.points;
            drawPath = rawPath;
        }
    }

    /**
     * Thins a point array in two passes: the first marks dropped pairs in pts with Float.MIN_VALUE
     * and counts survivors, and the second copies the unmarked pairs into an array of that size.
     * The first and last points are always kept, and a separator pair is kept with the one or two
     * points after it. Example with thresh 2: (0,0),(5,1),(9,9) keeps (0,0), drops (5,1) because
     * its y differs by only 1, and keeps (9,9) as the last point.
     */
    static float[] simplify(float[] pts, int pointCount, int smoothing) {
        int thresh = THRESHOLDS[smoothing];
        int destCount = 2;
        int keep = 0;
        for(int i = 2, len = pointCount - 1; i < len; i += 2) {
            int next = i + 2;
            // Reaching the final pair keeps it unconditionally and ends the scan.
            if(next >= pointCount) {
                destCount += 2;
                break;
            }
            if(pts[i] == Float.MAX_VALUE) {
                // keep the separator and the point after it
                destCount += 4;
                // Jumps past the separator and its following point; the loop step then adds 2
                // more, so the pair counted here as kept is never tested against the threshold.
                i = next + 2;
                if(i < pointCount) {
                    // keep the following point too
                    destCount += 2;
                    keep = i;
                } else {
                    i = next;
                    keep = next;
                }
                continue;
            }
            // drop points that are too close to the last kept point
            if(Math.abs(pts[i] - pts[keep]) < thresh || Math.abs(pts[i + 1] - pts[keep + 1]) < thresh) {
                // flag this item to delete
                pts[i] = pts[i + 1] = Float.MIN_VALUE;
            }
            else {
                // keep
                destCount += 2;
                // Later points are compared with this one, so a run of small moves is measured
                // from the last kept point rather than from each neighbour.
                keep = i;
            }
        }
        float[] newPoints = new float[destCount];
        int np = 0;
        for(int i = 0, len = pointCount - 1; i < len; i += 2) {
            if(pts[i] != Float.MIN_VALUE) {
                newPoints[np++] = pts[i];
                newPoints[np++] = pts[i + 1];
            }
        }
        return newPoints;
    }

    /**
     * Records in tinted which color is on the paint, so draw calls re-apply it only when night
     * mode changes. Alpha is set after the color because Paint.setColor also replaces the paint's
     * alpha.
     */
    private void applyColor(boolean invert)
    {
        // use the theme color when inverted
        int col = invert ? Annotation.themeColor(strokeColor) : strokeColor;
        strokePaint.setColor(col);
        strokePaint.setAlpha(alpha);
        tinted = invert;
    }

    /**
     * Outside night mode, and when this annotation's tone differs from the page tone, a white
     * stroke is painted in a fixed tint for page tones 1 to 3, and other tones leave it white.
     * strokeColor itself is not changed, so a later setColor or applyColor restores the real
     * color.
     */
    protected void applyThemeColor(boolean nightMode) {
        if(!nightMode && tone != ScoreSettings.pageColorTone) {
            // only change white to the color specified
            int newColor = strokeColor;
            if(ScoreSettings.pageColorTone == 1)
                newColor = 0xfffff2d1;
            else if(ScoreSettings.pageColorTone == 2)
                newColor = 0xffd9d9d9;
            else if(ScoreSettings.pageColorTone == 3)
                newColor = 0xffdedeff;
            if(strokeColor == Color.WHITE)
            {
                strokePaint.setColor(newColor);
                strokePaint.setAlpha(alpha);
            }
        }
    }

    @Override
    public boolean containsPoint(float x, float y) {
        float stroke = strokePaint.getStrokeWidth();
        // The tolerance box half-size is the stroke width plus scale times 9, so stroke 4 at scale 1
        // gives 13. Only vertices are tested, not the segments between them.
        float dist2 = stroke + scale * 3 * 3;
        // Tests drawPoints, so with smoothing on only the kept vertices can be hit.
        for(int i = 0, len = drawPoints.length - 1; i < len; i+=2) {
            if(drawPoints[i] != Float.MAX_VALUE && Math.abs(drawPoints[i] - x) < dist2 && Math.abs(drawPoints[i + 1] - y) < dist2)
                return true;
        }
        return false;
    }

    @Override
    public void setColor(int col) {
        // When tinted, the new color goes through the theme mapping so a night-mode display stays
        // tinted.
        strokeColor = col;
        if(tinted)
            applyColor(true);
        else {
            strokePaint.setColor(strokeColor);
            strokePaint.setAlpha(alpha);
        }
    }

    @Override
    public int getColor() {
        return strokeColor;
    }

    /**
     * A fresh Path is made when drawPath still aliases rawPath, so rebuilding the smoothed outline
     * does not overwrite the raw one.
     */
    public void setSmoothing(int smooth)
    {
        if(smooth != smoothing)
        {
            this.smoothing = smooth;
            if(smoothing > 0) {
                drawPoints = simplify(points.clone(), points.length, smooth);
                if(drawPath == rawPath)
                    drawPath = new Path();
                buildPath(drawPoints, drawPath, false);
            } else {
                drawPoints = points;
                drawPath = rawPath;
            }
            recomputeOutline();
        }
    }

    @Override
    public int getPointCount() {
        return points.length;
    }

    @Override
    public void recomputeOutline() {
        // Bounds cover drawPoints, so the smoothing level changes the outline, and separator pairs
        // are skipped. Corners go clockwise from the top-left into handles; e.g. x from 10 to 50,
        // y from 20 to 40 and pad 5 give (5,15), (55,15), (55,45), (5,45).
        if(handles == null)
            handles = new float[8];
        // Half the stroke width is added so the box encloses the drawn line and not just its
        // centre.
        float pad = handleMargin + strokeWidth / 2f;
        int len = drawPoints.length - 1;
        float smallX = Float.MAX_VALUE, smallY = Float.MAX_VALUE, bigX = -Float.MAX_VALUE, bigY = -Float.MAX_VALUE;
        for(int i = 0; i < len; i+=2)
        {
            if(drawPoints[i] != Float.MAX_VALUE) { // skip separator markers
                if (drawPoints[i] < smallX)
                    smallX = drawPoints[i];
                if (drawPoints[i] > bigX)
                    bigX = drawPoints[i];
                if (drawPoints[i + 1] < smallY)
                    smallY = drawPoints[i + 1];
                if (drawPoints[i + 1] > bigY)
                    bigY = drawPoints[i + 1];
            }
        }
        handles[0] = smallX - pad;
        handles[1] = smallY - pad;
        handles[2] = bigX + pad;
        handles[3] = smallY - pad;
        handles[4] = bigX + pad;
        handles[5] = bigY + pad;
        handles[6] = smallX - pad;
        handles[7] = bigY + pad;

        // bounds and handles are the same array after this.
        bounds = handles;
        this.center.x = (smallX + bigX) / 2;
        this.center.y = (smallY + bigY) / 2;
    }

    @Override
    public int getKind() {
        return smoothing;
    }

    @Override
    public Annotation clone() {
        // The constructor copies points and rebuilds both paths, so the clone shares no point
        // data; handles and bounds are copied separately and so become two arrays, unlike the
        // single array recomputeOutline leaves.
        Annotation clone = new FreehandAnnotation(id, pageIndex, order, points, points.length, strokeColor, strokeWidth, filled, capStyle, alpha, smoothing, scale, scaleX, scaleY);
        clone.selected = false;
        clone.handles = handles == null ? null : handles.clone();
        clone.bounds = bounds == null ? null : bounds.clone();
        clone.center = new PointF(center.x, center.y);
        return clone;
    }

    @Override
    public float distanceTo(float x, float y) {
        // Stops 3 floats short so drawPoints[i+3] stays in range; fewer than two pairs give
        // Float.MAX_VALUE. Segments that start or end at a separator are skipped, so sub-strokes
        // are not joined.
        int len = drawPoints.length - 3;
        float closest = Float.MAX_VALUE;
        for(int i=0; i<len; i+=2)
        {
            if(drawPoints[i] == Float.MAX_VALUE || drawPoints[i + 2] == Float.MAX_VALUE)
                continue;
            float dist = GeometryUtils.segmentDistance(drawPoints[i], drawPoints[i+1], drawPoints[i+2], drawPoints[i+3], x, y, true);
            if(dist < closest)
                closest = dist;
        }
        return closest;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        strokePaint.setAlpha(alpha);
    }

    @Override
    public float[] getPointArray() {
        return points;
    }

    /**
     * Each point after the first of a run becomes a quadratic curve with the previous point as
     * control and the midpoint of the two as end, so corners are rounded and the run stops at the
     * midpoint of its last two points. A separator adds a straight line to the point after it, and
     * the next point opens a new subpath: A,B,sep,C,D,E gives moveTo A, quadTo mid(A,B), lineTo C,
     * moveTo D, quadTo mid(D,E). rewind clears the path but keeps its storage for reuse.
     */
    static void buildPath(float[] pts, Path path, boolean rewind) {
        if(rewind)
            path.rewind();
        else
            path.reset();
        int len = pts.length - 1;
        boolean first = true;
        for(int i = 0; i < len; i+=2)
        {
            float x = pts[i], y = pts[i+1];
            if(x == Float.MAX_VALUE) { // separator: line to the next point, then start a new curve
                if(i + 3 < pts.length) {
                    i += 2;
                    path.lineTo(pts[i], pts[i + 1]);
                }
                first = true;
                continue;
            }
            if(first) {
                first = false;
                path.moveTo(x, y);
            } else
                path.quadTo(pts[i - 2], pts[i - 1], (x + pts[i - 2]) / 2, (y + pts[i - 1]) / 2);
        }
    }

    @Override
    public boolean isSameAs(Annotation item) {
        if(super.isSameAs(item)) {
            FreehandAnnotation f = (FreehandAnnotation) item;
            return f.smoothing == smoothing && Arrays.equals(points, f.points);
        }
        return false;
    }

    /**
     * Same curve rules as buildPath, but appends to path from index start without clearing it; the
     * pair at start opens a new subpath with moveTo, so appended points are not joined to the
     * existing curve.
     */
    static void buildPathFrom(float[] pts, int start, Path path) {
        boolean first = true;
        for(int i = start, len = pts.length - 1; i < len; i+=2)
        {
            float x = pts[i], y = pts[i+1];
            if(x == Float.MAX_VALUE) { // separator: line to the next point, then start a new curve
                if(i + 3 < pts.length) {
                    i += 2;
                    path.lineTo(pts[i], pts[i+1]);
                }
                first = true;
                continue;
            }
            if(first) {
                first = false;
                path.moveTo(x, y);
            } else
                path.quadTo(pts[i-2], pts[i-1], (x + pts[i-2])/2, (y + pts[i-1])/2);
        }
    }

    /**
     * newPointCount counts floats. rawPath is extended in place; with smoothing, only the new
     * floats are simplified and added to drawPoints, then the whole drawPath is rebuilt. The new
     * chunk is thinned on its own, so its first point is kept even when close to the old last
     * point.
     */
    public void appendPoints(float[] newPoints, int newPointCount)
    {
        float[] newPts = new float[this.points.length + newPointCount];
        System.arraycopy(this.points, 0, newPts, 0, this.points.length);

        int off = this.points.length;
        System.arraycopy(newPoints, 0, newPts, off, newPointCount);
        this.points = newPts;
        buildPathFrom(points, off, rawPath);
        if(smoothing > 0) {
            float[] simplified = simplify(newPoints.clone(), newPointCount, smoothing);
            newPts = new float[simplified.length + this.drawPoints.length];
            System.arraycopy(this.drawPoints, 0, newPts, 0, this.drawPoints.length);
            System.arraycopy(simplified, 0, newPts, this.drawPoints.length, simplified.length);
            drawPoints = newPts;
            buildPath(drawPoints, drawPath, false);
        } else {
            // points is a new array now, so the alias must be refreshed or drawing would keep
            // using the old points.
            drawPoints = this.points;
            drawPath = rawPath;
        }
        recomputeOutline();
    }

    @Override
    protected void drawShape(Canvas canvas)
    {
        canvas.drawPath(drawPath, strokePaint);
    }

    @Override
    public void draw(Canvas canvas, boolean invertColor, boolean applyFilled, DrawCallback callback) {
        // The theme tint is tried first; applyColor then runs only when the requested inversion
        // differs from what is on the paint.
        applyThemeColor(invertColor);
        if(invertColor != tinted)
            applyColor(invertColor);
        if(filled && applyFilled)
            drawAndNotify(canvas, callback);
        else
            canvas.drawPath(drawPath, strokePaint);
    }

    @Override
    public void drawSelected(Canvas canvas, Paint selectPaint, Paint handlePaint, boolean showHandles, boolean applyFilled, DrawCallback callback) {
        // Takes the night-mode state from the global setting instead of a parameter.
        applyThemeColor(ScoreSettings.nightMode);
        if(ScoreSettings.nightMode != tinted)
            applyColor(ScoreSettings.nightMode);
        if(filled && applyFilled)
            drawAndNotify(canvas, callback);
        else
            canvas.drawPath(drawPath, strokePaint);
        // The rectangle spans bounds corners 0,1 (top-left) and 4,5 (bottom-right).
        if(showHandles && selected && !hidden)
        {
            if(!locked)
                canvas.drawRect(bounds[0], bounds[1], bounds[4], bounds[5], selectPaint);
        }

    }

    @Override
    public void moveBy(float x, float y, boolean skipShape) {
        // x and y are the new center position, so they are turned into a delta; e.g. center
        // (100,50), target (130,60) and zero touch offsets move every point by (30,10).
        x = x - center.x + touchOffsetX;
        y = y - center.y + touchOffsetY;
        int len = points.length - 1;
        for(int i = 0; i < len; i+=2)
        {
            if(points[i] != Float.MAX_VALUE) { // do not move separator markers
                points[i] += x;
                points[i + 1] += y;
            }
        }
        // When smoothing is off, drawPoints is points, so moving it again would double the offset.
        if(drawPoints != points)
        {
            for(int i = 0, len2 = drawPoints.length -1; i < len2; i+=2)
            {
                if(drawPoints[i] != Float.MAX_VALUE) { // do not move separator markers
                    drawPoints[i] += x;
                    drawPoints[i + 1] += y;
                }
            }
        }
        // The rebuilt paths come from the arrays already moved above, and rewind reuses each
        // path's storage.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // on API 16 the paths are rebuilt instead of offset
            buildPath(points, rawPath, true);
            if(drawPath != rawPath)
                buildPath(drawPoints, drawPath, true);
        } else {
            rawPath.offset(x, y);
            if (drawPath != rawPath)
                drawPath.offset(x, y);
        }
        // The center takes the same delta, so the next call's delta is measured from the new
        // position.
        center.offset(x, y);
        // Bounds are only recomputed when skipShape is true. Otherwise handles and bounds
        // keep their old position.
        if(skipShape)
            recomputeOutline();
    }

    @Override
    public boolean intersectsRect(float left, float top, float right, float bottom) {
        // Only the four outline corners are tested, so a rectangle inside the outline that covers
        // no corner does not count; handles must already be set by recomputeOutline.
        for(int i = 0, len = handles.length; i < len; i+=2) {
            if(GeometryUtils.isPointInRect(handles[i], handles[i + 1], left, top, right, bottom))
                return true;
        }
        return false;
    }

    /**
     * Freehand strokes have no handles: dragging does nothing and the handle queries report 0.
     */
    @Override
    public void dragHandle(float x, float y, int dragMode, boolean xSnapping) {

    }

    @Override
    public int getHandleAt(float x, float y) {
        return 0;
    }

    @Override
    public void setHandleSize(int handleSize) {

    }

    @Override
    public int getHandleCount() {
        return 0;
    }

    @Override
    public int getColorAt(float x, float y) {
        // The color is the same all along the stroke, so the position is ignored.
        return strokeColor;
    }

    /**
     * Rebuilds the stroke without the points inside the eraser rectangle. Returns true when
     * nothing was copied, and false otherwise. results.changed is set only when some point was
     * removed and something remains; points, both paths and the outline are then replaced. buffer
     * is used as scratch space when it holds at least 1.5 times the float count plus one, and the
     * result is copied into a new exact-size array, so buffer is not kept.
     */
    @Override
    public boolean eraseRegion(float left, float top, float right, float bottom, EraseResult results, float[] buffer) {
        // copy the points outside the eraser rectangle, inserting separators where a stroke is split
        int len = points.length - 1;
        float[] newPoints = buffer;
        if(newPoints == null)
            newPoints = new float[(int)(points.length * 1.5f) + 1];
        else if(newPoints.length < (int)(points.length * 1.5f) + 1)
            newPoints = new float[(int)(points.length * 1.5f) + 1];
        // Set once any point falls inside the rectangle; without it the stroke is left as it was.
        boolean removedPoint = false;
        boolean afterSeparator = false;
        // copiedSeparator means the previous pair was a separator that was written out.
        boolean copiedSeparator = false;
        // Set by a kept point; the next erased point then writes a separator pair and the last
        // kept point and clears it, so further erased points are just dropped.
        boolean needsBreak = false;
        // Floats copied since the last break; a separator is written out only when this is
        // nonzero, so separators with nothing kept before them are dropped.
        int keptRun = 0;
        int npt = 0;
        // Index in points of the most recent kept point, which is repeated after each inserted
        // separator.
        int lastKeptIndex = 0;
        for(int i=0; i<len; i+=2)
        {
            if(points[i] == Float.MAX_VALUE)
            {
                if(keptRun != 0) {
                    newPoints[npt++] = points[i];
                    newPoints[npt++] = points[i + 1];
                    afterSeparator = true;
                    copiedSeparator = true;
                    // continue skips the reset at the loop end, so copiedSeparator stays true for
                    // the next pair only.
                    continue;
                }
                afterSeparator = true;
            }
            else
            {
                if(GeometryUtils.isPointInRect(points[i], points[i+1], left, top, right, bottom))
                {
                    // erase this point
                    if(copiedSeparator)
                    {
                        // The point right after a copied separator is erased, so the last kept
                        // point is written after that separator instead.
                        newPoints[npt++] = points[lastKeptIndex];
                        newPoints[npt++] = points[lastKeptIndex+1];
                        lastKeptIndex = i;
                        removedPoint = true;
                        keptRun = 0;
                        needsBreak = false;
                    } else if(!needsBreak) {
                        removedPoint = true;
                    } else {
                        newPoints[npt++] = Float.MAX_VALUE;
                        newPoints[npt++] = Float.MAX_VALUE;
                        newPoints[npt++] = points[lastKeptIndex];
                        newPoints[npt++] = points[lastKeptIndex+1];
                        removedPoint = true;
                        keptRun = 0;
                        needsBreak = false;
                    }
                }
                else if(afterSeparator && keptRun == 0)
                {
                    // A kept point after a separator that was not written out is followed by a new
                    // separator pair and the last kept point.
                    newPoints[npt++] = points[i];
                    newPoints[npt++] = points[i+1];
                    newPoints[npt++] = Float.MAX_VALUE;
                    newPoints[npt++] = Float.MAX_VALUE;
                    newPoints[npt++] = points[lastKeptIndex];
                    newPoints[npt++] = points[lastKeptIndex+1];
                }
                else
                {
                    // A point right after a copied separator starts a fresh run with keptRun 0 and
                    // no pending break.
                    needsBreak = !copiedSeparator;
                    if(copiedSeparator)
                        keptRun = 0;
                    else
                        keptRun += 2;
                    newPoints[npt++] = points[i];
                    newPoints[npt++] = points[i+1];
                    lastKeptIndex = i;
                }
                afterSeparator = false;
            }
            copiedSeparator = false;
        }

        // true tells the caller the whole stroke was erased; with nothing removed, false is
        // returned and the stroke is left untouched.
        if(npt == 0)
            return true;
        else if(!removedPoint)
            return false;


        // shrink the array
        results.changed = true;
        buffer = new float[npt];
        System.arraycopy(newPoints, 0, buffer, 0, npt);
        points = buffer;
        buildPath(points, rawPath, false);
        if(smoothing > 0) {
            drawPoints = simplify(points.clone(), points.length, smoothing);
            buildPath(drawPoints, drawPath, false);
        } else {
            drawPoints = points;
            drawPath = rawPath;
        }
        recomputeOutline();

        return false;
    }

    @Override
    public void copyTo(Annotation dest) {
        // Base fields are copied for any destination, and the point and path data only when dest
        // is also a FreehandAnnotation.
        dest.id = this.id;
        dest.pageIndex = this.pageIndex;
        dest.order = this.order;
        dest.scale = this.scale;
        if(dest instanceof FreehandAnnotation)
        {
            FreehandAnnotation ff = (FreehandAnnotation)dest;
            ff.points = points == null ? null : points.clone();
            ff.rawPath.set(rawPath);
            ff.smoothing = smoothing;
            // Without smoothing, the destination's drawPoints and drawPath are pointed at its own
            // raw data, keeping the aliasing rule.
            if(ff.smoothing > 0) {
                ff.drawPoints = drawPoints.clone();
                ff.drawPath = new Path(drawPath);
            } else {
                ff.drawPoints = ff.points;
                ff.drawPath = ff.rawPath;
            }
            copyFieldsTo(ff);
        }
    }

    @Override
    public int getPoints(float[] dst) {
        // dst must hold at least points.length floats; the return value is a float count.
        System.arraycopy(points, 0, dst, 0, points.length);
        return points.length;
    }
}
