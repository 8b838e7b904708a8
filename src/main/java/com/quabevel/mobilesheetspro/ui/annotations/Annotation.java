package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Base of the six annotation kinds (text, stamp, freehand, polyline, rectangle, oval). The first
 * three constructor values are the row id, the page and the layer (group) that the library stores;
 * scale is the display density, scaleX and scaleY the page zoom stored with the row. Handle sizes
 * follow the density.
 */
public abstract class Annotation {
    static final float HANDLE_RADIUS = 6f, HIT_TOLERANCE = 12f, HANDLE_MARGIN = 8f;

    int id, pageIndex, order, type, alpha, detailId;
    /** The shape a stroke draws (see getDrawMode); text and stamps draw none and keep -1. */
    int kind = -1;
    float scale, scaleX, scaleY;
    /** The selection box: four corners clockwise from the top-left, as x,y pairs. */
    float[] handles, bounds;
    /** The segments of the handle frame, for drawLines. */
    float[] strokeHandles;
    PointF center = new PointF();
    boolean selected, locked, hidden, tinted, resizing;
    /** The page tone that the paints were last drawn for. */
    int tone = -1;
    /** Touch point to center, set when a drag starts. */
    float touchOffsetX, touchOffsetY;
    int handleMargin;
    float handleRadius, hitTolerance;

    public Annotation(int id, int pageIndex, int order, int type, int alpha, float scale, float scaleX, float scaleY) {
        this.id = id;
        this.pageIndex = pageIndex;
        this.order = order;
        this.type = type;
        this.alpha = alpha;
        this.scale = scale;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        float density = scale > 0 ? scale : 1f;
        handleRadius = HANDLE_RADIUS * density;
        hitTolerance = HIT_TOLERANCE * density;
        handleMargin = (int) (HANDLE_MARGIN * density);
    }

    /** The colour that night mode shows for c: its RGB inverted, its alpha kept. */
    public static int themeColor(int c) {
        return c ^ 0x00ffffff;
    }

    public abstract Annotation clone();

    public abstract void copyTo(Annotation a);

    public abstract boolean containsPoint(float x, float y);

    public abstract float distanceTo(float x, float y);

    public abstract void moveBy(float x, float y, boolean ended);

    public abstract void draw(Canvas c, boolean nightMode, boolean force, DrawCallback callback);

    public abstract void drawSelected(Canvas c, Paint linePaint, Paint dotPaint, boolean showHandles, boolean force, DrawCallback callback);

    /** Rebuilds the bounds, handles and center after the shape changed. */
    public void recomputeOutline() {
    }

    /** The handle under x,y (2 to 9, clockwise from the top-left), or 0. */
    public int getHandleAt(float x, float y) {
        return 0;
    }

    public void dragHandle(float x, float y, int handle, boolean ended) {
    }

    public boolean intersectsRect(float left, float top, float right, float bottom) {
        return center.x >= left && center.x <= right && center.y >= top && center.y <= bottom;
    }

    /**
     * Erases what lies in the rectangle. Returns true when nothing is left of the annotation;
     * result.changed tells that a part was cut away.
     */
    public boolean eraseRegion(float left, float top, float right, float bottom, EraseResult result, float[] scratch) {
        return intersectsRect(left, top, right, bottom);
    }

    /** Writes the stored points into pts and returns how many floats it wrote. */
    public int getPoints(float[] pts) {
        return 0;
    }

    /** How many floats getPoints writes at most. */
    public int getPointCount() {
        return 8;
    }

    public float[] getPointArray() {
        return null;
    }

    public int getColorAt(float x, float y) {
        return getColor();
    }

    /** Same class, type, layer and alpha; subclasses compare their own data after this. */
    public boolean isSameAs(Annotation a) {
        return a != null && a.getClass() == getClass() && a.type == type && a.order == order && a.alpha == alpha;
    }

    public int getHandleCount() {
        return 0;
    }

    public void setHandleSize(int size) {
        handleMargin = size;
    }

    /** Starts a drag at x,y: later moves are taken relative to it. */
    public void setPosition(float x, float y) {
        touchOffsetX = center.x - x;
        touchOffsetY = center.y - y;
    }

    public int getSelectionMode() {
        return 0;
    }

    public void setZOrder(int z) {
        order = z;
    }

    public boolean intersectsLine(float x, float y, float x2, float y2) {
        return intersectsRect(Math.min(x, x2), Math.min(y, y2), Math.max(x, x2), Math.max(y, y2));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDetailId(int detailId) {
        this.detailId = detailId;
    }

    public int getType() {
        return type;
    }

    public int getKind() {
        return kind;
    }

    /** The shape a stroke draws: 0 line, 1 rectangle, 2 oval, 3 freehand. */
    public int getDrawMode() {
        return kind;
    }

    public int getGroupId() {
        return order;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getZoom() {
        return scaleX;
    }

    public float getZoomY() {
        return scaleY;
    }

    public int getColor() {
        return Color.BLACK;
    }

    public void setColor(int color) {
    }

    public int getStrokeColor() {
        return getColor();
    }

    public void setStrokeColor(int color) {
        setColor(color);
    }

    public int getFillColor() {
        return Color.TRANSPARENT;
    }

    public void setFillColor(int color) {
    }

    public int getBorderColor() {
        return getStrokeColor();
    }

    public void setBorderColor(int color) {
        setStrokeColor(color);
    }

    public int getStrokeWidth() {
        return 0;
    }

    public void setStrokeWidth(int width) {
    }

    public float getHandleRadius() {
        return handleRadius;
    }

    public float getHitTolerance() {
        return hitTolerance;
    }

    public int getHandleMargin() {
        return handleMargin;
    }

    public int getPrimaryColor() {
        return getColor();
    }

    /** Drops text laid out for an earlier size, so the next draw lays it out again. */
    public void clearCachedText() {
    }

    public int getRotation() {
        return 0;
    }

    public void setRotation(int degrees) {
    }

    public int getLineStyle() {
        return 0;
    }

    public void setLineStyle(int style) {
    }

    public int getStartStyle() {
        return 0;
    }

    public void setStartStyle(int style) {
    }

    public int getEndStyle() {
        return 0;
    }

    public void setEndStyle(int style) {
    }
}
