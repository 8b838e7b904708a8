/*
 * Holds what the render pipeline tracks for one page slot: which song and page, the target size,
 * the rendered bitmap, layout data and the render progress. The sizing and render tasks fill in
 * viewSize, bitmap, state, retryCount and needsRecycle. reset returns an object to its defaults so
 * it can be reused, and copyFrom takes over another slot's values.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;

import java.util.ArrayList;

public class PageState {
    /**
     * Idle means no task is working on the state; the render tasks set it back to Idle when they
     * finish, fail or are cancelled.
     */
    public enum RenderState {
        Idle,
        Sizing,
        Rendering
    }

    public Song source = null;
    public int pageIndex = -1;
    public int requestId = 0;
    public int pageNo = 0;
    public Bitmap bitmap = null;
    public float targetWidth = 1.0f;
    public float targetHeight = 1.0f;
    public boolean dirty = false;
    public PointF viewSize = null;
    public Point tileOffset = null;
    /**
     * Allocated once and updated in place by reset and copyFrom rather than replaced.
     */
    public RectF bounds = new RectF();
    public float zoomX = 1.0f, zoomY = 1.0f;
    public int rotation = 0;
    public int flags = 0;
    public RenderState state = RenderState.Idle;
    public ArrayList<Annotation> annotations = null;
    public int layerIndex = 0;
    public int cropAngle = 0;
    public PdfLink[] links = null;
    public boolean cached = false;
    public boolean ready = false;

    /**
     * Counts rerenders triggered by needsRecycle; PageRenderTask stops flagging once it reaches 3
     * and resets it to 0 after a bitmap is kept.
     */
    public int retryCount = 0;
    public boolean needsRecycle = false;
    /**
     * Offsets that PagedScrollView applies to the page at its next layout.
     */
    public int layoutOffsetX = 0, layoutOffsetY = 0;

    public void reset() {
        source = null;
        pageIndex = -1;
        requestId = 0;
        pageNo = 0;
        bitmap = null;
        targetWidth = 1.0f;
        targetHeight = 1.0f;
        dirty = false;
        viewSize = null;
        tileOffset = null;
        bounds.set(0, 0, 0, 0);
        zoomX = 1.0f;
        rotation = 0;
        flags = 0;
        state = RenderState.Idle;
        annotations = null;
        layerIndex = 0;
        cropAngle = 0;
        links = null;
        cached = false;
        ready = false;
        zoomY = 1.0f;
        retryCount = 0;
        needsRecycle = false;
        layoutOffsetX = 0;
        layoutOffsetY = 0;
    }

    /**
     * Assigns references, so bitmap, annotations, links, viewSize and tileOffset are shared with
     * other, while bounds is copied into this object's own RectF.
     */
    public void copyFrom(PageState other) {
        source = other.source;
        pageIndex = other.pageIndex;
        requestId = other.requestId;
        pageNo = other.pageNo;
        bitmap = other.bitmap;
        targetWidth = other.targetWidth;
        targetHeight = other.targetHeight;
        dirty = other.dirty;
        viewSize = other.viewSize;
        tileOffset = other.tileOffset;
        bounds.set(other.bounds);
        rotation = other.rotation;
        flags = other.flags;
        state = other.state;
        annotations = other.annotations;
        layerIndex = other.layerIndex;
        cropAngle = other.cropAngle;
        links = other.links;
        cached = other.cached;
        ready = other.ready;
        zoomX = other.zoomX;
        zoomY = other.zoomY;
        retryCount = other.retryCount;
        needsRecycle = other.needsRecycle;
    }
}
