/*
 * Draws one of two metronome bitmaps at the top left, below the reader overlay's top bar and page
 * slider when they are visible. toggleSide switches which bitmap shows and requests a redraw. The
 * measured size follows the left bitmap, and a bitmap that failed to load is simply not drawn.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.common.DrawableIds;

public class MetronomeImageView extends View {
	private Paint paint = null;

	Bitmap leftBitmap = null;
	Bitmap rightBitmap = null;
	
	/**
	 * Chooses leftBitmap when true and rightBitmap when false.
	 */
	boolean leftActive = true;
	
	ReaderOverlay overlayController;
	
	public MetronomeImageView(Context context) {
		super(context);
		
		loadBitmaps(context);
	}
	
	protected void loadBitmaps(Context context) {
		setFocusable(false);
	    setClickable(false);
	    setFocusableInTouchMode(false);
	    
	    try {
		    leftBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.metronome_left);
		    rightBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.metronome_right);
	    } catch(OutOfMemoryError e) {
	    	// Ignore this error
	    }
	}
	
	protected void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(paint == null) {
			initPaint();
		}
		int offset = 0;
		
		if(overlayController != null && overlayController.getTopBar().getVisibility() == View.VISIBLE)
			offset += overlayController.getTopBar().getHeight();
		
		if(overlayController != null && overlayController.getPageSlider().isVisible())
			offset += overlayController.getPageSlider().getVisibleHeight();

		if(leftActive && leftBitmap != null)
			canvas.drawBitmap(leftBitmap, 0, offset, paint);
		else if(!leftActive && rightBitmap != null)
			canvas.drawBitmap(rightBitmap, 0, offset, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the left bitmap sets the size; the right bitmap is drawn at the same origin without
		// affecting measurement.
		int imgWidth = leftBitmap != null ? leftBitmap.getWidth() : 0;
		int imgHeight = leftBitmap != null ? leftBitmap.getHeight() : 0;
		
		int width;
		int height;
		
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Specs exactly. We stick to what the parent gave us
		if(widthMode == MeasureSpec.EXACTLY)
			width = widthSize;
		else if(widthMode == MeasureSpec.AT_MOST)
			width = Math.min(imgWidth, widthSize);
		else
			width = imgWidth;
		
		if(heightMode == MeasureSpec.EXACTLY)
			height = heightSize;
		else if(heightMode == MeasureSpec.AT_MOST)
			height = Math.min(imgHeight, heightSize);
		else
			height = imgHeight;
		
		setMeasuredDimension(width, height);
	}

	public void setOverlayController(ReaderOverlay overlayController) {
		this.overlayController = overlayController;
	}
	
	public void toggleSide() {
		leftActive = !leftActive;

		invalidate();
	}
}
