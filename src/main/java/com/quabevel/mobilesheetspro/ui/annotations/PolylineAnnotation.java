/*
 * Models an annotation made of separate straight segments, stored as a flat float array where
 * every four floats x1, y1, x2, y2 form one segment. The constructor builds a Path from those
 * segments, and each change to the points (dragging a handle, moving, erasing) rebuilds or offsets
 * that path. recomputeOutline turns each segment into a padded quad in handles and then calls
 * updateBounds for the padded box and center. containsPoint uses the box and quads, distanceTo
 * uses the segments and getHandleAt uses the vertices. Night mode and page tones recolor the
 * stroke paint through updateColorState and applyThemeColor, and the tinted flag records which
 * color the paint currently holds.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import java.util.Arrays;

public class PolylineAnnotation extends StrokedShape
{
    /**
     * Flat coordinate array; a trailing group of fewer than four floats is stored but never drawn
     * as a segment.
     */
    float[] points = null;
    Path path = null;
    /**
     * Index of the x value of the vertex chosen by getHandleAt; dragHandle writes there and at the
     * next index.
     */
    int selectedIndex = 0;

    public PolylineAnnotation(int id, int groupId, int penMode, float[] points, int numPoints, int color, int lineWidth, boolean filled, int smoothingMode, int alpha,
                         float seed, float opacity, float noise)
    {
        super(id, groupId, penMode, 1, color, lineWidth, filled, smoothingMode, alpha, seed, opacity, noise, 0);
        // Only the first numPoints floats are kept, as a separate array, so later edits do not
        // touch the caller's array.
        if(numPoints == points.length) this.points = points.clone();
        else {
            this.points = new float[numPoints];
            System.arraycopy(points, 0, this.points, 0, numPoints);
        }
        this.path = new Path();
        if (this.points.length > 1) {
            // The limit count - 3 keeps i + 3 inside the array. With 10 floats, segments start at
            // 0 and 4 and the last two floats are skipped. Each segment gets its own moveTo, so
            // segments are not joined.
            for (int i = 0, count = this.points.length; i < count - 3; i += 4) {
                this.path.moveTo(this.points[i], this.points[i + 1]);
                this.path.lineTo(this.points[i + 2], this.points[i + 3]);
            }
        }
    }

    private void updateColorState(boolean dark) {
        // Paint.setColor also replaces the paint's alpha, so the alpha is set again right after
        // it.
        int drawColor = dark ? themeColor(this.strokeColor) : this.strokeColor;
        this.strokePaint.setColor(drawColor);
        this.strokePaint.setAlpha(this.alpha);
        this.tinted = dark;
    }

    @Override
    protected void drawShape(Canvas canvas) {
        if (this.path != null) {
            canvas.drawPath(this.path, this.strokePaint);
        } else {
            canvas.drawLines(this.points, this.strokePaint);
        }
    }

    protected void applyThemeColor(boolean nightMode)
    {
        // Runs only when the page tone differs from the tone stored on the annotation, and only a
        // stroke color equal to -1 is replaced by the tone's color; other colors stay as they are.
        if(!nightMode && this.tone != ScoreSettings.pageColorTone) {
            int c = this.strokeColor;
            if(ScoreSettings.pageColorTone == 1) {
                c = -3375;
            } else if(ScoreSettings.pageColorTone == 2) {
                c = -2500135;
            } else if(ScoreSettings.pageColorTone == 3) {
                c = -2171137;
            }

            if(this.strokeColor == -1) {
                this.strokePaint.setColor(c);
                this.strokePaint.setAlpha(this.alpha);
            }
        }

    }

    @Override
    public boolean containsPoint(float x, float y)
    {
        // A cheap test against the padded box (corner 0,1 and corner 4,5) comes first; then each
        // 8-float quad in handles is tested as a polygon.
        if(GeometryUtils.isPointInRect(x, y, this.bounds[0], this.bounds[1], this.bounds[4], this.bounds[5])) {
            int numRects = this.handles.length / 8;
            if(numRects == 1) {
                return GeometryUtils.isPointInPolygon(this.handles, x, y);
            } else {
                float[] mappedRect = new float[8];

                for(int i = 0; i < numRects; ++i) {
                    System.arraycopy(this.handles, i * 8, mappedRect, 0, 8);
                    if(GeometryUtils.isPointInPolygon(mappedRect, x, y)) return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void setColor(int color)
    {
        this.strokeColor = color;
        // While tinted, a new color is passed through the theme mapping at once, so a color change
        // during night mode keeps the night look.
        if(this.tinted) {
            this.updateColorState(true);
        } else {
            this.strokePaint.setColor(this.strokeColor);
            this.strokePaint.setAlpha(this.alpha);
        }
    }

    @Override
    public int getColor()
    {
        return this.strokeColor;
    }

    @Override
    public float[] getPointArray()
    {
        // Returns the live array; changes to it move the annotation, but path, handles and bounds
        // stay as they were until rebuilt.
        return this.points;
    }

    @Override
    public int getPointCount() {
        return this.points.length;
    }

    @Override
    public void recomputeOutline()
    {
        // The margin is handleMargin plus stroke width, the same padding updateBounds uses.
        float margin = handleMargin + this.strokeWidth;
        // More than four floats means more than one segment. Each segment of 4 floats becomes an
        // 8-float quad in handles, so with 8 floats (two segments) handles has 16 and the second
        // quad starts at handles[8].
        if(this.points.length > 4) {
            if(this.handles == null || this.handles.length != this.points.length * 2) {
                this.handles = new float[this.points.length * 2];
            }

            float[] mappedSrcRect = new float[4];
            float[] mappedDstRect = new float[8];

            for(int i = 0; i + 3 < this.points.length; i += 4) {
                System.arraycopy(this.points, i, mappedSrcRect, 0, 4);
                GeometryUtils.computeExpandedBounds(mappedSrcRect, margin, mappedDstRect);
                System.arraycopy(mappedDstRect, 0, this.handles, i * 2, 8);
            }
        } else {
            // With a single segment, handles holds one padded quad around it.
            if(this.handles == null || this.handles.length != 8) {
                this.handles = new float[8];
            }

            GeometryUtils.computeExpandedBounds(this.points, margin, this.handles);
        }

        this.updateBounds();
    }

    public float[] getPoints()
    {
        return this.points;
    }

    void updateBounds() {
        if(this.bounds == null) {
            this.bounds = new float[8];
        }

        // Scans every x, y pair, including floats past the last full segment. bounds holds four
        // corners: top-left, top-right, bottom-right, bottom-left.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        int numPoints = this.points.length;

        for(int i = 0; i < numPoints - 1; i += 2) {
            if(this.points[i] < minX) {
                minX = this.points[i];
            }

            if(this.points[i] > maxX) {
                maxX = this.points[i];
            }

            if(this.points[i + 1] < minY) {
                minY = this.points[i + 1];
            }

            if(this.points[i + 1] > maxY) {
                maxY = this.points[i + 1];
            }
        }

        float margin = handleMargin + this.strokeWidth;
        this.bounds[0] = minX - margin;
        this.bounds[1] = minY - margin;
        this.bounds[2] = maxX + margin;
        this.bounds[3] = minY - margin;
        this.bounds[4] = maxX + margin;
        this.bounds[5] = maxY + margin;
        this.bounds[6] = minX - margin;
        this.bounds[7] = maxY + margin;
        // The center is the middle of the padded box, which moveBy uses as its reference point.
        this.center.x = (this.bounds[0] + this.bounds[2]) / 2.0F;
        this.center.y = (this.bounds[1] + this.bounds[5]) / 2.0F;
    }

    @Override
    public Annotation clone() {
        PolylineAnnotation b = new PolylineAnnotation(this.id, this.pageIndex, this.order, this.points, this.points.length, this.strokeColor, this.strokeWidth, this.filled, this.capStyle, this.alpha, this.scale, this.scaleX, this.scaleY);
        b.selected = false;
        // The copy starts unselected but reuses the outline, bounds and center, so it needs no
        // recomputeOutline before hit tests.
        b.handles = this.handles == null?null:this.handles.clone();
        b.bounds = this.bounds != null?this.bounds.clone():null;
        b.center = new PointF(this.center.x, this.center.y);
        return b;
    }

    @Override
    public int getSelectionMode()
    {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, boolean nightMode, boolean allAnnotations, DrawCallback callback) {
        // The theme check runs before the tint sync, so a tone change and a night-mode switch are
        // both picked up in the same draw.
        this.applyThemeColor(nightMode);
        if(this.tinted != nightMode) {
            this.updateColorState(nightMode);
        }

        if(this.path != null) {
            // Filled polylines are drawn through drawAndNotify only when all annotations are being
            // drawn; otherwise the stroke path is drawn.
            if(this.filled && allAnnotations) {
                this.drawAndNotify(canvas, callback);
            } else {
                canvas.drawPath(this.path, this.strokePaint);
            }
        } else if(this.filled && allAnnotations) {
            this.drawAndNotify(canvas, callback);
        } else {
            canvas.drawLines(this.points, this.strokePaint);
        }

    }

    @Override
    public float distanceTo(float x, float y)
    {
        int size = this.points.length;
        float mindist = Float.MAX_VALUE;

        // Smallest distance from the point to any full segment; with no full segment the result
        // stays Float.MAX_VALUE.
        for(int i = 0; i < size - 3; i += 4) {
            float dist = GeometryUtils.segmentDistance(this.points[i], this.points[i + 1], this.points[i + 2], this.points[i + 3], x, y, true);
            if(dist < mindist) mindist = dist;
        }

        return mindist;
    }

    @Override
    public int getHandleAt(float x, float y)
    {
        float TOLERANCE = this.getHitTolerance();
        int size = this.points.length;

        // The first vertex inside a square of the hit tolerance on both axes wins, and 1 is
        // returned, the mode that dragHandle acts on.
        for(int i = 0; i < size - 1; i += 2) {
            if(Math.abs(this.points[i] - x) < TOLERANCE && Math.abs(this.points[i + 1] - y) < TOLERANCE) {
                this.selectedIndex = i;
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void setAlpha(int alpha)
    {
        this.alpha = alpha;
        // Only the paint alpha changes; the stored stroke color keeps its own alpha.
        this.strokePaint.setAlpha(this.alpha);
    }

    @Override
    public boolean isSameAs(Annotation a) {
        return super.isSameAs(a) && Arrays.equals(this.points, ((PolylineAnnotation)a).points);
    }

    @Override
    public void setZOrder(int z) {
    }

    @Override
    public void drawSelected(Canvas canvas, Paint outline, Paint handle, boolean drawSelection, boolean force, DrawCallback callback)
    {
        this.applyThemeColor(ScoreSettings.nightMode);
        if(ScoreSettings.nightMode != this.tinted) {
            this.updateColorState(ScoreSettings.nightMode);
        }

        if(this.path != null) {
            if(this.filled && force) {
                this.drawAndNotify(canvas, callback);
            } else {
                canvas.drawPath(this.path, this.strokePaint);
            }
        } else if(this.filled && force) {
            this.drawAndNotify(canvas, callback);
        } else {
            canvas.drawLines(this.points, this.strokePaint);
        }

        if(drawSelection && this.selected && !this.locked && !this.hidden) {
            canvas.drawLines(this.points, outline);
            int size = this.points.length;

            for(int i = 0; i < size - 1; i += 2) {
                canvas.drawCircle(this.points[i], this.points[i + 1], this.handleRadius, handle);
            }
        }

    }

    @Override
    public void dragHandle(float x, float y, int mode, boolean saveChanges)
    {
        if(mode == 1) {
            // Moves one vertex, then rebuilds the whole path from the segments. Outline and bounds
            // are refreshed only when saveChanges is true, so during a drag hit tests use the old
            // outline.
            this.points[this.selectedIndex] = x;
            this.points[this.selectedIndex + 1] = y;
            if(this.path != null) {
                this.path.rewind();

                for(int i = 0, count = this.points.length; i < count - 3; i += 4) {
                    this.path.moveTo(this.points[i], this.points[i + 1]);
                    this.path.lineTo(this.points[i + 2], this.points[i + 3]);
                }
            }

            if(saveChanges) {
                this.recomputeOutline();
            }
        }

    }

    @Override
    public void moveBy(float x, float y, boolean resetMovement)
    {
        // The anchor offset keeps the grab point fixed under the finger. The new center ends at (x
        // + touchOffsetX, y + touchOffsetY).
        float dx = x - this.center.x + touchOffsetX;
        float dy = y - this.center.y + touchOffsetY;

        // Every vertex, the path and the center shift by the same dx, dy, so they stay in step.
        int size = this.points.length;
        for(int i = 0; i < size - 1; i += 2) {
            this.points[i] += dx;
            this.points[i + 1] += dy;
        }

        if(this.path != null) {
            if(Build.VERSION.SDK_INT == 16) {
                // API 16 rebuilds the path instead of offsetting it
                if (this.points.length > 1) {
                    this.path.rewind();
                    for (int i = 0; i < size - 3; i += 4) {
                        this.path.moveTo(this.points[i], this.points[i + 1]);
                        this.path.lineTo(this.points[i + 2], this.points[i + 3]);
                    }
                }
            } else {
                this.path.offset(dx, dy);
            }
        }

        this.center.offset(dx, dy);
        // Without resetMovement, handles and bounds keep their old place, and containsPoint tests
        // against them until a later recompute.
        if(resetMovement) {
            this.recomputeOutline();
        }
    }

    @Override
    public boolean intersectsLine(float x, float y, float x2, float y2)
    {
        int size = this.points.length;

        // True at the first vertex that isPointInRect places inside the rectangle given by the two
        // corners; segments are not tested.
        for(int i = 0; i < size - 1; i += 2) {
            if(GeometryUtils.isPointInRect(this.points[i], this.points[i + 1], x, y, x2, y2)) return true;
        }

        return false;
    }

    @Override
    public boolean eraseRegion(float x1, float y1, float x2, float y2, EraseResult out, float[] scratch)
    {
        // The scratch buffer is sized to twice the point count; a null or shorter buffer is
        // replaced by a new one owned by this call.
        if(scratch == null) {
            scratch = new float[this.points.length * 2];
        } else if(scratch.length < this.points.length * 2) {
            scratch = new float[this.points.length * 2];
        }

        int clipCount = GeometryUtils.clipPolyline(this.points, x1, y1, x2, y2, scratch);
        // Returning true leaves points, path and out unchanged.
        if(clipCount <= 3) {
            // Fewer than two points remain
            return true;
        } else if(clipCount == this.points.length) {
            // If clipping gave back the same floats in the same order, nothing was erased, so
            // false is returned without setting out.changed.
            boolean same = true;
            for(int i = 0; i < clipCount; ++i) {
                if(this.points[i] != scratch[i]) {
                    same = false;
                    break;
                }
            }

            if(same) {
                return false;
            }
        }

        // The old array is reused when the length did not change; otherwise a new one of clipCount
        // floats is made.
        float[] newPoints = this.points;
        if(clipCount != this.points.length) {
            newPoints = new float[clipCount];
        }
        System.arraycopy(scratch, 0, newPoints, 0, clipCount);
        out.changed = true;

        this.points = newPoints;
        if(this.path != null) {
            // The path is rebuilt from the clipped segments and the outline recomputed, so drawing
            // and hit tests match the shorter line.
            this.path.reset();
            for (int i = 0, count = this.points.length; i < count - 3; i += 4) {
                this.path.moveTo(this.points[i], this.points[i + 1]);
                this.path.lineTo(this.points[i + 2], this.points[i + 3]);
            }

        }

        this.recomputeOutline();

        return false;
    }

    @Override
    public void copyTo(Annotation annot)
    {
        // Shared fields are copied for any annotation type; path and points are copied only when
        // the target is a PolylineAnnotation, each into a new object.
        annot.id = this.id;
        annot.pageIndex = this.pageIndex;
        annot.order = this.order;
        annot.scale = this.scale;
        if(annot instanceof PolylineAnnotation) {
            PolylineAnnotation poly = (PolylineAnnotation)annot;
            poly.path = new Path();
            poly.path.set(this.path);
            poly.points = this.points == null?null:this.points.clone();
            this.copyFieldsTo(poly);
        }

    }

    @Override
    public int getPoints(float[] output)
    {
        // output must hold at least points.length floats; the count copied is returned.
        System.arraycopy(this.points, 0, output, 0, this.points.length);
        return this.points.length;
    }

    @Override
    public int getColorAt(float x, float y)
    {
        return this.strokeColor;
    }
}
