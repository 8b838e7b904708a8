/*
 * Lets the user drag eight handles to edit a page's crop rectangle, and draws those handles and
 * the crop border, or a not croppable notice when the page has no loaded PDF. setPageData reads
 * the page settings, fills in missing crop edges and calls updateCropRect to turn the stored crop
 * units into view pixels. Touches go through handleTouch. A down picks a handle with
 * hitTestHandle, moveHandle resizes cropRect and the edited settings together, and releaseHandle
 * hands the edited settings to the crop listener. Drawing happens in drawCropOverlay, and each
 * change asks the activity's page overlay to redraw.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.ui.activities.CropActivity;

/**
 * Touch-driven crop editor over a page. Eight handles resize cropRect in view pixels: 1 to 3 are
 * the top row from left to right, 4 and 5 are middle left and right, and 6 to 8 are the bottom
 * row. editedSettings.crop holds the same edges divided by the target scale.
 */
public class CropOverlay extends PageView {
	public interface CropListener {
		void onCropChanged(PageView cropOverlay, PageSettings newCropData);
	}
	
	PageSettings editedSettings = null;
	
	float density;
	int handleSize = 26;
	/**
	 * Recomputed in the constructor from the density-scaled size.
	 */
	float handleHalf = handleSize/2.0f;
	Paint fillPaint = null;
	Paint strokePaint = null;
	
	/**
	 * Handle being dragged, numbered as in the class comment; 0 means none, which makes moveHandle
	 * ignore moves.
	 */
	int activeHandle = 0;
	/**
	 * True only when the page settings hold a loaded PDF; without one, touches are rejected and
	 * the notice is drawn instead of handles.
	 */
	boolean hasPage = false;
	
	Paint backgroundPaint;
	Paint textPaint;
	
	CropPageOverlay pageOverlay;
	
	CropListener cropListener = null;
	
	RectF cropRect = new RectF();
	
	float textWidth;
	float textHeight;
	
	boolean dragging = true;
	
	String notCroppableText;

	public CropOverlay(Context context, SheetController controller, Point tileOffset) {
		super(context, controller, tileOffset);
		
		// Need to multiply by the screen density.
		density = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, so density 2 gives 52; handleHalf then uses integer
		// division, so an odd size such as 39 gives 19.
		handleSize = (int) (density * handleSize + 0.5f);
		handleHalf = handleSize/2;
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.BLUE);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLUE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		
		notCroppableText = context.getString(StringResourceIds.not_croppable);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.DKGRAY);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
    	textPaint.setSubpixelText(true);
    	textPaint.setStyle(Paint.Style.STROKE);
    	textPaint.setTextSize(18 * density);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	
    	Rect bounds = new Rect();
    	textPaint.getTextBounds(notCroppableText, 0, notCroppableText.length(), bounds);
    	textWidth = textPaint.measureText(notCroppableText);
    	textHeight = bounds.height();
    	
    	// The controller's activity must be a CropActivity, or this cast throws
    	// ClassCastException.
    	pageOverlay = ((CropActivity)controller.getActivity()).pageOverlay;
	}
	
	@Override
	public boolean isOpaque() {
		return false;
	}

	public boolean handleTouch(int action, float x, float y) {
		// Only a down that lands on a handle claims the gesture; after a missed down, moves are
		// ignored because hitTestHandle clears dragging.
		if(action == MotionEvent.ACTION_DOWN) {
			dragging = true;
			return hitTestHandle(x, y);
		} else if(action == MotionEvent.ACTION_MOVE) {
			if(dragging)
				return moveHandle(x, y);
		} else if(action == MotionEvent.ACTION_UP) {
			dragging = false;
			return releaseHandle(x, y);
		} else if(action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
		}
		
		return false;
	}
	
	public boolean moveHandle(float touchX, float touchY) {
		// The settings are fetched on the first move of a drag and reused until releaseHandle
		// clears them; a page with no crop starts from the whole view size minus one pixel.
		if(activeHandle == 0 || pageData.source == null || !hasPage)
			return false;
		
		if(editedSettings == null) {
			editedSettings = pageData.source.getPage(pageData.pageNo);
			if(editedSettings.crop == null) {
				editedSettings.crop = new Rect();
				editedSettings.crop.bottom = (int)pageData.viewSize.y-1; 
				editedSettings.crop.right = (int)pageData.viewSize.x-1;
			}
		}
		
		// Keeps the crop at least three handles wide and tall: with handleSize 52 and the right
		// edge at 400, a left handle dragged to 300 stops at 244.
		float minSize = 3*handleSize;
		
		// Each corner handle falls into two of these four blocks, so handle 1 moves both the left
		// and the top edge.
		if(activeHandle == 1 || activeHandle == 4 || activeHandle == 6) {
			if(touchX < 0)
				touchX = 0;
			else if(touchX > cropRect.right - minSize)
				touchX = cropRect.right - minSize;

			// The stored crop is the pixel edge divided by the target scale and rounded: touchX
			// 301 with targetWidth 2 gives 151, which updateCropRect maps back to 302.
			editedSettings.crop.left = (int)((touchX/pageData.targetWidth)+0.5f);
			cropRect.left = touchX;
		}
		if(activeHandle == 1 || activeHandle == 2 || activeHandle == 3) {
			if(touchY < 0)
				touchY = 0;
			else if(touchY > cropRect.bottom - minSize)
				touchY = cropRect.bottom - minSize;
			editedSettings.crop.top = (int)((touchY/pageData.targetHeight)+0.5f);
			cropRect.top = touchY;
		}
		if(activeHandle == 3 || activeHandle == 5 || activeHandle == 8) {
			if(touchX < cropRect.left + minSize)
				touchX = cropRect.left + minSize;
			else if(touchX > pageData.tileOffset.x)
				touchX = pageData.tileOffset.x;
			editedSettings.crop.right = (int)((touchX/pageData.targetWidth)+0.5f);
			cropRect.right = touchX;
		}
		if(activeHandle == 6 || activeHandle == 7 || activeHandle == 8) {
			if(touchY < cropRect.top + minSize)
				touchY = cropRect.top + minSize;
			else if(touchY > pageData.tileOffset.y)
				touchY = pageData.tileOffset.y;
			editedSettings.crop.bottom = (int)((touchY/pageData.targetHeight)+0.5f);
			cropRect.bottom = touchY;
		}
		
		// Redraws the page overlay, not this view, on the next animation frame.
		ViewCompat.postInvalidateOnAnimation(pageOverlay);
		
		return true;
	}
	
	/**
	 * Each hit box is a square three handles wide, centered on the handle's position, which is the
	 * drawn handle grown by one handle size on every side. Boxes are tested in order from 1 to 8
	 * and the first match wins, so on a small crop where boxes overlap, the lower-numbered handle
	 * takes the touch.
	 */
	public boolean hitTestHandle(float touchX, float touchY) {
		if(!hasPage) {
			activeHandle = 0;
			return false;
		}
		
		if(pageData.source == null)
			return false;
		
		float leftThird = cropRect.left - handleHalf - handleSize;
		float widthThird = 3*handleSize;
		float topThird = cropRect.top - handleHalf - handleSize;
		float heightThird = 3*handleSize;
		
		// Top left
		if((touchX >= leftThird && touchY >= topThird) && 
				(touchX <= leftThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 1;
			return true;
		}
		
		float horizCenterThird = cropRect.left + cropRect.width()/2 - handleHalf - handleSize;
		float vertCenterThird = cropRect.top + cropRect.height()/2 - handleHalf - handleSize;
		
		// Top middle
		if((touchX >= horizCenterThird && touchY >= topThird) && 
				(touchX <= horizCenterThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 2;
			return true;
		}
		
		float rightThird = cropRect.right - handleHalf - handleSize;
		
		// Top right
		if((touchX >= rightThird && touchY >= topThird) && 
				(touchX <= rightThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 3;
			return true;
		}
		
		leftThird = cropRect.left - handleHalf - handleSize;
		
		// Middle left
		if((touchX >= leftThird && touchY >= vertCenterThird) && 
				(touchX <= leftThird + widthThird && 
				touchY <= vertCenterThird + heightThird)) {
			activeHandle = 4;
			return true;
		}
		
		// Middle right
		if((touchX >= rightThird && touchY >= vertCenterThird) && 
				(touchX <= rightThird + widthThird && 
				touchY <= vertCenterThird + heightThird)) {
			activeHandle = 5;
			return true;
		}
		
		leftThird = cropRect.left - handleHalf - handleSize;
		topThird = cropRect.bottom - handleHalf - handleSize;
		
		// Lower left
		if((touchX >= leftThird && touchY >= topThird) && 
				(touchX <= leftThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 6;
			return true;
		}
		
		horizCenterThird = cropRect.left + cropRect.width()/2 - handleHalf - handleSize;
		
		// Lower middle
		if((touchX >= horizCenterThird && touchY >= topThird) && 
				(touchX <= horizCenterThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 7;
			return true;
		}
		
		rightThird = cropRect.right - handleHalf - handleSize;
		
		// Lower right
		if((touchX >= rightThird && touchY >= topThird) && 
				(touchX <= rightThird + widthThird && 
				touchY <= topThird + heightThird)) {
			activeHandle = 8;
			return true;
		}
		
		// A miss clears dragging so that later moves in this gesture do nothing.
		activeHandle = 0;
		dragging = false;
		
		return false;
	}
	
	public boolean releaseHandle(float touchX, float touchY) {
		// The listener only hears about drags that actually moved a handle, because editedSettings
		// is set in moveHandle.
		if(cropListener != null && activeHandle != 0 && editedSettings != null) {
			// Notify listener
			cropListener.onCropChanged(this, editedSettings);
		}
		
		activeHandle = 0;
		// Clearing the settings makes the next drag fetch them again.
		editedSettings = null;
		return true;
	}
	
	public void updateCropRect() {
		boolean computed = false;
		
		if(pageData.source != null) {
			// This local pageData is the current page's PageSettings and hides the PageState
			// field, which this block reaches through this.pageData.
			PageSettings pageData = this.pageData.source.getPage(this.pageData.pageNo);
			if(pageData.hasCrop() && 
					!pageData.isFullPage((int)this.pageData.viewSize.x, (int)this.pageData.viewSize.y)) {
				// Stored crop units are scaled back to view pixels by the target scale.
				cropRect.left = this.pageData.targetWidth * pageData.crop.left; 
				cropRect.right = this.pageData.targetWidth * pageData.crop.right; 
				cropRect.top = this.pageData.targetHeight * pageData.crop.top; 
				cropRect.bottom = this.pageData.targetHeight * pageData.crop.bottom;
				
				computed = true;
			}
		}
		
		// With no crop, or one that covers the whole page, the rectangle spans the full page
		// extent.
		if(pageData.source != null && !computed) {
			cropRect.left = 0;
			cropRect.top = 0;
			cropRect.right = pageData.tileOffset.x;
			cropRect.bottom = pageData.tileOffset.y;
		}
		
		// Make sure the crop region fits the page area.
		if(pageData.tileOffset != null) {
			// A right or bottom edge of 0 is treated as unset and becomes the full extent; larger
			// values are clamped to that extent.
			if(cropRect.right == 0)
				cropRect.right = pageData.tileOffset.x;
			else if(cropRect.right > pageData.tileOffset.x)
				cropRect.right = pageData.tileOffset.x;
			
			if(cropRect.bottom == 0)
				cropRect.bottom = pageData.tileOffset.y;
			else if(cropRect.bottom > pageData.tileOffset.y)
				cropRect.bottom = pageData.tileOffset.y;
		}
	}
	
	public void setCropListener(CropListener listener) {
		this.cropListener = listener;
	}
	
	@Override
	public void setPageData(PageState data)
	{
		super.setPageData(data);
		
		if(data != null && data.source != null)
		{
			PageSettings pageSettings = data.source.getPage(data.pageNo);
			// hasPage decides whether handles or the not croppable notice are drawn and whether
			// touches are accepted.
			hasPage = pageSettings.pdf != null && pageSettings.pdf.isLoaded();
			if(pageSettings.crop != null) {
				// A zero right or bottom edge in the stored crop is replaced with the view size
				// minus one, which changes the settings object in place.
				if(pageSettings.crop.right == 0)
					pageSettings.crop.right = (int)data.viewSize.x-1;
				if(pageSettings.crop.bottom == 0)
					pageSettings.crop.bottom = (int)data.viewSize.y-1;
			}

			updateCropRect();
			
			pageOverlay.invalidate();
		}
	}
	
	public void drawCropOverlay(Canvas canvas) {
		if(pageData.source != null) {
			if(hasPage) {
				// These are the top-left corners of the handle squares, so each square is centered
				// on a crop edge or on its midpoint.
				float leftThird = cropRect.left - handleHalf;
				float rightThird = cropRect.right - handleHalf;
				float topThird = cropRect.top - handleHalf;
				float bottomThird = cropRect.bottom - handleHalf;
				float widthHalf = cropRect.width()/2;
				float heightHalf = cropRect.height()/2;
				
				// Top left
				canvas.save();
				canvas.translate(leftThird, topThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.translate(handleHalf, handleHalf);
				// The top-left and bottom-right handles also draw the border: from their centers,
				// these lines trace the left and top edges, and the later ones trace the bottom
				// and right edges.
				canvas.drawLine(0, 0, 0, cropRect.height(), strokePaint);
				canvas.drawLine(0, 0, cropRect.width(), 0, strokePaint);
				canvas.restore();
				
				// Top middle
				canvas.save();
				canvas.translate(leftThird+widthHalf, topThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Top right
				canvas.save();
				canvas.translate(rightThird, topThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Middle left
				canvas.save();
				canvas.translate(leftThird, topThird+heightHalf);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Middle right
				canvas.save();
				canvas.translate(rightThird, topThird+heightHalf);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Lower left
				canvas.save();
				canvas.translate(leftThird, bottomThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Lower middle
				canvas.save();
				canvas.translate(leftThird+widthHalf, bottomThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.restore();
				
				// Lower right
				canvas.save();
				canvas.translate(rightThird, bottomThird);
				canvas.drawRect(0, 0, handleSize, handleSize, fillPaint);
				canvas.translate(handleHalf, handleHalf);
				canvas.drawLine(0, 0, -cropRect.width(), 0, strokePaint);
				canvas.drawLine(0, 0, 0, -cropRect.height(), strokePaint);
				canvas.restore();
			} else {
				if(pageData.source != null) {
					int canvasWidth = getWidth();
					int canvasHeight = getHeight();
					float xPadding = 25*density;
					float yPadding = 25*density;
	
					// The background box reaches one full text width and height on each side of
					// the center, plus 25 density-scaled pixels of padding; the text is centered
					// horizontally, with its baseline at the vertical center.
					canvas.drawRect((canvasWidth/2-textWidth)-xPadding, (canvasHeight/2-textHeight)-yPadding, 
							(canvasWidth/2+textWidth)+xPadding, (canvasHeight/2+textHeight)+yPadding, backgroundPaint);
					canvas.drawText(notCroppableText, (canvasWidth/2), (canvasHeight/2), textPaint);
				}
			}
		}
	}
}
