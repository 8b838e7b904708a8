/*
 * Paged scroll view for cropping pages. It preloads both neighbouring pages, turns off the base
 * class's own touch handling, uses a black background and disables page offsets. Touches are not
 * scrolled or swiped: each one is moved into the displayed child's coordinates and handed to that
 * child as a CropOverlay. Steps forward or backward turn one page, bounded by the page
 * controller's count, and each relayout schedules a redraw of cropOverlay when it is set.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.ui.views.CropOverlay;
import com.quabevel.mobilesheetspro.ui.views.CropPageOverlay;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class CropViewPager extends PagedScrollView {
	public CropPageOverlay cropOverlay;

	public CropViewPager(Context context) {
		super(context);
		
		preloadNext = true;
		preloadPrevious = true;
		touchEventsEnabled=false;
		
		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		this.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		
		offsetsEnabled = false;
	}
	
	@Override
	protected boolean isTextureLimited() {
		return true;
	}
	
	@Override
	public boolean hasNextPage() {
		// True while the current index is below the last index, e.g. page 3 of 5 (index 3 < 4).
		return pageController.getCurrentPage() < pageController.getPageCount()-1;
	}
	
	@Override
	public boolean hasPreviousPage() {
		return pageController.getCurrentPage() > 0;
	}
	
	@Override
	public float getViewHeight() {
		return getHeight();
	}
	
	@Override
	public boolean stepForward()  {
		return turnToNextPage();
	}
	
	@Override
	public boolean stepBackward() {
		return turnToPreviousPage();
	}
	
	@Override
	protected void onLayout (boolean changed,int l,int t,int r,int b) {
		super.onLayout(changed,l,t,r,b);
		if(cropOverlay!=null) {
			ViewCompat.postInvalidateOnAnimation(cropOverlay);
		}
	}
	
	@Override
	protected void onSwipeUp() {

	}
	
	@Override
	protected void onSwipeDown() {

	}
	
	@Override
	protected void handleTouchUp(MotionEvent e) {
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final ViewGroup view = getDisplayedView();
		
		if(view!=null) {
			// Event coordinates are relative to this pager, so subtracting the child's left and
			// top gives overlay-local values, e.g. x 300 over a child at left 100 arrives as 200.
			float x = event.getX();
			float y = event.getY();
			((CropOverlay)view).handleTouch(event.getAction(),x-view.getLeft(), y-view.getTop());
		}
		
		// Returning true consumes every event, so the rest of the gesture keeps arriving here.
		return true;
	}
	
	@Override
	public void onPageMeasured(PageView pageView) {
		
	}
}
