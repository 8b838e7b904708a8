package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

/**
 * Scale and zoom default to 1, which means no change. pageId, mode and index default to -1.
 * A song's link (Links row): pageId is its Id, mode and index the start and end page, translateX/Y
 * and skewX/Y the start and end points, scaleX/Y and zoomX/Y the zooms at either end, target the
 * song and flags the radius.
 */
public class PageTransform {
    public int pageId = -1;
    public int mode = -1;
    public int index = -1;
    public Song target = null;
    public float translateX = 0;
    public float translateY = 0;
    public float skewX = 0;
    public float skewY = 0;
    public float scaleX = 1;
    public float scaleY = 1;
    public float zoomX = 1;
    public float zoomY = 1;
    /**
     * Reads ScoreSettings.linkPointSize when the object is built. Later changes to that setting
     * don't reach existing instances.
     */
    public int flags = ScoreSettings.linkPointSize;

    public int getIndex() {
        return index;
    }

    public void setMode(int mode) { this.mode = mode; }

    public int getMode() {
        return mode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTarget(Song target) {
        this.target = target;
    }

    /**
     * Returns a copy with a new target and leaves this instance as it is.
     */
    public PageTransform withTarget(Song target) {
        return new PageTransform(pageId, translateX, translateY,
            skewX, skewY, mode, index, scaleX, scaleY, zoomX, zoomY, target, flags);
    }

    public int getFlags() {
        return flags;
    }

    public PageTransform() {

	}
	
	public PageTransform(int pageId, float tX, float tY, float sX, float sY, int mode, int index,
						 float scaleX, float scaleY, float zoomX, float zoomY,
                         Song target, int flags){
		this.pageId = pageId;
		this.translateX = tX;
		this.translateY = tY;
		this.skewX = sX;
		this.skewY = sY;
		this.mode = mode;
		this.index = index;
		this.target = target;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.flags = flags;
	}
	
}
