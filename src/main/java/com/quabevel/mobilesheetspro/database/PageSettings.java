package com.quabevel.mobilesheetspro.database;

import android.graphics.Rect;

/**
 * A zoomX or zoomY of 100 means no zoom, as hasZoom shows. x is the page's index in its file, y
 * its index in the song. zoomX to fineOffsetY hold a ZoomPerPage row (Zoom, PortPanX, PortPanY,
 * LandZoom, LandPanX, LandPanY), lineIndex and lineCount its FirstHalfY and SecondHalfY;
 * pageOffset holds the page's metronome beats, sortIndex the index of its file in the song, and
 * listEntry its bookmark.
 */
public class PageSettings {
    public int x = 0;
    public int y = 0;
    public ListEntry listEntry = null;
    public AnnotationLayers annotations = null;
    public Rect crop = null;
    public float zoomX = 100;
    public float offsetX = 0;
    public float offsetY = 0;
    public float zoomY = 100;
    public float fineOffsetX = 0;
    public float fineOffsetY = 0;
    public int rotation = 0;
    public int lineIndex = 0;
    public int lineCount = 0;
    public int pageOffset = 0;
    public int pageOrder = 0;
    public PdfHandle pdf = null;
    public boolean pendingDelete = false;
    public boolean cropNeedsUpdate = false;
    public int cropRotation = 0;
    public int sortIndex = 0;
    
    public boolean hasCrop() {
    	// A crop whose four edges are all zero counts as no crop.
    	return crop != null && (crop.left != 0 || crop.top != 0 || crop.right != 0 || crop.bottom != 0);
    }

    public boolean hasZoom() {
        return fineOffsetX != 0 || fineOffsetY != 0 ||
                offsetX != 0 || offsetY != 0 ||
                zoomX != 100 || zoomY != 100;
    }

    /**
     * Crop edges are inclusive. For an 800x600 page, full means (0,0) to (799,599). A null crop is
     * never a full page.
     */
    public boolean isFullPage(int width, int height) {
        return crop != null && crop.left == 0 && crop.top == 0
                && crop.right == (width - 1) && crop.bottom == (height - 1);
    }

    /**
     * A null rect and an empty rect are treated as the same. Otherwise each edge must be within
     * thresh. With thresh 2, a left edge of 10 accepts 12 but not 13.
     */
    public boolean sameBounds(Rect bounds, int thresh) {
        if(null == bounds) {
            return null == crop || crop.isEmpty();
        }
        if(null == crop) {
            return bounds.isEmpty();
        }
        return Math.abs(crop.left - bounds.left) <= thresh &&
                Math.abs(crop.top - bounds.top) <= thresh &&
                Math.abs(crop.right - bounds.right) <= thresh &&
                Math.abs(crop.bottom - bounds.bottom) <= thresh;
    }
    
    public PageSettings() {
    	
    }
    
    public PageSettings(int x, int y) {
    	this.x = x;
    	this.y = y;
    }
    
    /**
     * listEntry, annotations and crop are copied. The pdf handle is shared with the source.
     */
    public PageSettings(PageSettings ps) {
    	x = ps.x;
    	y = ps.y;
    	listEntry = (ps.listEntry == null) ? null : ps.listEntry.clone();
    	annotations = (ps.annotations != null) ? ps.annotations.clone() : null;
    	
    	if(ps.crop != null) {
    		crop = new Rect(ps.crop);
    	}
    	
    	zoomX = ps.zoomX;
    	offsetX = ps.offsetX;
    	offsetY = ps.offsetY;
    	
    	zoomY = ps.zoomY;

        fineOffsetX = ps.fineOffsetX;
        fineOffsetY = ps.fineOffsetY;

    	rotation = ps.rotation;
    	
    	lineIndex = ps.lineIndex;
    	lineCount = ps.lineCount;
    	
    	pageOffset = ps.pageOffset;
    	pageOrder = ps.pageOrder;
    	pdf = ps.pdf;
    	pendingDelete = ps.pendingDelete;
    	cropNeedsUpdate = ps.cropNeedsUpdate;
    	cropRotation = ps.cropRotation;
    	sortIndex = ps.sortIndex;
    }
}
