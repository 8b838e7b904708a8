/*
 * An axis-aligned rectangle annotation, stored as a RectF, drawn with an optional fill and a
 * border stroke. Moving, handle dragging and erasing all change bounds and center.
 * recomputeOutline then rebuilds the padded handles array and, through ensureBuffers,
 * strokeHandles, which hit testing and handle drawing use. Before each draw, the paint colors are
 * adjusted for the page tone and the theme state, and tinted records whether the paints currently
 * hold themed colors. containsPoint tests against the padded corners in handles, not against
 * bounds itself.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class ShapeRectAnnotation extends StrokedShape {
    /**
     * The rectangle's four edges, kept in the order the caller supplies them; copyTo and clone
     * give each copy its own RectF.
     */
    RectF bounds = null;
    int fillColor = 0;

    Paint fillPaint = null;

    public ShapeRectAnnotation(int page, int tag, int order, float[] points, int borderColor, int fillColor, int borderWidth, boolean uniformStrokeCap, int capStyle, int alpha, float rot, float scaleX, float scaleY) {
        super(page, tag, order, 1, borderColor, borderWidth, uniformStrokeCap, capStyle, alpha, rot, scaleX, scaleY, 1);

        // points holds left, top, right and bottom in that order, the same layout that getPoints
        // writes back; nothing here reorders inverted edges.
        bounds = new RectF(points[0], points[1], points[2], points[3]);
        this.fillColor = fillColor;
        // A fill paint is created only when filled is false, so fillPaint can be null and every
        // use below checks for that.
        this.initFillPaint();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.strokePaint.setAlpha(alpha);
        // The fill paint is optional, so only the stroke paint is updated unconditionally.
        if (fillPaint != null) fillPaint.setAlpha(alpha);
    }

    @Override
    protected void drawShape(Canvas canvas) {
        // Draws only the border; the fill is drawn separately in draw and drawSelected.
        canvas.drawRect(bounds, strokePaint);
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // handles[0..1] is the padded top-left corner and handles[4..5] the padded bottom-right
        // one, so the hit area extends handleMargin plus half the stroke past each edge.
        return GeometryUtils.isPointInRect(x, y, handles[0], handles[1], handles[4], handles[5]);
    }

    @Override
    public int getPoints(float[] points) {
        points[0] = bounds.left;
        points[1] = bounds.top;
        points[2] = bounds.right;
        points[3] = bounds.bottom;
        return 4;
    }

    public RectF getBounds() {
        // Returns the live RectF, so a caller that edits it moves the shape without updating
        // center or handles.
        return bounds;
    }

    /**
     * Allocates strokeHandles only once, then calls computeHandles with the center that updateBounds has
     * just set.
     */
    private void ensureBuffers() {
        if (strokeHandles == null) strokeHandles = new float[32];
        computeHandles(this, center, true);
    }

    @Override
    public void recomputeOutline() {
        // handles holds four corners as x,y pairs, going top-left, top-right, bottom-right,
        // bottom-left.
        if (handles == null) handles = new float[8];
        // The padding is the handle size plus half the stroke. Example: handleMargin 10 and
        // strokeWidth 4 give hw 12, so a left edge of 100 puts handles[0] at 88.
        float hw = handleMargin + strokeWidth / 2f;
        handles[0] = bounds.left - hw;
        handles[1] = bounds.top - hw;
        handles[2] = bounds.right + hw;
        handles[3] = handles[1];
        handles[4] = handles[2];
        handles[5] = bounds.bottom + hw;
        handles[6] = handles[0];
        handles[7] = handles[5];

        // The center is the middle of the unpadded bounds, which is what moveBy, dragHandle and
        // distanceTo measure from.
        center.x = bounds.left + bounds.width() / 2;
        center.y = bounds.top + bounds.height() / 2;

        // This must come after center is set, because computeHandles reads it.
        ensureBuffers();
    }

    /**
     * Applies only in day mode, and only when the page tone differs from tone. Only a white
     * stroke or fill is swapped for the tone color. Alpha is reapplied because setColor also
     * replaces alpha.
     */
    protected void applyThemeColor(boolean nightMode) {
        if (!nightMode) {
            if (tone != ScoreSettings.pageColorTone) {
                // With any tone other than 1, 2 or 3, newColor stays white.
                int newColor = Color.WHITE;
                if (ScoreSettings.pageColorTone == 1)
                    newColor = 0xFFFFF2D1;
                else if (ScoreSettings.pageColorTone == 2)
                    newColor = 0xFFD9D9D9;
                else if (ScoreSettings.pageColorTone == 3)
                    newColor = 0xFFDEDEFF;
                if (strokeColor == Color.WHITE) {
                    strokePaint.setColor(newColor);
                    strokePaint.setAlpha(alpha);
                }

                if (fillPaint != null && fillColor == Color.WHITE) {
                    fillPaint.setColor(newColor);
                    fillPaint.setAlpha(alpha);
                }
            }
        }
    }

    @Override
    public float distanceTo(float x, float y) {
        // Measures to the center, not to the nearest edge, so a point on the border of a large
        // rectangle still gets a large distance.
        float dx = center.x - x;
        float dy = center.y - y;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void moveBy(float x, float y, boolean tempMove) {
        // x plus the stored touch offset is where the center should land, so dx is how far it
        // travels. Example: center.x 50, x 60 and touchOffsetX -5 give dx 5.
        float dx = x - center.x + touchOffsetX;
        float dy = y - center.y + touchOffsetY;

        bounds.offset(dx, dy);
        center.offset(dx, dy);

        // When tempMove is false, handles are left as they were.
        if (tempMove) recomputeOutline();
    }

    @Override
    public void dragHandle(float x, float y, int handle, boolean tempMove) {
        // The offset is measured from the center, not from the handle. Handles 2 to 9 go clockwise
        // from the top-left corner; any other value returns without changing anything.
        float dx = x - center.x + touchOffsetX;
        float dy = y - center.y + touchOffsetY;
        switch (handle) {
            case 2: // top left
                bounds.left += dx;
                bounds.top += dy;
                break;
            case 3: // top center
                bounds.top += dy;
                break;
            case 4: // top right
                bounds.right += dx;
                bounds.top += dy;
                break;
            case 5: // center right
                bounds.right += dx;
                break;
            case 6: // bottom right
                bounds.right += dx;
                bounds.bottom += dy;
                break;
            case 7: // bottom center
                bounds.bottom += dy;
                break;
            case 8: // bottom left
                bounds.left += dx;
                bounds.bottom += dy;
                break;
            case 9: // center left
                bounds.left += dx;
                break;
            default:
                return;
        }

        if (tempMove) {
            // During a temporary drag, the rectangle passes through normalizeRect before the
            // outline is rebuilt.
            normalizeRect(bounds);
            recomputeOutline();
        } else {
            // On the final drag step, only center is recomputed from the new edges before
            // setPosition receives the touch point; handles are not rebuilt here.
            center.x = bounds.left + bounds.width() / 2;
            center.y = bounds.top + bounds.height() / 2;

            setPosition(x, y);
        }
    }

    @Override
    public boolean intersectsRect(float x0, float y0, float x1, float y1) {
        // Only the center is tested, so a selection box that covers part of the rectangle but not
        // its middle does not select it.
        return GeometryUtils.isPointInRect(center.x, center.y, x0, y0, x1, y1);
    }

    @Override
    public boolean eraseRegion(float sx, float sy, float ex, float ey, EraseResult result, float[] scratch) {
        // A segment from (sx, sy) to (ex, ey) that spans both side edges and both the top and
        // bottom edges removes the shape (return true). Spanning only the side edges trims the
        // height instead.
        if (sx < bounds.left && ex > bounds.right) {
            if (sy < bounds.top && ey > bounds.bottom) {
                // the erase line crosses the whole shape
                return true;
            }

            // trim vertically
            if (!(sy > bounds.top && sy < bounds.bottom) && !(ey > bounds.top && ey < bounds.bottom))
                return false;

            float top = bounds.top;
            float bottom = bounds.bottom;

            // Example with top 0 and bottom 100: sy 40 gives bottom 40 and keeps the upper part,
            // while sy -10 with ey 60 gives top 60 and keeps the lower part.
            if (sy > top) {
                bottom = sy;
            } else {
                top = ey;
            }

            center.y = (top + bottom) / 2;
            bounds.top = top;
            bounds.bottom = bottom;

            recomputeOutline();

            result.changed = true;
        } else if (sy < bounds.top && ey > bounds.bottom) {
            // trim horizontally
            if (!(sx > bounds.left && sx < bounds.right) && !(ex > bounds.left && ex < bounds.right))
                return false;

            float left = bounds.left;
            float right = bounds.right;

            // Example with left 0 and right 100: sx 30 gives right 30, while sx -5 with ex 70
            // gives left 70.
            if (sx > left) {
                right = sx;
            } else {
                left = ex;
            }

            center.x = (left + right) / 2;
            bounds.left = left;
            bounds.right = right;

            recomputeOutline();

            result.changed = true;
        }

        // A trim is reported only through result.changed; the return value stays false so the
        // shape is kept.
        return false;
    }

    @Override
    public void copyTo(Annotation dest) {
        // The base fields are copied for any destination, but the shape fields only when the
        // destination is a ShapeRectAnnotation; bounds and fillPaint are copied into new objects
        // so the two never share them.
        dest.id = id;
        dest.pageIndex = this.pageIndex;
        dest.order = this.order;
        dest.scale = this.scale;
        if (dest instanceof ShapeRectAnnotation) {
            ShapeRectAnnotation newDest = (ShapeRectAnnotation) dest;
            newDest.bounds = new RectF(this.bounds);
            newDest.fillColor = this.fillColor;
            newDest.fillPaint = this.fillPaint == null ? null : new Paint(this.fillPaint);

            super.copyFieldsTo((StrokedShape) dest);
        }
    }

    @Override
    public Annotation clone() {
        // The constructor rebuilds bounds and paints, and then the handle arrays and center are
        // copied into fresh objects with the selection cleared.
        Annotation clone = new ShapeRectAnnotation(id, pageIndex, order, new float[]{bounds.left, bounds.top, bounds.right, bounds.bottom}, strokeColor, fillColor, strokeWidth, filled, capStyle, alpha, scale, scaleX, scaleY);
        clone.selected = false;
        clone.handles = handles == null ? null : handles.clone();
        clone.strokeHandles = strokeHandles == null ? null : strokeHandles.clone();
        clone.center = new PointF(center.x, center.y);

        return clone;
    }

    @Override
    public void setBorderColor(int color) {
        this.strokeColor = color;
        // While tinted, the new color goes through applyColorState so that it is themed like the
        // rest.
        if (tinted) applyColorState(true);
        else {
            this.strokePaint.setColor(strokeColor);
            this.strokePaint.setAlpha(alpha);
        }
    }

    @Override
    public void setFillColor(int color) {
        // The color is stored even when there is no fill paint, so getFillColor and isSameAs still
        // see it.
        this.fillColor = color;
        if (fillPaint != null) {
            if (tinted) applyColorState(true);
            else {
                fillPaint.setColor(fillColor);
                fillPaint.setAlpha(alpha);
            }
        }
    }

    /**
     * Keeps tinted in step with the colors actually set on the paints.
     */
    private void applyColorState(boolean themed) {
        // When themed, both colors are mapped through Annotation.themeColor; otherwise the stored
        // colors are used as they are.
        int sc = themed ? Annotation.themeColor(strokeColor) : strokeColor;
        int fc = themed ? Annotation.themeColor(fillColor) : fillColor;
        strokePaint.setColor(sc);
        strokePaint.setAlpha(alpha);
        if (fillPaint != null) {
            fillPaint.setColor(fc);
            fillPaint.setAlpha(alpha);
        }
        tinted = themed;
    }

    @Override
    public int getBorderColor() {
        return strokeColor;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    private void initFillPaint() {
        if (!filled) {
            // The style is FILL, so this paint fills the inside of the rectangle and leaves the
            // border to strokePaint.
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(fillColor);
            fillPaint.setAlpha(alpha);
        }
    }

    @Override
    public void draw(Canvas canvas, boolean themed, boolean finalPass, DrawCallback callback) {
        // The paints are brought up to date first, then the fill is drawn under the border. A
        // fillColor of 0 skips the fill.
        applyThemeColor(themed);
        if (tinted != themed) applyColorState(themed);
        if (!filled && fillColor != 0)
            canvas.drawRect(bounds, fillPaint);
        // The border goes through drawAndNotify only when filled is true, alpha is below 255 and
        // this is the final pass, for example alpha 128 on the final pass. In every other case it
        // is drawn directly.
        if (!filled || alpha == 255 || !finalPass)
            canvas.drawRect(bounds, strokePaint);
        else drawAndNotify(canvas, callback);
    }

    @Override
    public void drawSelected(Canvas canvas, Paint handlePaint, Paint ringPaint, boolean showHandles, boolean force, DrawCallback callback) {
        applyThemeColor(ScoreSettings.nightMode);
        // The theme state here comes from ScoreSettings.nightMode, not from a parameter.
        if (ScoreSettings.nightMode != tinted) applyColorState(ScoreSettings.nightMode);
        if (!filled && fillColor != 0)
            canvas.drawRect(bounds, fillPaint);
        // This is the same border rule as draw, with force in place of finalPass.
        if (!filled || alpha == 255 || !force)
            canvas.drawRect(bounds, strokePaint);
        else drawAndNotify(canvas, callback);
        // Handles are drawn only when showHandles is set and all three handle flags allow it.
        if (showHandles && selected && !hidden && !locked)
            drawHandles(canvas, this, handlePaint, ringPaint, true);
    }

    @Override
    public int getHandleAt(float x, float y) {
        return hitHandle(this, x, y, center, true);
    }

    @Override
    public int getColorAt(float x, float y) {
        // Example: strokeWidth 4 and handleMargin 10 give a tolerance of 12. Each edge is compared
        // as a full horizontal or vertical line, so any point within 12 of one of those lines
        // returns the border color.
        float tolerance = strokeWidth / 2f + handleMargin;
        if (Math.abs(x - bounds.left) < tolerance || Math.abs(y - bounds.top) < tolerance
                || Math.abs(x - bounds.right) < tolerance || Math.abs(y - bounds.bottom) < tolerance)
            return strokeColor;

        return fillColor;
    }

    @Override
    public boolean isSameAs(Annotation a) {
        // Fill color and edges are compared only after the base comparison passes. Float.compare
        // treats NaN as equal to NaN and 0.0 as different from -0.0.
        boolean b = super.isSameAs(a);
        if (b) {
            ShapeRectAnnotation other = (ShapeRectAnnotation) a;
            b = fillColor == other.fillColor;
            b &= Float.compare(bounds.left, other.bounds.left) == 0;
            b &= Float.compare(bounds.top, other.bounds.top) == 0;
            b &= Float.compare(bounds.right, other.bounds.right) == 0;
            b &= Float.compare(bounds.bottom, other.bounds.bottom) == 0;
        }

        return b;
    }

    @Override
    public int getType() {
        return super.getType();
    }
}
