/*
 * An annotation drawn as a circle (a center plus a radius) or as an axis-aligned oval inside a
 * RectF bounds once rectMode is on. rectMode is switched on by the constructor when the two points
 * differ in y, by dragging an edge handle, or by a partial erase. recomputeOutline turns the
 * geometry into four corner points in handles, and StrokedShape.computeHandles builds the
 * selection frame from them. containsPoint, hitHandle and drawSelected read those arrays, so
 * recomputeOutline must run after the geometry changes. Unfilled shapes paint their interior with
 * a separate fillPaint; both paints are recolored when night mode or the page tone changes.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class OvalShape extends StrokedShape {

    /**
     * Measured along x from the center. It is not used for drawing while rectMode is on, but
     * isSameAs still compares it.
     */
    float radius = 0;
    int fillColor = Color.TRANSPARENT;
    /**
     * Created only for unfilled shapes, by initFillPaint. The draw paths reach it only under
     * !filled, which guarantees it exists; other uses check for null.
     */
    Paint fillPaint = null;
    boolean rectMode = false;
    /**
     * Null until rectMode is switched on.
     */
    RectF bounds = null;

    /**
     * pts holds {x0, y0, x1, y1}. Example {100, 50, 130, 50}: equal y values give a circle at
     * (100, 50) with radius 30. With {100, 50, 130, 90} it becomes an oval with bounds (100, 50,
     * 130, 90); center stays at (100, 50) until recomputeOutline moves it to the middle of the
     * bounds.
     */
    public OvalShape(int id, int page, int order, float[] pts, int strokeColor, int fillColor, int strokeWidth, boolean filled, int cap, int alpha, float scale, float handleRadius, float hitTolerance) {
        super(id, page, order, 1, strokeColor, strokeWidth, filled, cap, alpha, scale, handleRadius, hitTolerance, 2);
        this.center = new PointF(pts[0], pts[1]);
        radius = pts[2] - pts[0];
        if(pts[3] - pts[1] != 0) {
            rectMode = true;
            bounds = new RectF(pts[0], pts[1], pts[2], pts[3]);
        }
        this.fillColor = fillColor;
        initFillPaint();
    }

    @Override
    public void recomputeOutline() {
        if (handles == null) {
            handles = new float[2 * 4];    // 4 pairs of coordinates: left top, right top, right bottom, left bottom
        }

        // Pushes the handle box outward by the handle margin plus half the stroke, so the frame
        // clears the drawn line. Example: a circle at (100, 100) with radius 20, handleMargin 5
        // and strokeWidth 4 gives margin 7, LT (73, 73) and RB (127, 127).
        float margin = handleMargin + strokeWidth / 2f;
        if(rectMode) {
            handles[0] = bounds.left - margin;      // LT
            handles[1] = bounds.top - margin;
            handles[2] = bounds.right + margin;     // RT
            handles[3] = handles[1];
            handles[4] = handles[2];                // RB
            handles[5] = bounds.bottom + margin;
            handles[6] = handles[0];
            handles[7] = handles[5];
        } else {
            handles[0] = center.x - radius - margin;      // LT
            handles[1] = center.y - radius - margin;
            handles[2] = center.x + radius + margin;     // RT
            handles[3] = handles[1];
            handles[4] = handles[2];                // RB
            handles[5] = center.y + radius + margin;
            handles[6] = handles[0];
            handles[7] = handles[5];
        }

        // The center must be updated before updateHandles, because computeHandles places the
        // mid-edge gaps at center.
        if(rectMode) {
            center.x = bounds.left + bounds.width() / 2f;
            center.y = bounds.top + bounds.height() / 2f;
        }
        updateHandles();
    }

    /**
     * setColor replaces the paint's alpha, so alpha is applied again after it. Recording tinted
     * lets draw call this only when the night-mode state actually flips.
     */
    private void updateColors(boolean nightMode) {
        int strokeColorTemp = strokeColor;
        int fillColorTemp = fillColor;

        if(nightMode) {
            strokeColorTemp = themeColor(strokeColor);
            fillColorTemp = themeColor(fillColor);
        }

        strokePaint.setColor(strokeColorTemp);
        strokePaint.setAlpha(alpha);
        if(fillPaint != null) {
            fillPaint.setColor(fillColorTemp);
            fillPaint.setAlpha(alpha);
        }

        tinted = nightMode;
    }

    /**
     * The bounds become the circle's bounding square, so the shape looks the same. Example: center
     * (100, 100) with radius 20 gives (80, 80, 120, 120).
     */
    void convertToRect() {
        rectMode = true;
        bounds = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
    }


    @Override
    public Annotation clone() {
        // Rebuilds the point array in the layout the constructor reads. A circle's two points
        // share a y value, so the copy stays in circle mode.
        float[] globalPts;
        if(rectMode) {
            globalPts = new float[]{ bounds.left, bounds.top, bounds.right, bounds.bottom };
        } else {
            globalPts = new float[] { center.x, center.y, center.x + radius, center.y };
        }
        OvalShape clone = new OvalShape(id, pageIndex, order, globalPts, strokeColor, fillColor, strokeWidth, filled, capStyle, alpha, scale, scaleX, scaleY);
        clone.selected = false;
        // Handle arrays are copied so the clone can be hit-tested and drawn selected without
        // running recomputeOutline.
        clone.handles = handles == null ? null : handles.clone();
        clone.strokeHandles = strokeHandles != null ? strokeHandles.clone() : null;
        return clone;
    }


    @Override
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        if(fillPaint != null) {
            // When tinted, the color goes through updateColors so the night-mode variant is used.
            // For filled shapes fillPaint is null, so only the stored value changes.
            if(tinted) {
                updateColors(true);
            } else {
                fillPaint.setColor(fillColor);
                fillPaint.setAlpha(alpha);
            }
        }
    }

    @Override
    public void draw(Canvas c, boolean nightMode, boolean force, DrawCallback callback) {

        // The page-tone adjustment runs first, then the night-mode recoloring; the interior fill
        // is drawn before the outline so the outline sits on top.
        applyStyleColor(nightMode);

        if(nightMode != tinted)
            updateColors(nightMode);

        if(!filled && fillColor != Color.TRANSPARENT) {
            if(rectMode)
                c.drawOval(bounds, fillPaint);
            else
                c.drawCircle(center.x, center.y, radius, fillPaint);
        }

        // A filled, partly transparent shape goes through drawAndNotify when forced. That path
        // draws the same oval and also marks the callback.
        if(filled && alpha != 255 && force) {
            drawAndNotify(c, callback);
        } else {
            if(rectMode)
                c.drawOval(bounds, strokePaint);
            else
                c.drawCircle(center.x, center.y, radius, strokePaint);
        }
    }

    @Override
    public void drawSelected(Canvas c, Paint linePaint, Paint dotPaint, boolean showHandles, boolean forceAlpha, DrawCallback callback) {
        // Reads night mode from ScoreSettings because this method has no nightMode parameter.
        applyStyleColor(ScoreSettings.nightMode);

        boolean nightMode = ScoreSettings.nightMode;
        if(nightMode != tinted)
            updateColors(nightMode);

        if(!filled && fillColor != Color.TRANSPARENT) {
            if(rectMode)
                c.drawOval(bounds, fillPaint);
            else
                c.drawCircle(center.x, center.y, radius, fillPaint);
        }

        if(filled && alpha != 255 && forceAlpha) {
            drawAndNotify(c, callback);
        } else {
            if(rectMode)
                c.drawOval(bounds, strokePaint);
            else
                c.drawCircle(center.x, center.y, radius, strokePaint);
        }

        // Handles appear only for a selected shape that is neither locked nor hidden.
        if(showHandles && selected && !locked && !hidden) {
            drawHandles(c, this, linePaint, dotPaint, true);
        }
    }


    @Override
    public boolean containsPoint(float x, float y) {
        // Tests the handle box from the LT corner to the RB corner, including the margin. A point
        // in a corner of the box but outside the oval still counts. Needs handles to have been
        // computed.
        return GeometryUtils.isPointInRect(x, y, handles[0], handles[1], handles[4], handles[5]);
    }



    @Override
    public float distanceTo(float x, float y) {
        // Straight-line distance from the center. Example: (103, 104) is 5 away from (100, 100).
        float dx = center.x - x;
        float dy = center.y - y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public int getHandleAt(float x, float y) {
        return hitHandle(this, x, y, center, true);
    }

    @Override
    public boolean intersectsRect(float rectLeft, float rectTop, float rectRight, float rectBottom) {
        // Only the center has to lie inside the selection rectangle.
        return GeometryUtils.isPointInRect(center.x, center.y, rectLeft, rectTop, rectRight, rectBottom);
    }

    /**
     * Returns true only when the eraser strictly covers the whole shape on both axes, meaning the
     * shape is removed. If the eraser spans the full width or height and cuts across one edge, the
     * shape is cropped to the part left over, switched to rectMode and reported through
     * hold.changed. Example: bounds (0, 0, 100, 100) erased by (-10, 60, 110, 200) becomes (0, 0,
     * 100, 60) with center.y 30. An eraser strip lying strictly inside keeps only the top or left
     * part.
     */
    @Override
    public boolean eraseRegion(float left, float top, float right, float bottom, EraseResult hold, float[] scratch) {
        RectF r;
        if(rectMode) {
            r = bounds;
        } else {
            r = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        }

        if(left < r.left && right > r.right) {
            if(top < r.top && bottom > r.bottom) {
                return true;
            } else if((top > r.top && top < r.bottom) || (bottom > r.top && bottom < r.bottom)) {
                rectMode = true;
                float newTop, newBottom;
                if(top > r.top) {
                    newTop = r.top;
                    newBottom = top;
                } else {
                    newTop = bottom;
                    newBottom = r.bottom;
                }
                center.y = (newTop + newBottom) / 2;
                bounds = new RectF(r.left, newTop, r.right, newBottom);
                recomputeOutline();
                hold.changed = true;
            }
        } else if(top < r.top && bottom > r.bottom) {
            if((left > r.left && left < r.right) || (right > r.left && right < r.right)) {
                rectMode = true;
                float newLeft, newRight;
                if(left > r.left) {
                    newLeft = r.left;
                    newRight = left;
                } else {
                    newLeft = right;
                    newRight = r.right;
                }
                center.x = (newLeft + newRight) / 2;
                bounds = new RectF(newLeft, r.top, newRight, r.bottom);
                recomputeOutline();
                hold.changed = true;
            }
        }
        return false;
    }

    @Override
    public int getPoints(float[] pts) {
        if(rectMode) {
            pts[0] = bounds.left;
            pts[1] = bounds.top;
            pts[2] = bounds.right;
            pts[3] = bounds.bottom;
        } else {
            pts[0] = center.x;
            pts[1] = center.y;
            pts[2] = center.x + radius;
            pts[3] = center.y;
        }
        return 4;
    }

    @Override
    public int getColorAt(float x, float y) {
        // The outline is hit within half the stroke width plus the handle margin. In rectMode each
        // edge test compares a single coordinate, so x near bounds.left matches at any y. In
        // circle mode, radius 20 with margin 7 returns the stroke color for distances between 13
        // and 27, exclusive.
        float pointMargin = strokeWidth / 2f + handleMargin;
        if(rectMode) {
            if(Math.abs(x - bounds.left) < pointMargin || Math.abs(y - bounds.top) < pointMargin || Math.abs(x - bounds.right) < pointMargin || Math.abs(y - bounds.bottom) < pointMargin) {
                return strokeColor;
            } else {
                return fillColor;
            }
        } else {
            float dist = distanceTo(x, y);
            if(Math.abs(dist - radius) < pointMargin)
                return strokeColor;
            else
                return fillColor;
        }
    }

    @Override
    public void dragHandle(float x, float y, int index, boolean ended) {
        // Offsets are measured from the current center plus the touch offset. Indices follow
        // hitHandle: 2 LT, 3 top, 4 RT, 5 right, 6 RB, 7 bottom, 8 LB, 9 left. Any other index
        // does nothing.
        float dx = x - center.x + touchOffsetX;
        float dy = y - center.y + touchOffsetY;

        // Left top
        if(index == 2) {
            if(rectMode) {
                bounds.left += dx;
                bounds.top += dy;
            } else {
                // In circle mode every corner handle adds dx to the radius, so the shape stays a
                // circle; only the edge handles switch it to rectMode.
                radius += dx;
            }
        }
        // Top
        else if(index == 3) {
            if(!rectMode)
                convertToRect();
            bounds.top += dy;
        }
        // Right top
        else if(index == 4) {
            if(rectMode) {
                bounds.right += dx;
                bounds.top += dy;
            } else {
                radius += dx;
            }
        }
        // Right
        else if(index == 5) {
            if(!rectMode)
                convertToRect();
            bounds.right += dx;
        }
        // Right bottom
        else if(index == 6) {
            if(rectMode) {
                bounds.right += dx;
                bounds.bottom += dy;
            } else {
                radius += dx;
            }
        }
        // Bottom
        else if(index == 7) {
            if(!rectMode)
                convertToRect();
            bounds.bottom += dy;
        }
        // Left bottom
        else if(index == 8) {
            if(rectMode) {
                bounds.left += dx;
                bounds.bottom += dy;
            } else {
                radius += dx;
            }
        }
        // Left
        else if(index == 9)  {
            if(!rectMode)
                convertToRect();
            bounds.left += dx;
        } else {
            return;
        }

        // At the end of a drag, normalizeRect reorders edges that were dragged past their
        // opposite, and the handles are rebuilt. During the drag only the center follows the
        // bounds.
        if(ended) {
            if(rectMode) {
                StrokedShape.normalizeRect(bounds);
            }
            recomputeOutline();
        } else {
            if(rectMode) {
                center.x = bounds.left + bounds.width() / 2f;
                center.y = bounds.top + bounds.height() / 2f;
            }
            setPosition(x, y);
        }
    }

    @Override
    public void moveBy(float newCenterX, float newCenterY, boolean ended) {
        float dx = newCenterX - center.x + touchOffsetX;
        float dy = newCenterY - center.y + touchOffsetY;
        // Bounds and center move together. Handle arrays are rebuilt only when ended is true, so
        // until then they stay at the old position.
        if(rectMode)
            bounds.offset(dx, dy);
        center.offset(dx, dy);
        if(ended)
            recomputeOutline();
    }

    @Override
    public int getHandleCount() {
        return 4;
    }

    @Override
    public void setAlpha(int a) {
        this.alpha = a;
        // Changes only the alpha, leaving both paints' colors as they are.
        strokePaint.setAlpha(a);
        if(fillPaint != null) {
            fillPaint.setAlpha(a);
        }
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;

        if(tinted)
            updateColors(true);
        else {
            strokePaint.setColor(this.strokeColor);
            strokePaint.setAlpha(alpha);
        }
    }

    @Override
    public int getStrokeColor() {
        return strokeColor;
    }

    protected void applyStyleColor(boolean on) {
        if(!on) {
            // Applies only in day mode, and only when the page tone differs from the recorded
            // tone. White strokes and fills are repainted in the fixed color for tones 1 to 3; any
            // other tone keeps white. Other colors are left unchanged.
            if(this.tone != ScoreSettings.pageColorTone) {
                int color = Color.WHITE;
                if (ScoreSettings.pageColorTone == 1)
                    color = 0xFFFFF2D1;
                else if (ScoreSettings.pageColorTone == 2)
                    color = 0xFFD9D9D9;
                else if (ScoreSettings.pageColorTone == 3)
                    color = 0xFFDEDEFF;
                if (strokeColor == Color.WHITE) {
                    strokePaint.setColor(color);
                    strokePaint.setAlpha(alpha);
                }
                if (fillPaint != null && fillColor == Color.WHITE) {
                    fillPaint.setColor(color);
                    fillPaint.setAlpha(alpha);
                }
            }
        }
    }

    @Override
    public boolean isSameAs(Annotation a) {
        if(super.isSameAs(a)) {
            OvalShape p = (OvalShape)a;

            // rectMode is compared first, so bounds.equals runs only when both shapes have bounds.
            if(this.rectMode != p.rectMode)
                return false;
            if(rectMode && !bounds.equals(p.bounds))
                return false;
            return center.equals(a.center) && Float.compare(radius, p.radius) == 0 && fillColor == p.fillColor;
        }
        return false;
    }

    private void initFillPaint() {
        // Filled shapes paint their interior with strokePaint in fill style, so only unfilled
        // shapes need a second paint.
        if(!filled) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(strokeWidth);

            // Fill color
            fillPaint.setColor(fillColor);
            fillPaint.setAlpha(alpha);
        }
    }

    /**
     * Called by drawAndNotify; it draws the same oval as draw's direct path.
     */
    @Override
    protected void drawShape(Canvas canvas) {
        if(rectMode)
            canvas.drawOval(bounds, strokePaint);
        else
            canvas.drawCircle(center.x, center.y, radius, strokePaint);
    }

    private void updateHandles() {
        // Passes true, so the frame gets gaps and dots at the top and bottom midpoints as well.
        StrokedShape.computeHandles(this, center, true);
    }

    @Override
    public void copyTo(Annotation a) {
        // The base identity fields are always copied. The oval fields are copied only into another
        // OvalShape, with bounds and fillPaint duplicated so later edits to the target leave this
        // shape alone. Handle arrays are not copied.
        a.id = this.id;
        a.pageIndex = this.pageIndex;
        a.order = this.order;
        a.scale = this.scale;

        if(a instanceof OvalShape) {
            OvalShape o = (OvalShape)a;
            o.radius = this.radius;
            o.rectMode = this.rectMode;
            o.bounds = this.bounds == null ? null : new RectF(this.bounds);
            o.fillColor = this.fillColor;
            o.fillPaint = this.fillPaint == null ? null : new Paint(this.fillPaint);
            this.copyFieldsTo(o);
        }

    }

    /**
     * Returns the live PointF; changing it moves the shape without rebuilding its handles.
     */
    public PointF getCenter() {
        return center;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isRect() {
        return rectMode;
    }
}
