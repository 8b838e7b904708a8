/*
 * Base for shape annotations drawn with one stroke paint. When filled, the constructor passes type
 * 2 to Annotation, and the paint uses fill style unless kind is 0; otherwise it is an anti-aliased
 * stroke. Static helpers build and hit-test the selection frame subclasses share. computeHandles
 * turns the four corner points in handles into the segment points of strokeHandles, drawHandles
 * draws them with dots, and hitHandle maps a touch to the indices the subclasses' dragHandle uses.
 * Cap style 0 to 3 picks butt, round, square or dashed; dash lengths follow the stroke width, so
 * width changes reapply the dash.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public abstract class StrokedShape extends Annotation {

    Paint strokePaint;
    int strokeColor = Color.BLACK;
    int strokeWidth = 0;
    boolean filled = false;
    /**
     * 0 butt, 1 round, 2 square, 3 dashed, as set by applyCapStyle.
     */
    int capStyle = 1;

    public int getKind() {
        return 0;
    }

    boolean enabled = true;
    
    public StrokedShape(int id, int page, int order, int type, int strokeColor, int strokeWidth, boolean filled, int cap, int alpha, float scale, float handleRadius, float hitTolerance, int dataKind)
    {
        super(id, page, order, filled ? 2 : type, alpha, scale, handleRadius, hitTolerance);

        this.capStyle = cap;
        this.filled = filled;
        this.strokeColor = strokeColor;
        // kind must be set before the paint style is chosen, because that test reads it.
        this.kind = dataKind;

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAlpha(alpha);
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
        if(filled && kind != 0) {
            strokePaint.setStyle(Paint.Style.FILL);
        } else {
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        // Runs after the width is set, because the dashed style sizes its dashes from the paint's
        // width.
        setCapStyle(capStyle);
    }

    /**
     * Needs handles already filled with the corners LT (0, 1), RT (2, 3), RB (4, 5), LB (6, 7). It
     * pulls them back in by the handle margin plus half the stroke width. It then writes 16
     * points, read in pairs by Canvas.drawLines as 8 segments, leaving gaps of dotDelta at the
     * corners and at the edge midpoints for the dots. Example: l=10, r=110, t=20, b=70, center
     * (60, 45), dotDelta 4 gives top pieces 14 to 56 and 64 to 106, and right pieces 24 to 41 and
     * 49 to 66.
     */
    static void computeHandles(Annotation a, PointF center, boolean circlyHandles) {
        if (a.strokeHandles == null) {
            a.strokeHandles = new float[4 * 8];    // 16 pairs of coordinates forming the handle line segments
        }
        float half = a.getStrokeWidth() / 2f;

        float margin = a.getHandleMargin() + half;  // space from the handles to the border, plus half the stroke width
        float l = a.handles[0] + margin,
              r = a.handles[2] - margin,
              t = a.handles[1] + margin,
              b = a.handles[5] - margin;

        float dotDelta = a.getHandleRadius();

        // Line is laid out clockwise, starting from left top
        a.strokeHandles[0] = l + dotDelta;
        a.strokeHandles[1] = t;

        if(circlyHandles) {
            a.strokeHandles[2] = center.x - dotDelta;
            a.strokeHandles[3] = t;
            a.strokeHandles[4] = center.x + dotDelta;
            a.strokeHandles[5] = t;
        } else {
            // Dots in the middle only
            a.strokeHandles[2] = a.strokeHandles[4] = center.x;
            a.strokeHandles[3] = a.strokeHandles[5] = t;
        }

        a.strokeHandles[6] = r - dotDelta;
        a.strokeHandles[7] = t;

        a.strokeHandles[8] = r;
        a.strokeHandles[9] = t + dotDelta;

        a.strokeHandles[10] = r;
        a.strokeHandles[11] = center.y - dotDelta;
        a.strokeHandles[12] = r;
        a.strokeHandles[13] = center.y + dotDelta;

        a.strokeHandles[14] = r;
        a.strokeHandles[15] = b - dotDelta;
        a.strokeHandles[16] = a.strokeHandles[6];
        a.strokeHandles[17] = b;

        a.strokeHandles[18] = a.strokeHandles[4];
        a.strokeHandles[19] = b;
        a.strokeHandles[20] = a.strokeHandles[2];
        a.strokeHandles[21] = b;
        a.strokeHandles[22] = a.strokeHandles[0];
        a.strokeHandles[23] = b;

        a.strokeHandles[24] = l;
        a.strokeHandles[25] = a.strokeHandles[15];
        a.strokeHandles[26] = l;
        a.strokeHandles[27] = a.strokeHandles[13];
        a.strokeHandles[28] = l;
        a.strokeHandles[29] = a.strokeHandles[11];
        a.strokeHandles[30] = l;
        a.strokeHandles[31] = a.strokeHandles[9];
    }


    @Override
    public boolean isSameAs(Annotation a) {
        if(super.isSameAs(a)) {
            StrokedShape p = (StrokedShape)a;

            return strokeColor == p.strokeColor && strokeWidth == p.strokeWidth && filled == p.filled && capStyle == p.capStyle;
        }
        return false;
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        // Width is fixed for filled shapes, except for kinds 3 and 0
        if(filled && kind != 3 && kind != 0)
            return;

        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(this.strokeWidth);

        // The dash lengths are derived from the width, so the effect is rebuilt whenever the width
        // changes.
        if(capStyle == 3) {
            applyDashEffect(strokePaint);
        }
    }

    @Override
    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public int getColor() {
        return strokeColor;
    }

    public int getCapStyle() {
        return capStyle;
    }

    public void setCapStyle(int s) {
        this.capStyle = s;
        applyCapStyle(s, strokePaint);
    }

    /**
     * A touch within tolerance of the annotation's own center returns 0. Each edge window is
     * one-sided: the left column accepts x up to tolerance before strokeHandles[0], and the right
     * column x up to tolerance beyond r. Once a column matches, the later branches are skipped, so
     * a miss inside it also returns 0. Example: tolerance 10 with strokeHandles[0]=14 and top 20:
     * touch (8, 15) gives 6 and 5, so it returns 2.
     */
    static int hitHandle(Annotation a, float x, float y, PointF center, boolean symmetric) {
        float tolerance = a.getHitTolerance();

        // 0 serves for both the center and a miss; dragHandle ignores 0.
        if (Math.abs(x - a.center.x) <= tolerance && Math.abs(y - a.center.y) <= tolerance) {
            return 0;
        }

        if (a.strokeHandles[0] - x < tolerance &&
                a.strokeHandles[0] - x >= 0) {
            if(a.strokeHandles[1] - y < tolerance &&
                    a.strokeHandles[1] - y >= 0)
                return 2;   // left top
            else if(Math.abs(center.y - y) < tolerance)
                return 9;   // left
            else if(y - a.strokeHandles[23] < tolerance &&
                    y - a.strokeHandles[23] >= 0)
                return 8;   // left bottom
        } else if(symmetric && Math.abs(center.x - x) < tolerance) {
            // Top
            if(a.strokeHandles[1] - y < tolerance &&
                    a.strokeHandles[1] - y >= 0) {
                return 3;
            }
            // Bottom
            else if(Math.abs(center.x - x) < tolerance) {
                if(y - a.strokeHandles[19] < tolerance &&
                        y - a.strokeHandles[19] >= 0)
                    return 7;
            }
        } else if(x - a.strokeHandles[8] < tolerance &&
                x - a.strokeHandles[8] >= 0) {
            // Right top
            if(a.strokeHandles[7] - y < tolerance &&
                    a.strokeHandles[7] - y >= 0)
                return 4;
                // Right
            else if(Math.abs(center.y - y) < tolerance)
                return 5;
                // Right bottom
            else if(y - a.strokeHandles[17] < tolerance &&
                    y - a.strokeHandles[17] >= 0)
                return 6;
        }
        return 0;
    }

    public static void drawHandles(Canvas canvas, Annotation a, Paint handlesPaint, Paint dotsPaint, boolean circlyHandles) {
        float dotDelta = a.getHandleRadius();

        canvas.drawLines(a.strokeHandles, handlesPaint);

        // xShifterL recovers center.x from the top gap point when circlyHandles is true; xShifterR
        // recovers center.y from the right-side gap point.
        float xShifterL = a.strokeHandles[2] + dotDelta;
        float xShifterR = a.strokeHandles[11] + dotDelta;

        // strokeHandles[30] is the left edge, [8] the right edge, [1] the top and [17] the bottom,
        // so these calls place dots at the corners and at the mid-edges.
        canvas.drawCircle(a.strokeHandles[30], a.strokeHandles[1], dotDelta, dotsPaint);
        if(circlyHandles)
            canvas.drawCircle(xShifterL, a.strokeHandles[1], dotDelta, dotsPaint);
        canvas.drawCircle(a.strokeHandles[8], a.strokeHandles[1], dotDelta, dotsPaint);

        canvas.drawCircle(a.strokeHandles[8], xShifterR, dotDelta, dotsPaint);

        canvas.drawCircle(a.strokeHandles[8], a.strokeHandles[17], dotDelta, dotsPaint);
        if(circlyHandles)
            canvas.drawCircle(xShifterL, a.strokeHandles[17], dotDelta, dotsPaint);
        canvas.drawCircle(a.strokeHandles[30], a.strokeHandles[17], dotDelta, dotsPaint);

        canvas.drawCircle(a.strokeHandles[30], xShifterR, dotDelta, dotsPaint);
    }

    /**
     * The callback is marked only if drawShape returned normally. Any exception from either call
     * is swallowed, so the caller's drawing continues.
     */
    protected void drawAndNotify(Canvas canvas, DrawCallback callback) {
        try {
            drawShape(canvas);
            callback.markContainsDrawing();
        } catch(Exception e) {
            // drawing errors are ignored
        }
    }

    protected abstract void drawShape(Canvas canvas);

    /**
     * A value outside 0 to 3 leaves the paint unchanged.
     */
    public static void applyCapStyle(int s, Paint p) {
        if(s == 0) {
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setPathEffect(null);
        }
        else if(s == 2) {
            p.setStrokeCap(Paint.Cap.SQUARE);
            p.setPathEffect(null);
        }
        else if (s == 1) {
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setPathEffect(null);
        } else if(s == 3) {
            // dashed
            p.setStrokeCap(Paint.Cap.BUTT);
            applyDashEffect(p);
        }
    }

    public static void applyDashEffect(Paint p) {
        // The dash is 3.4 times the width, truncated; the gap is a third of that. Example: width 5
        // gives dash 17 and gap 5.
        int dashLen = (int)(p.getStrokeWidth() * 3.4d);
        int gapLen = dashLen / 3;
        p.setPathEffect(new DashPathEffect(new float[]{dashLen, gapLen}, 0));
    }


    void copyFieldsTo(StrokedShape s) {
        s.strokeColor = strokeColor;
        s.strokeWidth = strokeWidth;
        s.filled = filled;
        // Copies are never selected. center and strokePaint are duplicated rather than shared.
        s.selected = false;
        s.alpha = alpha;
        s.capStyle = capStyle;
        s.center = new PointF(center.x, center.y);
        s.strokePaint = strokePaint == null ? null : new Paint(strokePaint);
    }

    /**
     * Reorders the edges so that left ≤ right and top ≤ bottom after a drag crosses over. Example:
     * (50, 80, 10, 20) becomes (10, 20, 50, 80).
     */
    static void normalizeRect(RectF r) {
        float t = Math.min(r.left, r.right);
        float l = Math.min(r.top, r.bottom);
        float b = Math.max(r.left, r.right);
        float ri = Math.max(r.top, r.bottom);
        r.left = t;
        r.top = l;
        r.right = b;
        r.bottom = ri;
    }
}
