/*
 * Represents a placed bitmap stamp, annotation type 3. Its position field is the bitmap's top-left
 * corner, and its center, bounds and handles are derived from that point and the bitmap's size.
 * The bitmap is attached after construction through setBitmap or replaceBitmap, and drawing is
 * skipped until then. Dragging a corner handle rescales the bitmap by one percent per 5 pixels of
 * motion, and moving shifts position so the center follows the pointer. In both gestures only the
 * center is kept current midway, and recomputeOutline rebuilds bounds and handles when the gesture
 * ends.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class StampAnnotation extends Annotation
{
	int anchorX = -1;
	/**
	 * Size in percent, where 100 means unscaled; dragHandle keeps it at 1 or above but sets no
	 * upper limit.
	 */
	int sizePercent = 100;
	Bitmap stampBitmap = null;
	String stampName = null;
	/**
	 * Top-left corner of the bitmap in drawing coordinates; draw, getPoints and getColorAt all
	 * measure from it.
	 */
	PointF position = null;
	Paint paint = null;
    /**
     * Pointer x at the last whole resize step, or -1 before any resize has started.
     */
    float resizeStartPos = -1;

	public StampAnnotation(int color, int fillColor, int thickness, float[] pos,
			int anchorX, int sizePercent, String stampName,
			int alpha, float rotation, float scaleX, float scaleY)
	{
		super(color, fillColor, thickness, 3, alpha, rotation, scaleX, scaleY);

		this.anchorX = anchorX;
		this.sizePercent = sizePercent;
		this.stampName = stampName;
	    // The two coordinates are copied into a new PointF, so pos needs at least two values, and
	    // later changes to the array do not move the stamp.
	    position = new PointF(pos[0], pos[1] );

	    paint = new Paint();
	    paint.setAntiAlias(true);
	    // draw uses this paint, so its alpha has to follow the alpha field; setAlpha keeps the two
	    // in step.
	    paint.setAlpha(alpha);
	}

	/**
	 * XOR with 0x00ffffff flips the RGB bits and keeps alpha, e.g. 0xFF102030 becomes 0xFFEFDFCF.
	 * Applying it twice gives back the original, so tinted tracks which state the bitmap
	 * is in. The work is done on a copy, so any other holder of the old bitmap still sees the
	 * original pixels.
	 */
	private void invertColors(boolean nightMode)
	{
	    Bitmap.Config config = stampBitmap.getConfig();
	    if(config == null)
	        config = Bitmap.Config.ARGB_8888;

	    Bitmap iBitmap = stampBitmap.copy(config,true);
	    int height = iBitmap.getHeight();
	    int width = iBitmap.getWidth();

	    int []pixels = new int[width*height];
	    iBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

	    for (int i=0;i<pixels.length;i++)
	        pixels[i] = pixels[i] ^ 0x00ffffff;

	    iBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    tinted = nightMode;
	    stampBitmap = iBitmap;
	}

	@Override
	public void draw(final Canvas canvas, boolean nightMode, boolean force, DrawCallback cb) {

	    if(stampBitmap != null)
	     {
	    	// tinted records whether the current bitmap is inverted. Comparing it with the
	    	// requested mode means the inversion runs once per mode change rather than on every
	    	// draw.
	    	if(nightMode != tinted)
	    		invertColors(nightMode);
	    	canvas.drawBitmap(stampBitmap, position.x, position.y, paint);
	     }
	}

	@Override
	public boolean containsPoint(float x, float y) {

		// Tests against the outer rectangle, which includes the margin around the bitmap, so
		// bounds must already have been built by recomputeOutline.
		return GeometryUtils.isPointInRect(x, y, bounds[0], bounds[1], bounds[4], bounds[5]);
	}

	public void setSizePercent(int sizePercent)
	{
		// Only stores the number; the bitmap keeps its size until dragHandle or replaceBitmap
		// supplies a new one.
		this.sizePercent = sizePercent;
	}

	@Override
	public void recomputeOutline() {
		if(bounds == null)
			bounds = new float[8];

		float width = 0;
		float height = 0;

		if(stampBitmap != null)
			width = stampBitmap.getWidth();

		if(stampBitmap != null)
			height = stampBitmap.getHeight();

		center.x = position.x + width/2;
		center.y = position.y + height/2;

		// Find the bounds of the rectangle
		float margin = handleMargin + 8;

		// Corners go clockwise from top-left as x,y pairs. With position (10,20), a 40 by 30
		// bitmap and handleMargin 12, margin is 20 and the rectangle runs from (-10,0) to (70,70).
		bounds[0] = position.x - margin;			bounds[1] = position.y - margin;
		bounds[2] = position.x + width + margin;	bounds[3] = bounds[1];
		bounds[4] = bounds[2];						bounds[5] = position.y + height + margin;
		bounds[6] = bounds[0];						bounds[7] = bounds[5];

		updateHandles();
	}

	protected void updateHandles() {

		if(handles == null)
			handles = new float[16];

		// Update the handles
		int margin = handleMargin;
		// Insetting by handleMargin puts the handle rectangle 8 pixels outside the bitmap on every
		// side; in the example above it runs from (2,12) to (58,58). Only the first eight of the
		// sixteen slots are filled.
		float l = bounds[0] + margin;
		float r = bounds[2] - margin;
		float t = bounds[1] + margin;
		float b = bounds[5] - margin;

		handles[0] = l; handles[1] = t;
		handles[2] = r; handles[3] = t;
		handles[4] = r; handles[5] = b;
		handles[6] = handles[0]; handles[7] = b;
	}

	public String getStampName()
	{
		return stampName;
	}

	public PointF getPosition()
	{
		return position;
	}

	public int getAnchorX()
	{
		return anchorX;
	}

	public int getSizePercent()
	{
		return sizePercent;
	}

	@Override
	public int getHandleAt(float x, float y) {
		return 0;
	}

	@Override
	public void setStartStyle(int index) {
	}

	@Override
	public void setEndStyle(int index) {
	}

	@Override
	public int getStartStyle() {
		return 0;
	}

	@Override
	public int getEndStyle() {
		return 0;
	}

	@Override
	public void setLineStyle(int style) {
	}

	@Override
	public int getLineStyle() {
		return 0;
	}

	@Override
	public Annotation clone() {
		StampAnnotation ann = new StampAnnotation(id, pageIndex, order,
				new float[]{position.x, position.y},
				anchorX, sizePercent, stampName,
				alpha, scale, scaleX, scaleY);

		// The copy starts unselected and gets its own bounds and handles arrays, while the bitmap
		// reference is shared.
		ann.selected = false;
		ann.bounds = bounds==null?null:bounds.clone();
		ann.handles = handles==null?null:handles.clone();
		ann.center = new PointF(center.x, center.y);
		ann.stampBitmap = stampBitmap;
		return ann;
	}

	@Override
	public void drawSelected(Canvas canvas, Paint linePaint, Paint dotPaint,
			boolean showHandles, boolean force, DrawCallback cb) {

		if(stampBitmap != null)
	     {
	    	// Reads the global night-mode setting instead of taking it as a parameter, then
	    	// applies the same lazy inversion as draw.
	    	boolean nightMode = ScoreSettings.nightMode;
	    	if(nightMode != tinted)
	        	invertColors(nightMode);

	        canvas.drawBitmap(stampBitmap, position.x, position.y, this.paint);
	     }

	    // The outline is drawn only for a selected, visible, unlocked stamp, from the handles'
	    // top-left pair to their bottom-right pair.
	    if(showHandles && selected && !hidden && !locked)
	    canvas.drawRect(handles[0], handles[1], handles[4], handles[5], linePaint);
	}

	@Override
	public int getPoints(float[] vals) {

		// vals needs room for at least two values.
		vals[0] = position.x;
		vals[1] = position.y;
		return 2;
	}

	@Override
	public int getPointCount() {

		return 2;
	}

    @Override
    public void dragHandle(float x, float y, int selectedObj, boolean done) {

        // Only handles 2, 4, 6 and 8 resize; any other index is ignored.
        if(selectedObj != 2 && selectedObj != 8 && selectedObj != 4 && selectedObj != 6)
            return;

        boolean downward = true;
        switch(selectedObj)
        {
            // For 2 and 8, moving the pointer left grows the stamp; for 4 and 6, moving it right
            // does.
            case 2:
            case 8:
                downward = true;
                break;
            default:
                downward = false;
                break;
        }

        // Resize the height and width
        if(!resizing && !done)
        {
            // The first call of a gesture only records where the pointer started.
            resizing = true;
            resizeStartPos = x;
        }
        else if(resizing)
        {
            float delta = downward?resizeStartPos-x:x-resizeStartPos;
            // Every 5 pixels of motion is one percent. The cast truncates toward zero, so -4.9
            // gives 0, and resizeStartPos moves only after a whole step, so the leftover motion
            // counts toward the next step. For example, handle 4 moving from x 100 to 112 gives a
            // delta of 12, two steps, and a size change from 100 to 102.
            int deltaInt =(int) (delta/5);
            if(Math.abs(deltaInt) > 0)
            {
                resizeStartPos = x;
                int oldPercent = sizePercent;
                sizePercent += deltaInt;
                if(sizePercent < 1)
                    sizePercent = 1;

                // Maps size to scale as 100% -> 1.0, 300% -> 2.0 and 1% -> 0.505. The ratio of the
                // new scale to the old one is applied to the current stampBitmap.
                float scale = ((sizePercent - 100)/200.0f + 1) / ((oldPercent - 100)/200.0f + 1);

                int iw = stampBitmap != null ? stampBitmap.getWidth() : 0;
                int ih = stampBitmap != null ? stampBitmap.getHeight() : 0;
                // Check for an invalid size error
                try
                {
                    if(stampBitmap == null || iw <= 0 || ih <= 0) {
                        Log.d("mbs_pro", "Invalid stamp resize");
                    }else
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        // Scales the current bitmap, which may already be inverted; tinted is left
                        // as it is, so the new bitmap stays in the same colour state.
                        final Bitmap newBitmap = Bitmap.createBitmap(stampBitmap, 0, 0, iw, ih, matrix, true);
                        replaceBitmap(newBitmap, done);
                    }
                }catch(Exception e)
                {
                }
            }

            // A done call rebuilds the outline only while a resize is in progress; with resizing
            // false, neither branch above runs.
            if(done)
            {
                recomputeOutline();
                resizing = false;
            }
        }
    }

    @Override
    public float distanceTo(float x, float y) {
        // Straight-line distance to the stamp's center, not to its nearest edge.
        return (float)Math.sqrt((center.x-x)*(center.x-x) + (center.y-y)*(center.y-y));
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.paint.setAlpha(alpha);
    }

	@Override
	public boolean isSameAs(Annotation obj) {

		boolean success = super.isSameAs(obj);
		if(!success) return false;

		StampAnnotation ann = (StampAnnotation) obj;

		// Names match when both are null or both hold equal strings.
		if((stampName != null && !stampName.equals(ann.stampName)) || ann.stampName != null && stampName == null)
			return false;

		return anchorX == ann.anchorX && sizePercent == ann.sizePercent &&
				position.equals(ann.position);
	}

    public void replaceBitmap(Bitmap newBitmap, boolean done)
    {
        // A null bitmap is ignored. With no previous bitmap, the old size is taken from the new
        // one, so the center does not move.
        if(newBitmap == null) return;

        float oldW = stampBitmap != null ? stampBitmap.getWidth() : newBitmap.getWidth();
        float oldH = stampBitmap != null ? stampBitmap.getHeight() : newBitmap.getHeight();
        stampBitmap = newBitmap;
        if(done)
        {
            resizing = false;
            recomputeOutline();
        }else
        {
            // Adjust the center point since it varies with resize
            float newW = newBitmap.getWidth();
            float newH = newBitmap.getHeight();
            // position stays fixed as the top-left corner, so the center moves by half the size
            // change: a width going from 40 to 50 moves center.x by 5.
            center.x += (newW - oldW)/2;
            center.y += (newH - oldH)/2;
        }
    }

	@Override
	public void moveBy(float x, float y, boolean done) {

		// The pointer position plus the offset held in touchOffsetX and touchOffsetY gives the
		// target for the center.
		x += touchOffsetX;
		y += touchOffsetY;

		// Shifting by the gap between the target and the current center puts the center on the
		// target: a center of (50,50) and a target of (60,45) move position by (10,-5).
		position.x += x - center.x;
		position.y += y - center.y;

		if(done)
		{
			recomputeOutline();
		}else
		{
			// Update the center point
			float width = 0;
			float height = 0;

			if(stampBitmap != null)
				width = stampBitmap.getWidth();

			if(stampBitmap != null)
				height = stampBitmap.getHeight();

			// Midway through a drag only center is updated; bounds and handles stay as they were
			// until the done call.
			center.x = position.x + width/2;
			center.y = position.y + height/2;
		}
	}

	@Override
	public boolean intersectsRect(float left, float top, float right, float bottom) {
		// Only the center is tested, so a stamp counts as inside only when its midpoint is.
		return GeometryUtils.isPointInRect(center.x, center.y, left, top, right, bottom);
	}

	@Override
	public boolean eraseRegion(float left, float top, float right,
			float bottom, EraseResult result, float[] lineParts) {
		// Erasing likewise hits the stamp only when its center is in the region; result and
		// lineParts are not touched.
		return GeometryUtils.isPointInRect(center.x, center.y, left, top, right, bottom);
	}

	@Override
	public void copyTo(Annotation obj) {

		// Base fields are copied onto any Annotation; the stamp-specific state is copied only when
		// the target is a stamp.
		obj.id = id;
		obj.pageIndex = pageIndex;
		obj.order = order;
		obj.scale = scale;
		if(obj instanceof StampAnnotation)
		{
			StampAnnotation copy = (StampAnnotation) obj;
			copy.position = new PointF(position.x,position.y);
			copy.center = new PointF(center.x,center.y);
			copy.stampBitmap = stampBitmap;
			copy.anchorX = anchorX;
			copy.sizePercent = sizePercent;
			copy.stampName = stampName;
			copy.alpha = alpha;
			copy.resizeStartPos = resizeStartPos;
			copy.selected = false;
			// A new Paint copied from this one, so changing alpha on the copy leaves this stamp's
			// paint alone.
			copy.paint = paint==null?null:new Paint(paint);
		}
	}

    public void setBitmap(Bitmap bitmap)
    {
        // Stores the reference only; tinted, center and bounds are left unchanged.
        stampBitmap = bitmap;
    }

    /**
     * Offsets clamp to the bitmap's edges, so a point past the right or bottom edge reads the
     * nearest edge pixel.
     */
    @Override
    public int getColorAt(float x, float y)
    {
        // Stays 0 when no bitmap is attached. Points left of or above the stamp clamp to column or
        // row 0.
        int color = 0;
        if(stampBitmap != null)
        {
            int normX = (int)(x - position.x);
            if(normX < 0) normX = 0;
            if(normX >= stampBitmap.getWidth()) normX = stampBitmap.getWidth() - 1;
            int normY = (int)(y - position.y);
            if(normY < 0) normY = 0;
            if(normY >= stampBitmap.getHeight()) normY = stampBitmap.getHeight() - 1;
            color = stampBitmap.getPixel(normX, normY);
        }

        return color;
    }
}
