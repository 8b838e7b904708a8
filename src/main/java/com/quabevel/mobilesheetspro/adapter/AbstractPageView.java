/*
 * Shows pages from an adapter as PageView children and turns touch, mouse, pinch and fling input
 * into page turns, overlay actions, zoom changes and scrolling. Children are kept in a sparse map
 * keyed by page index, and a recycle list supplies views that the adapter can reuse. Scrolling is
 * done by two Scrollers: run() adds each frame's movement to offsetX/offsetY, requests layout and
 * reschedules itself through scrollRunner. attachController must be called before input arrives,
 * because the touch, size and tap paths dereference pageController and touchActions without null
 * checks. Subclasses supply paging through stepForward/stepBackward and
 * hasNextPage/hasPreviousPage, and may override hooks such as onPageSelected, onSwipeUp and
 * isTextureLimited.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.core.TapZoneHandler;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;
import com.quabevel.mobilesheetspro.ui.common.TouchZoomDetector;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The Runnable side of this class is run(), the per-frame scroll step; the gesture listener
 * methods receive events that onTouchEvent forwards to gestureDetector and scaleDetector.
 */
public abstract class AbstractPageView extends AdapterView<Adapter> implements Runnable, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Animation stepped by run(); when both scrollers are active, this one advances first and
	 * flingScroller waits until it finishes.
	 */
	protected final Scroller scroller;
	/**
	 * Uses a linear interpolator, so the travel per frame is constant; scrollTo and scrollByDelta
	 * start it at 0,0, so lastFlingX/Y must be zeroed beforehand for run()'s deltas to add up to
	 * the full distance.
	 */
	protected final Scroller flingScroller;
	/**
	 * Long press is disabled here because long presses are timed by longPressRunnable, which
	 * canStartLongPress and onScroll can control.
	 */
	protected final GestureDetector gestureDetector;
	final int longPressDelay = 500;
	private static final long LONG_TAP_TIMEOUT = 500L;
	/**
	 * Scheduled after every run() step that moved a scroller and after a scroll is started, so
	 * animation continues while a scroller is unfinished.
	 */
	protected PostOnceRunner scrollRunner;
	/**
	 * Spacing between pages; it becomes a pixel value after the first attachController, e.g. xdpi
	 * 320 gives density 2 and 20 becomes 40.
	 */
	public int pageGap = 20;
	/**
	 * Pending displacement, fed by run()'s scroller deltas and by the pinch pivot math; it is
	 * zeroed at pinch start, by resetOffsets and on touch zoom.
	 */
	public int offsetX, offsetY;
	/**
	 * Largest finger travel, compared separately on each axis in handleTouchUp, for a touch-up to
	 * still count as a tap; the first attach scales it by the tap zone density, e.g. 1.5 gives
	 * (int)(225 + 0.5) = 225.
	 */
	int tapSlop = 150;
	int scrollSlop = 15;
	public int lastScrollerX, lastScrollerY;
	public int lastFlingX, lastFlingY;
	/**
	 * Zoom limits relative to the page's unscaled size; minZoom applies only when zooming below
	 * 100% is allowed, otherwise onScale uses 1.0.
	 */
	protected float minZoom = 0.5f;
	protected float maxZoom = 3.0f;
	/**
	 * onFling ignores a fling only when both velocity components are below their minimums, or when
	 * both travel distances are below theirs; the first attach scales all four by the tap zone
	 * density.
	 */
	protected float minFlingDistanceX = 100.0f;
	protected float minFlingDistanceY = 100.0f;
	protected float minFlingVelocityX = 125.0f;
	protected float minFlingVelocityY = 125.0f;
	/**
	 * Page that pinch zoom acts on, set in onScaleBegin except in view mode 1, where the existing
	 * value is kept; it is cleared once touch zoom takes over.
	 */
	protected PageView zoomedPage = null;
	protected TapZoneHandler touchActions = null;
	/**
	 * Amount of accumulated pinch scale change that moves the display counters one step when the
	 * locked song uses the counter scale behavior.
	 */
	static float zoomStep = 0.03f;

	/**
	 * Live page views keyed by page index; findPageAt looks only at the current page and its two
	 * neighbours.
	 */
	protected final SparseArray<PageView> childViews = new SparseArray<PageView>(3);
	/**
	 * Views handed to the adapter for reuse by getCached, taken from the head and only while
	 * recyclingEnabled is set.
	 */
	protected final LinkedList<PageView> recycledViews = new LinkedList<PageView>();

	protected boolean scaling = false;
	protected SheetController pageController = null;
	protected SheetViewController readerController = null;
	protected ScaleGestureDetector scaleDetector = null;
	/**
	 * True between onScaleBegin and onScaleEnd; while it is set, events are not fed to
	 * gestureDetector and taps are not processed.
	 */
	protected boolean pinching = false;
	protected boolean pinchCancelled = false;
	protected boolean touchActive;
	/**
	 * onTouchEnded clears this flag and, when it was set, runs handleTouchUp; isBusy also reports
	 * it.
	 */
	protected boolean tapPending = false;
	protected TouchZoomDetector touchZoomDetector;
    /**
     * xdpi / 160; 0 means the first attachController has not yet converted the sizes below to
     * pixels.
     */
    protected float density = 0.0f;
	/**
	 * Set for page jumps of more than one page and by resetOffsets, to signal that the layout must
	 * be redone.
	 */
	protected boolean layoutPending;
	/**
	 * When currentMode differs from defaultMode, handlePageTap reapplies the system UI visibility
	 * on each tap.
	 */
	protected int currentMode = 0;
	protected int defaultMode = 1;
	/**
	 * Set after a mouse button event so that the touch that follows within 1000 ms of
	 * lastButtonTime is dropped once.
	 */
	protected boolean ignoreNextTouch = false;
	protected long lastButtonTime = 0;
	protected boolean scrollPending;
	private boolean panning = false;
	protected boolean inputLocked = false;
	protected boolean touchEventsEnabled = true;
	/**
	 * Computed by setScrollTarget and then sign-inverted before layout is requested.
	 */
	protected int pendingScrollOffset = 0;
	/**
	 * Width in pixels of the left and right strips where a tap turns the page, taken from the tap
	 * zone handler at attach time.
	 */
	protected float edgeWidth = 0.0f;
    /**
     * Uptime of the last start and end toasts; a new toast is shown only when more than 3000 ms
     * have passed since the previous one.
     */
    protected long lastStartMessageTime = 0;
    protected long lastEndMessageTime = 0;
	protected Adapter adapter;
	protected IntList intBuffer = new IntList(128);
    /**
     * Added to with addPendingRunnable; stopScrolling discards them all.
     */
    protected ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();
    protected boolean flinging = false;
    protected boolean touchZooming = false;
    /**
     * Zoom and page position recorded at pinch start, so onTouchEvent can undo a pinch when the
     * touch zoom detector takes over.
     */
    protected float zoomAtScaleStart = 1.0f;
    protected int zoomPageLeft = 0;
    protected int zoomPageTop = 0;
	/**
	 * Margin kept between a scroll target and the view edges; the first attach multiplies it by
	 * density.
	 */
	protected float scrollEdgeZone = 150.0f;
	/**
	 * Where the current touch went down; handleTouchUp measures the tap slop from here.
	 */
	protected float downX = 0.0f;
	protected float downY = 0.0f;
	/**
	 * A long press timer is armed in onDown; longPressX/Y is where it started, and moving
	 * moveThreshold away cancels it.
	 */
	protected boolean longPressPending = false;
	protected float longPressX = 0.0f;
	protected float longPressY = 0.0f;
	protected float moveThreshold = 5.0f;
	protected boolean resetPending = false;


	/**
	 * One-shot override: getNextTurnDuration returns turnDuration once and then falls back to 400
	 * ms.
	 */
	protected boolean turnDurationOverride = false;
	protected int turnDuration = 400;
	/**
	 * Set when a long press opened the overlay, so the tap-up that follows is not also handled as
	 * a tap; it is reset on each ACTION_DOWN.
	 */
	protected boolean pageTurnTriggered = false;
	/**
	 * Wall-clock time of the last pinch end; touch-ups within 500 ms of it skip handleTouchUp.
	 */
	protected long lastScaleEndTime = 0;

	/**
	 * Read and cleared together by consumeResetRequest, so each request is reported once.
	 */
	protected boolean resetRequested = false;
    /**
     * Running sum of scale factor minus 1 for counter-mode pinches; whole zoomStep amounts are
     * removed and the remainder carries over to the next pinch event.
     */
    protected float pinchAccumulator = 0.0f;

	public AbstractPageView(Context context) {
		super(context);
		// The background is set from the current settings right away, before any controller is
		// attached.
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this);
		this.gestureDetector.setIsLongpressEnabled(false);
		scrollRunner = new PostOnceRunner(this, this);
		this.flingScroller = new Scroller(context, new LinearInterpolator());
        updateBackground();
	}

	public void refreshSections() {
    	// Re-reads the annotation layer of every live page from its source's page settings; a page
    	// whose settings are missing keeps its old annotations.
    	int count = childViews.size();
    	for(int i=0; i<count; i++) {
    		PageView view = childViews.valueAt(i);
    		PageState data = view.getPageData();
			if(data.source != null) {
				PageSettings page = data.source.getPage(data.pageNo);
                if(page != null) {
                    if(page.annotations == null) data.annotations = null;
                    else {
                        // An index past the last layer falls back
                        // to layer 0.
                        if(data.layerIndex >= page.annotations.size()) data.layerIndex = 0;
                        data.annotations = page.annotations.getLayer(data.layerIndex);
                    }
                }
            }
    	}
    }

	public boolean separatesSongs() {
		return ScoreSettings.separateSongsInTwoPage;
	}

    public void updateBackground() {
        ColorDrawable d = null;
        // Only the tinted background mode outside night mode gets a fixed colour, one for each
        // tone 0 to 3; any other tone or setting gives a null drawable, which removes the
        // background.
        if(ScoreSettings.bkColor == 1 && !ScoreSettings.nightMode) {
            switch(ScoreSettings.pageColorTone) {
                case 0:
                    d = new ColorDrawable(Color.WHITE);
                    break;
                case 1:
                    d = new ColorDrawable(0xFFFFF2D1);
                    break;
                case 2:
                    d = new ColorDrawable(0xFFD9D9D9);
                    break;
                case 3:
                    d = new ColorDrawable(0xFFDEDEFF);
                    break;
                default:
                    d = null;
                    break;
            }
        }
        setBackgroundDrawable(d);
    }

    public void showEndMessage() {
        // With a multi-song setlist the setlist message wins; for a single song the message shows
        // only if it has several pages or will repeat or load the next song. Example: a call 1000
        // ms after the last toast shows nothing.
        Song song = pageController.getCurrentSong();
        if(song == null) return;
        if(SystemClock.uptimeMillis() - lastEndMessageTime > 3000) {
            lastEndMessageTime = SystemClock.uptimeMillis();

            if(pageController.getSetlist().songs.size() > 1) {
    			AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_setlist), Toast.LENGTH_SHORT);
            }
            else if(song.totalPages > 1 || (ScoreSettings.repeatMode && LibrarySettings.autoLoadNextSong)) {
    			AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_song), Toast.LENGTH_SHORT);
            }
        }
    }

    public void showStartMessage() {
        // Same throttle and setlist rule as showEndMessage, but a single song needs more than one
        // page, because repeat settings do not apply to the start.
        Song song = pageController.getCurrentSong();
        if(song == null) return;
        if(SystemClock.uptimeMillis() - lastStartMessageTime > 3000) {
            lastStartMessageTime = SystemClock.uptimeMillis();

            if(pageController.getSetlist().songs.size() > 1) {
    			AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_setlist), Toast.LENGTH_SHORT);
            }
            else if(song.totalPages > 1) {
    			AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_song), Toast.LENGTH_SHORT);
            }
        }
    }

	public abstract boolean stepForward();

	public abstract boolean stepBackward();

	/**
	 * True where a page turn would wrap within the pages shown; views that can't loop say no.
	 */
	public boolean isLoopEnabled() {
		return false;
	}

	/**
	 * Called when the pages' data changed under the view.
	 */
	public void onDataChanged() {
	}

	public boolean consumeResetRequest() {
		boolean result = resetRequested;
		resetRequested = false;
		return result;
	}

	@SuppressLint("InlinedApi")
	public void attachController(SheetController host, boolean useScaleDetector) {
		this.pageController = host;
		if(host instanceof SheetViewController)
			this.readerController = (SheetViewController)host;

		if(useScaleDetector) {
			// Quick scale and stylus scale are turned off on devices that support them, so that
			// only a two-finger pinch reaches onScale.
			scaleDetector = new ScaleGestureDetector(getContext(), this);
			if(DeviceCapabilities.supportsQuickScale())
				scaleDetector.setQuickScaleEnabled(false);
			if(DeviceCapabilities.supportsStylusScale())
				scaleDetector.setStylusScaleEnabled(false);
		}

		// density stays 0 until the first attach, which alone scales the edge zone, slops, gap and
		// thresholds; a later attach keeps their pixel values.
		boolean unscaled = density == 0;
		// xdpi is used rather than the density bucket, so the gap and edge zone follow the
		// physical pixel pitch.
		density = getContext().getResources().getDisplayMetrics().xdpi / 160.0f;
		if(unscaled)
			scrollEdgeZone *= density;

        // A new tap zone handler is built on every attach, so edgeWidth always matches the current
        // controller.
        touchActions = new TapZoneHandler(this.pageController);
		edgeWidth = touchActions.getSmallZoneSize();

		float zoneDensity = touchActions.getDensity();
		if(unscaled) {
			tapSlop = (int)(tapSlop * zoneDensity + 0.5f);
			scrollSlop = (int)(scrollSlop * zoneDensity + 0.5f);
			// The page gap is scaled by display density, while the slops and fling limits use the
			// tap zone density.
			pageGap = (int)(pageGap * density + 0.5f);
			moveThreshold *= zoneDensity;

			minFlingDistanceX *= zoneDensity;
			minFlingDistanceY *= zoneDensity;
			minFlingVelocityX *= zoneDensity;
			minFlingVelocityY *= zoneDensity;
		}

		if (readerController != null)
			touchZoomDetector = new TouchZoomDetector(this.getContext(), new PageTapListener(this));
	}

	public PageView findPageAt(float x, float y) {
		// Tries the current page, then the next, then the previous one; edges count as inside, and
		// null means the point is on none of them, for example in the page gap.
		int page = this.pageController.getCurrentPage();
		PageView pageView = childViews.get(page);

		if(pageView != null && pageView.getLeft() <= x && pageView.getRight() >= x && pageView.getTop() <= y && pageView.getBottom() >= y)
			return pageView;
		else {
			pageView = childViews.get(page+1);
			if(pageView != null && pageView.getLeft() <= x && pageView.getRight() >= x && pageView.getTop() <= y && pageView.getBottom() >= y)
				return pageView;
		}

		pageView = childViews.get(page-1);
		if(pageView != null && pageView.getLeft() <= x && pageView.getRight() >= x && pageView.getTop() <= y && pageView.getBottom() >= y)
			return pageView;

		return null;
	}

	public abstract boolean hasNextPage();

	public abstract boolean hasPreviousPage();

	public PageView getPageView(int page) {
		return childViews.get(page);
	}

	public boolean goToPage(int pageNo) {
        // The distance is measured before the move; e.g. going from page 3 to 7 gives 4, so the
        // layout is marked for a full redo instead of a neighbour shift.
        int diff = Math.abs(pageNo - pageController.getCurrentPage());
		if(this.pageController.moveToPage(pageNo)) {
            if(diff > 1) this.layoutPending = true;
            onPageSelected(pageNo);
			this.requestLayout();
			return true;
		}
		return false;
	}

	public boolean isCurrentPage(int page) {
		return this.pageController.getCurrentPage() == page;
	}


	public void onLayoutReady() {

	}

	public void onViewsUpdated() {

	}

	public boolean isReady() {
		return true;
	}

	public boolean isTurningPage() {
		return false;
	}

	protected void onPageSelected(int page) {
	}

	public void stopScrolling() {
        // Queued runnables are dropped even if nothing was flinging; a stopped fling gets one more
        // scheduled step.
        pendingRunnables.clear();
		if(!flingScroller.isFinished()) {
			flingScroller.forceFinished(true);
			scrollRunner.schedule();
		}
	}

    public void resetTurnDuration() {
        turnDurationOverride = false;
        turnDuration = 400;
    }

	@Override
	public Adapter getAdapter() {
		return this.adapter;
	}

	// Off while the reader tears down an old page view, so that none of its views is reused.
	static boolean recyclingEnabled = true;

	public static void disableRecycling() {
		recyclingEnabled = false;
	}

	public static void enableRecycling() {
		recyclingEnabled = true;
	}

	View getCached() {
		// Returns null while recycling is off or the list is empty, so getOrCreatePageView then
		// asks the adapter for a new view.
		if (!recyclingEnabled || recycledViews.size() == 0) return null;
		return recycledViews.removeFirst();
	}

	public SparseArray<PageView> getChildViews() {
		return childViews;
	}

	public PageView getDisplayedView() {
		return this.childViews.get(this.pageController.getCurrentPage());
	}

	protected int getNextTurnDuration() {
		// Example: after setTurnDuration(250), the next call returns 250 and clears the override,
		// and the one after it returns 400.
		int result;
		if (!turnDurationOverride) result = 400;
		else {
			result = turnDuration;
			turnDurationOverride = false;
		}
		return result;
	}

	public TapZoneHandler getTouchActionManager() {
		return this.touchActions;
	}

	public float getViewHeight() {
		// The height doubles only when half pages show in landscape and the controller is reversed.
		return ScoreSettings.showHalfLandscape && pageController.isReversed() ? getHeight() * 2 : getHeight();
	}

	public float getViewWidth() {
		return getWidth();
	}

	public void stopFlingAndReset() {
		// Only offsetY is cleared along with the fling tracking; offsetX is left as it is.
		if(!this.flingScroller.isFinished()) {
			this.flingScroller.forceFinished(true);
			this.lastFlingY = 0;
			this.lastFlingX = 0;
			this.offsetY = 0;
		}
	}

	public void requestReset() {
		this.resetPending = true;
	}

	public void invalidateChildViews() {
		int count = childViews.size();
		for(int i=0; i<count; i++) {
			PageView view = childViews.valueAt(i);
			view.invalidateBuffer();
			view.invalidate();
		}
	}

	protected boolean canStartLongPress() {
		// Long press is armed only where handleLongPress can act, i.e. outside performance mode
		// with overlay click mode 1.
		return !ScoreSettings.performanceMode && ScoreSettings.overlayClickMode == 1;
	}

	public boolean onDown(MotionEvent event) {
		if(!inputLocked) {
			// Returns true even when input is locked, because a GestureDetector only reports a
			// gesture's later events when onDown accepts it.
			PageView view = this.findPageAt(event.getX(), event.getY());
			PageState state = view == null ? null : view.getPageData();

			boolean handled = false;
			// Try to take care of the event regardless
			// so it doesn't activate long press or anything else.
			if(this.readerController != null && state != null) {
				PageState data = view.getPageData();
				if(data.bitmap != null) {
					if(this.readerController.getOverlayController().getSmartButtons().handleLongPress(event.getX(), event.getY(), view) || this.readerController.getOverlayController().getLinkTouchHandler().onLongPress(event.getX(), event.getY(), view))
						handled = true;
				}
			}

			// The long press is timed from this down event and cancelled by movement in onScroll,
			// by a pinch start, or by the touch ending.
			if (!handled && canStartLongPress()) {
				longPressX = event.getX();
				longPressY = event.getY();
				postDelayed(longPressRunnable, LONG_TAP_TIMEOUT);
				longPressPending = true;
			}
		}
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		// No page action is taken during a pinch, input lock or panning; the event is still
		// reported as consumed.
		if (!pinching && !inputLocked && !panning) {
			if (Math.abs(velocityX) < this.minFlingVelocityX && Math.abs(velocityY) < this.minFlingVelocityY)
				return true;

			if (event2 != null && event1 != null) {
				float distanceY = event2.getY() - event1.getY();
				float distanceX = event2.getX() - event1.getX();

				if (Math.abs(distanceX) < this.minFlingDistanceX && Math.abs(distanceY) < this.minFlingDistanceY) {
				} else {
					// The flag stays set until the touch ends and keeps onSingleTapUp and
					// handleTouchUp from treating the lift as a tap.
					flinging = true;
					// Direction codes: 2 is a rightward swipe (back), 1 leftward (forward), 3 up,
					// 4 down and 0 diagonal; vertical swipes only count above 5000 px/s.
					int direction = getSwipeDirection(distanceX, distanceY);
                    switch (direction) {
                        case 2: {
                            if (touchActions == null || touchActions.getSwipeToTurnEnabled())
                                pageController.canScrollBackward();
                            break;
                        }
						case 1:
							if (touchActions == null || touchActions.getSwipeToTurnEnabled())
								pageController.canScrollForward();
							break;
						case 3:
							if (Math.abs(velocityY) > 5000)
							{
								onSwipeUp();
							}
							break;
						case 4:
							if (Math.abs(velocityY) > 5000)
								onSwipeDown();
							break;
						case 0:
							// A diagonal fling shows the overlay only in overlay click mode 2,
							// when it is hidden, and outside performance mode.
							if (readerController != null && ScoreSettings.overlayClickMode == 2 && !readerController.getOverlayController().isVisible() && !ScoreSettings.performanceMode)
								readerController.getOverlayController().show();
							break;
                    }
				}

			}
		}
		
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
        View child;
		// Every child is cast to PageView, so only PageViews may be added; each one is measured
		// with an unspecified spec.
		for(int i=0; i<count; i++) {
			child = getChildAt(i);
			measurePage((PageView)child);
		}
	}

	public boolean onScale(ScaleGestureDetector detector) {
		// A pinch that starts while touch zoom is active, or with no target page, is dropped and
		// the pinch flags are cleared.
		if (zoomedPage == null || touchZooming) {
			pinching = false;
			pinchCancelled = false;
			return false;
		}

        PageState state = zoomedPage.getPageData();
        // Returning false with nothing to zoom leaves the scale detector to keep accumulating its
        // factor.
        if(state.source == null || state.tileOffset == null) return false;

        float width = state.tileOffset.x;
        float height = state.tileOffset.y;
		if (width != 0 && height != 0) {
			// Counter mode: for a locked song, pinching steps the display counters instead of
			// zooming. Example: factors 1.02 then 1.02 sum to 0.04, giving one +1 step with 0.01
			// carried over.
			if (state.source.hasLockedSong() && ChordSettings.scaleBehavior == 1) {
                pinchAccumulator += detector.getScaleFactor() - 1.0f;
                if (Math.abs(pinchAccumulator) < zoomStep) return true;
                PdfHandle handle = state.source.songs.get(0);
                DisplaySettings ds = handle.getBookmarks();
                int delta = 1;
                boolean invalidate = false;
                while(pinchAccumulator >= zoomStep) {
                    pinchAccumulator -= zoomStep;
                    invalidate |= adjustCounters(ds, delta);
                }

                delta = -1;
                while(pinchAccumulator <= -zoomStep) {
                    pinchAccumulator += zoomStep;
                    invalidate |= adjustCounters(ds, delta);
                }

                // The page is refreshed only when at least one counter actually changed.
                if(invalidate && readerController != null) {
                    readerController.refreshPageView(false);
                }
            } else {
                // Scale behavior 0 locks zoom for a locked song; the pinch is consumed but has no
                // effect.
                if (ChordSettings.scaleBehavior == 0 && state.source.hasLockedSong()) return true;

                // Make zoom relative to high quality scale if necessary
                float qualityScale = 1.0f;
                if (ScoreSettings.allowHighQualityZoom)
                    qualityScale = pageController.getZoomScale(state.source, state.requestId, state.pageNo);
                // With high-quality zoom the tile is rendered at qualityScale times the page size,
                // so limits are measured against the unscaled size. Example: tile 2000 wide and
                // quality 2 give 1000, so zoom is clamped between 1000*1.0/2000 = 0.5 and
                // 1000*3/2000 = 1.5.
                float actualWidth = state.tileOffset.x / qualityScale;
                float actualHeight = state.tileOffset.y / qualityScale;
                float currZoom = zoomedPage.getZoom();
                float minZoom = 1.0f;
                if (ScoreSettings.allowZoomLess100)
                    minZoom = this.minZoom;

                float newZoom = detector.getScaleFactor() * currZoom;
                if (width * newZoom < actualWidth * minZoom)
                    newZoom = actualWidth * minZoom / width;
                else if (height * newZoom < actualHeight * minZoom)
                    newZoom = actualHeight * minZoom / height;
                else if (width * newZoom > actualWidth * this.maxZoom)
                    newZoom = actualWidth * this.maxZoom / width;
                else if (height * newZoom > actualHeight * this.maxZoom)
                    newZoom = actualHeight * this.maxZoom / height;

                // On texture-limited views, a portrait page is capped so that its area times the
                // zoom stays within the fixed product limit.
                if (this.isTextureLimited()) {
                    float dimensionProduct = actualWidth * actualHeight;
                    if (dimensionProduct * newZoom > 16777216 && actualHeight > actualWidth) {
                        newZoom = 16777216 / dimensionProduct;
                    }
                }

                zoomedPage.setZoom(newZoom);

                // Pivot from the focus point
                float factor = 1 - newZoom / currZoom;
                int focusX = (int) detector.getFocusX() - (zoomedPage.getLeft() + this.offsetX);
                int focusY = (int) detector.getFocusY() - (zoomedPage.getTop() + this.offsetY);
                this.offsetX = (int) (this.offsetX + focusX * factor);
                this.offsetY = (int) (this.offsetY + focusY * factor);
                this.requestLayout();
            }
			return true;
        }

		return false;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if(pageController == null) return false;
		// A pinch cancels a pending long press, so two fingers held still do not open the overlay.
		if (longPressPending) {
			removeCallbacks(longPressRunnable);
			longPressPending = false;
		}

		if(pageController.getViewMode() != 1) zoomedPage = this.childViews.get(this.pageController.getCurrentPage());
		if(zoomedPage == null) return false;
		// Zoom and position at pinch start, restored by onTouchEvent if touch zoom takes over
		// during the gesture.
		zoomAtScaleStart = zoomedPage.getZoom();
		zoomPageLeft = zoomedPage.getLeft();
		zoomPageTop = zoomedPage.getTop();
		pinching = true;
		pinchCancelled = false;
		offsetY = 0;
		offsetX = 0;
		if(!flingScroller.isFinished()) {
			this.flingScroller.forceFinished(true);
			// Moving the final Y to the current Y makes isPastTop, isPastBottom and
			// getVerticalPosition stop counting leftover fling distance.
			flingScroller.setFinalY(flingScroller.getCurrY());
		}
		scaling = true;
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		pinching = false;
		// Uses wall-clock time, the same clock as the 500 ms check in onTouchEnded.
		lastScaleEndTime = System.currentTimeMillis();
	}

	public boolean isScrolling() {
		return !this.scroller.isFinished();
	}

	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e2 == null || e1 == null) {
			return true;
		}

		// While the finger stays within moveThreshold of the long press origin, the scroll is
		// consumed; further movement cancels the long press and returns false.
		if(longPressPending) {
			float diffX = Math.abs(longPressX - e2.getX());
			float diffY = Math.abs(longPressY - e2.getY());
			if(diffX >= this.moveThreshold || diffY >= this.moveThreshold) {
				removeCallbacks(longPressRunnable);
				longPressPending = false;
			} else {
				return true;
			}
		}

		return false;
	}

	public boolean isPanningEnabled() {
		return this.panning && !ScoreSettings.performanceMode;
	}

	public void onShowPress(MotionEvent event) {

	}

	public boolean onSingleTapUp(MotionEvent event) {
		PageView view;
		// Taps are ignored after a fling, during touch zoom, or when a long press has just
		// triggered an action.
		if (!inputLocked && !flinging && !touchZooming && !pageTurnTriggered) {
            float x = event.getX();
            float y = event.getY();
            view = findPageAt(x, y);
            if (view != null) {
                float imgX, imgY;
                PageState data = view.getPageData();
                if (data != null) {
                    // Converts the tap into page-relative fractions: remove the image offset and
                    // page left, add the crop origin, then divide by the image scale and the
                    // target size. Example: x 300, left 100, no offset or crop, scale 1, width 800
                    // gives 0.25.
                    imgX = x - (view.getImageOffsetX()) - view.getLeft() + data.bounds.left;
                    imgX /= view.getImageScaleX();
                    imgX /= data.targetWidth;

                    imgY = y - view.getTop() + data.bounds.top;
                    imgY /= view.getImageScaleY();
                    imgY /= data.targetHeight;
                    if (handlePageTap(event, view, imgX, imgY)) return true;
                }
            }
            // An active overlay tool or selection, or panning in view mode 1, consumes the tap
            // before the tap zones see it.
            if (readerController != null && (readerController.getOverlayController().hasActiveTool() || readerController.getOverlayController().hasActiveSelection()))
                return true;
           	if(pageController != null && pageController.getViewMode() == 1 && isPanningEnabled()) return true;

            // Checks run in this order: configured tap zones first, then the left and right edge
            // strips, then the centre, which toggles the overlay or, in performance mode, turns
            // the page forward.
            if (touchActions.handleTap(event, getWidth(), getHeight())) return true;
            if(event.getX() < edgeWidth) {
	            if (touchActions.getTapToTurnEnabled())
                    pageController.canScrollBackward();
            }
            else if(event.getX() > (getWidth() - edgeWidth)) {
	            if (touchActions.getTapToTurnEnabled())
                    pageController.canScrollForward();
            }
            else {
                if(this.readerController != null && !ScoreSettings.performanceMode && (ScoreSettings.overlayClickMode == 0 || readerController.getOverlayController().isVisible())) {
                    this.readerController.getOverlayController().toggle();
                }
                else if(this.readerController != null && ScoreSettings.performanceMode && touchActions.getTapToTurnEnabled())
                    pageController.canScrollForward();
            }
		}
		
		return true;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		int pageWidth = (int) getViewWidth();
		// Children get the view width but a height that includes the controller's extra top and
		// bottom areas.
		int pageHeight = height + (pageController.getExtraTop() + pageController.getExtraBottom());
		PageView child;
		int count = childViews.size();
		for(int i=0; i<count; i++) {
			child = childViews.valueAt(i);
			child.setPageSize(pageWidth, pageHeight);
		}
	}

	final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (getDisplayedView() != null)
				handleLongPress();
		}
	};

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored entirely while the controller is busy or touch events are disabled;
		// returning false lets the event go elsewhere.
		if (!touchEventsEnabled || pageController.isBusy()) return false;

		// Mouse buttons are handled before any touch logic; the touch copy that follows within
		// 1000 ms is then dropped once.
		if (!this.inputLocked && this.handleMouseButton(event))
			return true;
		else if (ignoreNextTouch && (SystemClock.uptimeMillis() - lastButtonTime < 1000L)) {
			ignoreNextTouch = false;
			return false;
		}

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			pageTurnTriggered = false;
			touchActive = true;
			lastButtonTime = SystemClock.uptimeMillis();
			flinging = false;
			downX = event.getX();
			downY = event.getY();
		}

		if (touchZoomDetector != null) {
			// Once touch zoom is detected it stays in effect, through the |=, until onTouchEnded
			// clears it; any pinch offsets are dropped.
			touchZooming |= touchZoomDetector.onTouchEvent(event);

            if (touchZooming) {
                offsetX = offsetY = 0;
                pinching = false;
                pinchCancelled = false;
            }
        }

		// Recorded before the scale detector sees this event, so the event that ends a pinch still
		// bypasses gestureDetector and the tap path.
		boolean wasPinching = pinching;

		if (!inputLocked && !ScoreSettings.performanceMode)
			if (scaleDetector != null)
				scaleDetector.onTouchEvent(event);

        // Touch zoom takes over from a pinch: the pinch zoom is undone and the offsets move the
        // page back to where it was when the pinch began.
        if(touchZooming && zoomedPage != null) {
            zoomedPage.setZoom(zoomAtScaleStart);
            offsetX = zoomPageLeft - zoomedPage.getLeft();
            offsetY = zoomPageTop - zoomedPage.getTop();
            zoomedPage = null;
        }
		if (!wasPinching) {
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && tapPending && !inputLocked) {
				if(readerController != null)
					readerController.getOverlayController().getLinkTouchHandler().clearLongPress();
			}
			gestureDetector.onTouchEvent(event);
		}

		// Every ACTION_UP ends the gesture, whether or not it was a pinch.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			onTouchEnded(event, wasPinching);
		}
		return true;
	}

	public boolean isBusy() {
		return this.tapPending || !flingScroller.isFinished();
	}

	protected boolean handleMouseButton(MotionEvent event) {
		// Only mouse-source events count, and only when USB mouse support is on; button states are
		// compared exactly, so chords of buttons are not treated as clicks.
		if (!(AppSettings.enableUsbMouse && event.getSource() == InputDevice.SOURCE_MOUSE))
			return false;

		// Primary normally turns the page forward and secondary backward; swapping the clicks
		// reverses this, and pedal mode presses the pedals instead. Actions fire on ACTION_DOWN
		// only.
		if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				if(AppSettings.swapMouseClicks) {
					if (AppSettings.treatMouseAsPedal && readerController != null)
						this.pageController.getHost().pedalController.pressPedal1();
					else
						this.pageController.canScrollBackward();
				} else {
					if (AppSettings.treatMouseAsPedal && readerController != null)
						this.pageController.getHost().pedalController.pressPedal2();
					else
						this.pageController.canScrollForward();
				}
			}
			lastButtonTime = SystemClock.uptimeMillis();
			ignoreNextTouch = true;
			return true;
		} else if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				if(AppSettings.swapMouseClicks) {
					if (AppSettings.treatMouseAsPedal && readerController != null)
						this.pageController.getHost().pedalController.pressPedal2();
					else
						this.pageController.canScrollForward();
				}
				else {
					if (AppSettings.treatMouseAsPedal && readerController != null)
						this.pageController.getHost().pedalController.pressPedal1();
					else
						this.pageController.canScrollBackward();
				}
			}
			lastButtonTime = SystemClock.uptimeMillis();
			ignoreNextTouch = true;
			// The secondary button is also passed to the base class's touch handling instead of
			// just being consumed.
			return super.onTouchEvent(event);
		} else if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				// The middle button moves to the next song only when the controller flags that one
				// is available.
				if(pageController.hasNextSongFlag())
					this.pageController.goToNextSong(false);
			}
			lastButtonTime = SystemClock.uptimeMillis();
			ignoreNextTouch = true;
			return true;
		}
		return false;
	}

	public void onPageMeasured(PageView view) {
	}

	protected void measurePage(PageView view) {
		view.forceLayout();
		// A spec of 0 is UNSPECIFIED, so the page sizes itself; forceLayout makes sure the new
		// size is laid out again.
		view.measure(0, 0);
	}

	public void updatePageData(PageState data) {
		int count = childViews.size();
		for(int i=0; i<count; i++) {
			PageView view = childViews.valueAt(i);
			// Pages are matched by absolute page against the request id; only the first match is
			// updated, and onPageMeasured fires only when a page gets data for the first time.
			if(view.getAbsolutePage() == data.requestId) {
				boolean loaded = view.isReady();
				view.setPageData(data);
				if(!loaded)
					onPageMeasured(view);
				return;
			}
		}
	}

	public void run() {
		// Only one scroller advances per call, and the scroller takes priority. Example: fling Y
		// goes 0 to 40 to 70, adding 40 and then 30 to offsetY.
		if(!scroller.isFinished()) {
			scroller.computeScrollOffset();
			int currScrollerX = scroller.getCurrX();
			int currScrollerY = scroller.getCurrY();
			int diffX = currScrollerX - this.lastScrollerX;
			int diffY = currScrollerY - this.lastScrollerY;
			this.offsetX += diffX;
			this.offsetY += diffY;
			this.lastScrollerX = currScrollerX;
			this.lastScrollerY = currScrollerY;
			this.requestLayout();
			// Steps are scheduled again as long as a scroller ran; a call after both have finished
			// does nothing and ends the chain.
			this.scrollRunner.schedule();
		} else if(!flingScroller.isFinished()) {
			flingScroller.computeScrollOffset();
			int currScrollerX = flingScroller.getCurrX();
			int currScrollerY = flingScroller.getCurrY();
			int diffX = currScrollerX - this.lastFlingX;
			int diffY = currScrollerY - this.lastFlingY;
			this.offsetX += diffX;
			this.offsetY += diffY;
			this.lastFlingX = currScrollerX;
			this.lastFlingY = currScrollerY;
			this.requestLayout();
			this.scrollRunner.schedule();
		}
	}

	// Animates the top of the displayed view to the first argument,
	// using the second argument as the duration.
	@Override
	public void scrollTo(int x, int y)
    {
        if(!this.isReady()) return;
	    ViewGroup view = getDisplayedView();
	    if (view != null) {
            // The target becomes a distance from the current top; e.g. target 0 with top -500
            // scrolls 500 px.
            x -= view.getTop();
        }
        lastFlingY = 0;
        lastFlingX = 0;
        flingScroller.startScroll(0, 0, 0, x, y);
        scrollRunner.schedule();
    }

	@Override
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// Live children are dropped but the recycle list is kept; layout is requested only when an
		// adapter is present.
		childViews.clear();
		removeAllViewsInLayout();
		if (adapter != null)
			requestLayout();
	}

	public void setIsPanning(boolean value) {
		panning = value;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	public void setTouchEventsEnabled(boolean value) {
		touchEventsEnabled = value;
	}

	protected static int getSwipeDirection(float distanceX, float distanceY) {
		// One axis must be more than twice the other. Example: (-300, 100) gives 1 because 300 >
		// 200, while (200, 150) gives 0.
		if (Math.abs(distanceX) > Math.abs(distanceY) * 2.f)
			// Horizontal swipe
			return distanceX > 0 ? 2 : 1;
		else if (Math.abs(distanceY) > Math.abs(distanceX) * 2.f)
			// Vertical
			return distanceY > 0 ? 4 : 3;
		else
			return 0;
	}

	protected boolean isTextureLimited() {
		return false;
	}

	protected void handleLongPress() {
		if(this.readerController == null) return;
		// Shows the hidden overlay and marks the gesture, so that the tap-up that follows does not
		// act again.
		if (ScoreSettings.overlayClickMode == 1 && !readerController.getOverlayController().isVisible()) {
			this.readerController.getOverlayController().show();
			pageTurnTriggered = true;
		}
	}

    public void relayoutAllPages() {
		// Both methods reset the offsets and clear every live page's overlays; they differ only in
		// the order of the two steps.
		resetOffsets();

        int count = childViews.size();
        for(int i=0; i<count; i++) {
            PageView view = childViews.valueAt(i);
            view.clearOverlays();
        }
    }

	public void refreshAllPages() {
		int count = childViews.size();
		for(int i=0; i<count; i++) {
			PageView view = childViews.valueAt(i);
			view.clearOverlays();
		}
		resetOffsets();
	}

	public void resetOffsets() {
		offsetX = offsetY = 0;
		layoutPending = true;
		requestLayout();
	}

	protected void handleTouchUp(MotionEvent event) {
		// Reached only from onTouchEnded; a touch-up after a fling is never treated as a tap.
		// readerController must be non-null here.
		if(flinging) return;
		float rightBound = getWidth() - edgeWidth;
		float x = event.getX();
		float y = event.getY();
		float distanceX = Math.abs(x - downX);
		float distanceY = Math.abs(y - downY);
		// A touch-up within tapSlop is passed to the overlay handlers when overlay content exists;
		// otherwise it turns the page only when it lies in an edge strip.
		if(this.readerController.hasOverlayContent() && (distanceX < tapSlop && distanceY < tapSlop)) {
			isPageTouchHandled(event);
		} else if((x < edgeWidth || x > rightBound) && (distanceX < tapSlop && distanceY < tapSlop)) {
			onSingleTapUp(event);
		}
	}

	public boolean isPastTop() {
		ViewGroup displayedView = this.getDisplayedView();
		if(displayedView == null)
			return false;

		// Includes the distance a running fling has left to travel. Example: top -10 with 30 still
		// to go gives 20, so the page is not past the top.
		int offset = 0;
		if(!flingScroller.isFinished())
			offset = flingScroller.getFinalY() - flingScroller.getCurrY();

		return displayedView.getTop() + offset < 0;
	}

	public boolean isPastBottom() {
		ViewGroup displayedView = this.getDisplayedView();
		if(displayedView == null)
			return false;

		int offset = 0;
		if(!flingScroller.isFinished())
			offset = flingScroller.getFinalY() - flingScroller.getCurrY();

		// With the controller reversed, the area height is taken from the view size's x.
		int areaHeight = pageController.isReversed() ? pageController.getViewSize().x : pageController.getViewSize().y;
		areaHeight -= pageController.getExtraTop();

		// A page shorter than the area, unless alignment is 2, counts as past the bottom when its
		// top is below 0; otherwise its bottom must extend past the view height.
		if(displayedView.getHeight() < areaHeight && ScoreSettings.pageAlignment != 2)
			return displayedView.getTop() + offset > 0;
		else {
			return displayedView.getBottom() + offset > getHeight();
		}
	}

	protected PageView getOrCreatePageView(int index) {
		PageView view = this.childViews.get(index);
		if(view == null) {
			View cached = this.getCached();
			// A recycled view, if there is one, is passed to the adapter to convert; the result
			// must be a PageView.
			view = (PageView)this.adapter.getView(index, cached, this);
			addPageView(index, view);
		}

		return view;
	}

	protected void addPageView(int page, PageView view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// New pages go in at child index 0 and are measured immediately, so the layout code can
		// read their measured sizes.
		this.addViewInLayout(view, 0, params, true);
		this.childViews.append(page, view);
		this.measurePage(view);
	}

	protected void centerView(View view, Point offset) {
		int areaWidth = (int) getViewWidth();
		int width = view.getMeasuredWidth();
		int areaHeight = (int) getViewHeight();
		int height = view.getMeasuredHeight();
		// A negative result means the view is larger than the area. Example: 1080 area and 800
		// view give 140.
		offset.x = (int) ((areaWidth - width) / 2);
		offset.y = (int) ((areaHeight - height) / 2);
	}

	protected void centerViewAt(View view, int width, int height, Point offset) {
		int thisWidth = view.getMeasuredWidth();
		int thisHeight = view.getMeasuredHeight();
		offset.x = (int) ((width - thisWidth) / 2);
		offset.y = (int) ((height - thisHeight) / 2);
	}

	public int computeTurnMode(int viewOffset, boolean hasPreferredOffset) {
        // Offsets 0 and 1 map to themselves and -1 to 2; a preferred offset gives 3; positive
        // offsets beyond renderBehind or negative ones beyond renderAhead give -1; otherwise 2..5
        // gives 4, -2..-4 gives 5, and anything else gives 6.
        if (viewOffset == 0 || viewOffset == 1)
			return viewOffset;
		else if (viewOffset == -1)
			return 2;
		else if (hasPreferredOffset)
			return 3;
		else if (viewOffset > pageController.getRenderBehind() || viewOffset * -1 > pageController.getRenderAhead())
			return -1;
		else if (viewOffset > 1 && viewOffset < 6)
			return 4;
		else if (viewOffset < -1 && viewOffset > -5)
			return 5;
		else
			return 6;
	}

	protected void onTouchEnded(MotionEvent event, boolean wasPinching) {
		scaling = false;
		touchActive = false;
		if (this.tapPending) {
			this.tapPending = false;
            // A touch-up within 500 ms of a pinch end is not treated as a tap, even when a new
            // gesture started.
            if (!pinching && !wasPinching && System.currentTimeMillis() - lastScaleEndTime > 500)
                handleTouchUp(event);
		}

		// Per-gesture state is cleared here, whether or not a tap was processed.
		flinging = false;
		touchZooming = false;

		if (longPressPending) {
			removeCallbacks(longPressRunnable);
			longPressPending = false;
		}

        if(touchZoomDetector != null) touchZoomDetector.reset();
		if(this.readerController != null) {
            readerController.getOverlayController().getLinkTouchHandler().clearHighlights();
            readerController.getOverlayController().getSmartButtons().resetTapState();
        }
	}

    protected void onSwipeDown() {
    }

    protected void onSwipeUp() {
    }

    protected boolean adjustCounters(DisplaySettings ds, int delta) {
        // Each of the six values is changed by delta on its own, and only if the result stays in
        // 1..59. Example: bottomMargin 59 with +1 would be 60, so it is left unchanged. Returns
        // true if any value changed.
        boolean result = false;
        int val = ds.bottomMargin;
        if(val + delta < 60 && val + delta >= 1) {
            ds.bottomMargin += delta;
            result = true;
        }
        val = ds.rightMargin;
        if(val + delta < 60 && val + delta >= 1) {
            ds.rightMargin += delta;
            result = true;
        }
        val = ds.pageSpacing;
        if(val + delta < 60 && val + delta >= 1) {
            ds.pageSpacing += delta;
            result = true;
        }
        val = ds.zoomMode;
        if(val + delta < 60 && val + delta >= 1) {
            ds.zoomMode += delta;
            result = true;
        }
        val = ds.zoomLevel;
        if(val + delta < 60 && val + delta >= 1) {
            ds.zoomLevel += delta;
            result = true;
        }
        val = ds.fitMode;
        if(val + delta < 60 && val + delta >= 1) {
            ds.fitMode += delta;
            result = true;
        }

        return result;
    }

    public boolean handlePageTap(MotionEvent event, PageView view, float x, float y) {
    	// System UI is reapplied even when input is locked.
    	if(currentMode != defaultMode && readerController != null)
    		ReaderOverlay.applySystemUiVisibility(pageController.getActivity());
    	
		if(this.inputLocked) return false;
		// Links are looked up with the page-relative fractions, while the overlay handlers below
		// get raw view coordinates.
		final PdfLink link = view.findLinkAt(x, y);
		if(link != null) {
			link.onLinkTapped(new LinkActionHandler(this, view));
			return true;
		}
		else if(this.readerController != null) {
			PageState data = view.getPageData();
			if(data.bitmap == null) return false;
			else if(this.readerController.getOverlayController().getLinkTouchHandler().onTap(event.getX(), event.getY(), view))
				return true;
			else if(this.readerController.getOverlayController().hasActiveTool())
				return true;
			else if(this.readerController.getOverlayController().getSmartButtons().handleTouchDown(event.getX(), event.getY(), view))
				return true;
			else if(this.readerController.getOverlayController().hasActiveSelection())
				return true;
			else if(this.readerController.getOverlayController().getSmartButtons().getTapped())
				return true;
		}
		return false;
	}

    protected boolean isPageTouchHandled(MotionEvent event) {
        // A subset of handlePageTap's overlay chain, used for touch-ups; it needs readerController
        // to be non-null.
        PageView view = this.findPageAt(event.getX(), event.getY());
        if(view != null) {
            if(this.readerController.getOverlayController().getLinkTouchHandler().onTap(event.getX(), event.getY(), view))
                return true;
            else if(this.readerController.getOverlayController().getSmartButtons().handleTouchDown(event.getX(), event.getY(), view))
                return true;
            else if(this.readerController.getOverlayController().hasActiveSelection())
                return true;
        }
        return false;
    }

	protected boolean showSongSearchResults(String term, int searchY) {
    	// Returns true only when a dialog was shown; an empty term, no matches, or any exception
    	// gives false.
    	if(term.length() == 0) return false;
    	try {
    		final ArrayList<Song> songs = pageController.getHost().database.findSongsByTitle(term);
            if(songs.size() > 0) {
                final Activity host = pageController.getActivity();
            	AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(host);
            	builder.setTitle(host.getString(StringResourceIds.choose_song_title));
            	CharSequence[] sources = new CharSequence[songs.size()];
            	int index = 0;
            	for(Song song : songs)
            		sources[index++] = song.title;
            	
            	builder.setItems(sources, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Song selected = songs.get(which);
                        PdfHandle song = null;
                        // Takes the last file whose path contains the search term, or the song's
                        // first file if none does.
                        for(PdfHandle handle : selected.songs) {
                            if(handle.getFilePath().contains(term))
                                song = handle;
                        }
                        if(song == null) song = selected.songs.get(0);
						// The start page is the candidate page at searchY closest to page 0.
						int startPage = findClosestPosition(song, searchY, 0);
						pageController.insertSong(selected, startPage);
					}
				});
            	builder.show();
            	return true;
            }
    	} catch(Exception e) {            
    	}

		return false;
	}

	protected int findClosestPosition(PdfHandle song, int searchY, int page)
	{
		IntList intList = new IntList();
		// Chooses the candidate closest to page; on ties the earlier one wins. Example: page 0 and
		// candidates [5, 2, 9] give 2; no candidates give -1.
		song.getPageCache().getPages(searchY, intList);

		if(intList.count > 0)
		{
			int target = intList.values[0];
			int diff = Math.abs(target - page);
			int index = 0;
			for(int i=1; i<intList.count; i++)
			{
				int next = Math.abs(intList.values[i] - page);
				if(next < diff)
				{
					diff = next;
					index = i;
				}
			}

            return intList.values[index];
		}
		return -1;
	}

	public void setScrollTarget(float targetY) {
        if(isReady()) {
            ViewGroup view = getDisplayedView();
            int currY = 0;

            if (view != null) currY = view.getTop();

            // A scroll is queued only when the page is taller than the view. Example: height 1000,
            // edge 150, top -200 and target 1300 give effective 1100, so the offset is 1300 - 1000
            // + 150 = 450, then -450 after negation.
            if (view == null || view.getHeight() > getHeight()) {
                float effective = targetY + currY;
                if (effective < scrollEdgeZone) {
                    pendingScrollOffset = 0;
                    if (targetY > scrollEdgeZone)
                        pendingScrollOffset = (int) (targetY - scrollEdgeZone);
                    else if (targetY > getHeight())
                        pendingScrollOffset = (int) (targetY - getHeight() - scrollEdgeZone);
                } else if (effective > getHeight()) {
                    pendingScrollOffset = (int) (+targetY - getHeight() + scrollEdgeZone);
                } else
                    pendingScrollOffset = -currY;
                scrollPending = true;
            }
        }
		pendingScrollOffset *= -1;
		requestLayout();
	}

	public void addPendingRunnable(Runnable run) {pendingRunnables.add(run);}

	public int getPageTurnMode() {
		return 0;
	}

	public boolean scrollByDelta(int delta, int duration) {
		// A positive delta moves content down and needs the page to be past the top; a negative
		// delta needs it to be past the bottom.
		if(!isReady() || (delta < 0 && !isPastBottom()) || (delta > 0 && !isPastTop()))
			return false;

		ViewGroup view = this.getDisplayedView();
		if(view == null)
			return false;

		int scrollAmount;
		if(delta > 0 && ScoreSettings.pageAlignment != 2) {
			// The scroll is clamped at the edge and its duration is cut in proportion. Example:
			// delta 300, top -100 and duration 400 give 100 px over 133 ms.
			if(view.getTop() + delta <= 0)
				scrollAmount = delta;
            else {
				scrollAmount = -view.getTop();
                float time = Math.abs((float)scrollAmount / delta);
                duration *= time;
			}
		}
		else {
			int height = getHeight();
			if(view.getTop() + view.getHeight() + delta >= height)
				scrollAmount = delta;
			else {
				scrollAmount = height - view.getBottom();
				float time = Math.abs((float)scrollAmount / delta);
				duration *= time;
			}
		}

		// startScroll begins at 0, so the tracking is zeroed for run()'s deltas to add up to
		// scrollAmount.
		lastFlingX = lastFlingY = 0;
		flingScroller.startScroll(0, 0, 0, scrollAmount, duration);
		scrollRunner.schedule();
		return true;
	}

	public int getVerticalPosition(boolean top) {
		if(!isReady())
			return 0;

		ViewGroup view = getDisplayedView();
		if (view == null)
			return 0;

		int offset = 0;
		if (!flingScroller.isFinished())
			offset = flingScroller.getFinalY() - flingScroller.getCurrY();

		// With top true the result is the page's bottom edge, top plus height; otherwise it is the
		// top edge, each including any remaining fling distance.
		if (top)
			return view.getTop() + view.getHeight() + offset;
		else
			return view.getTop() + offset;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

    public void setTurnDuration(int duration) {
        turnDuration = duration;
        // The value applies to the next getNextTurnDuration call only.
        turnDurationOverride = true;
    }
}
