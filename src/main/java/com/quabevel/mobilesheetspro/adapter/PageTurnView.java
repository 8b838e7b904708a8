/*
 * Paged scroll view that shows score pages and decides how far each forward or backward step
 * moves. pageTurnMode is kept in 0..2. Mode 0 moves one page per step, while modes 1 and 2 move
 * two pages where the count allows, and mode 2 also fades in the page it lands on. With
 * separateSongs set, the getSubPageCountAt values of neighbouring pages are compared to find song
 * boundaries; these limit two-page moves and decide which child views are kept. onLayout recycles
 * children outside the visible window, positions the current page and its previous and next
 * neighbours, then runs queued runnables once scrolling has stopped.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;

import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class PageTurnView extends PagedScrollView {
	/**
	 * Turn style, kept in 0..2 by setPageTurnMode. Modes 1 and 2 step two pages where possible,
	 * and mode 2 relayouts instead of scrolling.
	 */
	int pageTurnMode=1;
	
	boolean masterMode = false;
	boolean renderPageEnabled=true;
	/**
	 * Page to fade in on the next layout in mode 2. The value -1 means none, and onLayout resets
	 * it to -1 after use.
	 */
	int pendingFlipPage=-1;
	boolean separateSongs=false;
	
	@Override
	public boolean separatesSongs() {
		return separateSongs;
	}
	
	/**
	 * True at subpage 0 of any song after the first, when the previous page's getSubPageCountAt
	 * value differs from the current song index.
	 */
	public boolean isSongBoundary() {
		int totalPages = readerController.getCurrentPage();
		int subPage = readerController.getCurrentSubPage();
		int songIndex = readerController.getCurrentSongIndex();
		
		if(subPage == 0 && songIndex>0 && totalPages > 0 &&
				readerController.getSubPageCountAt(totalPages-1) != songIndex)
			return true;
		
		return false;
	}
	
	/**
	 * In master mode a single-page advance is allowed, except with separated songs on the current
	 * song's last subpage.
	 */
	public boolean canAdvanceSinglePage() {
		if(!masterMode || (separateSongs && readerController.getCurrentSubPage()==readerController.getCurrentSong().totalPages-1)) return false;
		else return true;
	}
	
	/**
	 * True in master mode unless songs are separated and the current subpage is the song's first
	 * or last.
	 */
	public boolean isSongMiddlePage() {
		int subPage = readerController.getCurrentSubPage();	
		if(!masterMode || (separateSongs && (subPage==0 || subPage==readerController.getCurrentSong().totalPages-1)))
			return false;
		else
			return true;
	}
	
	public PageTurnView(Context context) {
		super(context);
                
		// isLoopEnabled treats the subpage at totalPages minus this threshold as the song's end.
		endThreshold=1;
	}
	
	/**
	 * Master mode is applied first; leaving it resets endThreshold to 1. Song separation and the
	 * clamped turn mode follow.
	 */
	public void configure(boolean master, boolean separateSongs, int pageTurnMode) {
		setIsMaster(master);	
		setSeparateSongs(separateSongs);
		setPageTurnMode(pageTurnMode);
	}

	@Override
	public boolean hasPreviousPage() {	
		// While panning is enabled, no previous page is reported.
		return !isPanningEnabled() && super.hasPreviousPage();
	}
	
	@Override
    protected void onBackwardMove(int totalMovement,int movePerPage) {
		// Mode 2 does not scroll; the relayout places pages directly, and the fade set up in
		// stepForward or stepBackward runs there.
		if(pageTurnMode==2)
			requestLayout();
		else {
			// Both scrollers are stopped first so a running scroll or fling does not carry on past
			// the new target.
			scroller.forceFinished(true);
			flingScroller.forceFinished(true);
			scrollToPage(totalMovement-movePerPage);	
		}
	}
	
	@Override
    protected void onForwardMove(int totalMovement,int movePerPage) {
		if(pageTurnMode==2)
			requestLayout();
		else {
			scroller.forceFinished(true);
			flingScroller.forceFinished(true);
			scrollToPage(totalMovement+movePerPage);	
		}
	}
	
	@Override
	public boolean goToPage(int toPage) {	
		
		// With separated songs in master mode, an odd offset from the song's first page moves back
		// one, e.g. a song starting at 10 and a request for 13 (offset 3) lands on 12. Offset 0
		// and even offsets are kept.
		if(separateSongs && masterMode) {
			int subPageCount = readerController.getSubPageCountAt(toPage);
			int songFirst = readerController.getSetlist().getStartOffset(subPageCount);
			int offset = toPage-songFirst;
			if(offset>0 && offset%2!=0) toPage--;
		}
		
		return super.goToPage(toPage);	
	}
	
	@Override
	public boolean isCurrentPage(int pageNumber) {
		int currentPage = pageController.getCurrentPage();
		
		if(currentPage==pageNumber)
			return true;
		else {		
			// The page after the current one also counts as current when it exists, unless songs
			// are separated and its getSubPageCountAt value differs.
			if(currentPage+1<pageController.getPageCount() && currentPage+1==pageNumber) {
				if(!separateSongs || 
						pageController.getSubPageCountAt(pageNumber)==pageController.getSubPageCountAt(currentPage))
					return true;					
			}
			
			return false;
		}
	}
	
	public void setIsMaster(boolean isMaster) {
		masterMode=isMaster;
		
		// Entering master mode re-enables rendering; leaving it resets endThreshold to 1.
		if(masterMode)
			renderPageEnabled=true;
		
		if(!masterMode)
			endThreshold = 1;
	}
	
	public void setPageTurnMode(int pageTurnMode) {
		// Clamping runs only when the value differs from the stored one, e.g. 5 stores 2 and -1
		// stores 0.
		if(this.pageTurnMode!=pageTurnMode) {
			this.pageTurnMode=AppUtils.clampInt(pageTurnMode, 0, 2);
		}
	}
	
	public void setRenderPage(boolean render) {	
		// Layout is requested only on a change. With rendering off, onLayout recycles all children
		// and places none.
		if(render != renderPageEnabled) {
			renderPageEnabled=render;
			this.requestLayout();
		}
	}
	
	public void setSeparateSongs(boolean separateSongs)  {
		this.separateSongs=separateSongs;
	}
	
	@Override
	public int getPageTurnMode() {
		return pageTurnMode;
	}
	
	public boolean getSeparateSongs() {
		return separateSongs;
	}
	
	@Override
	public boolean stepForward()  {
		// In master mode with reset-on-load active, a forward step is refused while panning is
		// enabled.
		if(ScoreSettings.resetPanAndZoomOnLoad && isPanningEnabled() && masterMode) {
			return false;
		}
		else if(masterMode && (!hasNextPage() && !ScoreSettings.repeatMode)) {
			// At the last page in master mode without repeat, the end message shows unless
			// auto-load is on and the controller allows falling back to the next song. The step
			// fails either way.
			if(LibrarySettings.autoLoadNextSong) {
				if (readerController.allowNextSongFallback()) {
					return false;
				} else {
					showEndMessage();
				}
			} else showEndMessage();

			return false;
		} else {
		
			int page = pageController.getCurrentPage();
			int pageIncrement=1;
			
			int curSubPages=0;
			int nextSubPages=0;
			int afterNextSubPages=0;
			
			// getSubPageCountAt values of the current page and the next two, compared to find
			// where a song ends. They stay 0 without separation.
			if(separateSongs) {
				curSubPages=pageController.getSubPageCountAt(page);
				nextSubPages=pageController.getSubPageCountAt(page+1);
				afterNextSubPages=pageController.getSubPageCountAt(page+2);
			}
			
			// Two-page steps apply in modes 1 and 2, or in master mode with separation when the
			// next two pages differ. They also need two more pages in the set. With separation
			// they need a song longer than one page, and a master must not already be on the
			// song's last subpage. E.g. page 4 of 10 in mode 1 without separation steps to 6.
			if(pageTurnMode==1 || pageTurnMode==2 ||
					(separateSongs && masterMode && nextSubPages!=afterNextSubPages)) {			
				if (page + 2 < pageController.getPageCount() && 
						(!separateSongs || 
								(pageController.getCurrentSong().totalPages!=1 && 
								 (!masterMode || pageController.getCurrentSubPage()!=pageController.getCurrentSong().totalPages - 1)))) {
					pageIncrement = 2;
				}
			}
			
			// The fade target is set when the landing page stays in the same song, or whenever
			// songs aren't separated.
			if(pageTurnMode==2 &&
					(!separateSongs  || curSubPages == afterNextSubPages)) {
				pendingFlipPage=page+pageIncrement;
			}
				
			return advancePages(pageIncrement);
			
		}
	}
	
	@Override
	public boolean stepBackward() {
		
		if(ScoreSettings.resetPanAndZoomOnLoad && isPanningEnabled() && masterMode) 
			return false; 
		
		int page = pageController.getCurrentPage();			
		
		int pageDecrement=1;
		
		// Two-page steps are weighed in modes 1 and 2, or at a song's first subpage when the two
		// previous pages share a getSubPageCountAt value.
		if(pageTurnMode==1 || pageTurnMode==2 ||
				(separateSongs && pageController.getSubPageCountAt(page-1)==pageController.getSubPageCountAt(page-2) && 
						pageController.getCurrentSubPage()==0)) {
		
			int previousSongSize=-1;
			
			// In mode 1, a master at the start of a later song checks the previous song's length.
			// An odd length above 1, e.g. 3 pages, keeps the step at one.
			if(pageTurnMode==1) {
			
				int currentSubPage=pageController.getCurrentSubPage();
			
				if(currentSubPage == 0 && pageController.getCurrentSongIndex() > 0 && separateSongs && masterMode) {
					previousSongSize = pageController.getSongAt(pageController.getCurrentSongIndex() - 1).totalPages;				
				}
			}
		
			// Outside master mode the decrement is always 2. In master mode it is 2 only if pages
			// page-1 and page-2 share a getSubPageCountAt value.
			int maxSize = (masterMode?1:2);
			if(page - 2  >= 0 &&
					(previousSongSize <= 1 || previousSongSize % 2 == 0)) {
				if((pageTurnMode==1 || pageTurnMode==2) && separateSongs) {
					int prevPage = page-maxSize;
					if(pageController.getSubPageCountAt(prevPage)==pageController.getSubPageCountAt(prevPage-1) || !masterMode)
						pageDecrement = 2;
				} else {
					pageDecrement = 2;
				}
			}
		}	
		
		// The fade target is set when the previous page is in the same song, or whenever songs
		// aren't separated.
		if(pageTurnMode==2 && 
				(!separateSongs || pageController.getSubPageCountAt(page)==pageController.getSubPageCountAt(page-1))) {
			pendingFlipPage=page-pageDecrement;
		}
		
		return retreatPages(pageDecrement);
	}
	
	@Override
	public boolean hasNextPage() {
		int nextPage = pageController.getCurrentPage();
		// Despite its name, nextPage holds the current page. True only when panning is off and
		// this is not the last page.
		if(!isPanningEnabled() && nextPage!=pageController.getPageCount()-1) {
		
			if(separateSongs && pageController.getSubPageCountAt(nextPage)!=pageController.getSubPageCountAt(nextPage+1))
				return true;
			
			if(nextPage+1<pageController.getPageCount())
				return true;		
		}
		
		return false;	
	}
	
	@Override
	public boolean isLoopEnabled() {
		int page = pageController.getCurrentPage();
		int curSubPages=pageController.getSubPageCountAt(page);
		int nextSubPages=pageController.getSubPageCountAt(page + 1);
		int afterNextSubPages=pageController.getSubPageCountAt(page + 2);
	
		// True near a boundary: the next page differs; with separation, the two next pages differ;
		// in mode 1, the page two ahead differs. Also true when the subpage equals totalPages
		// minus endThreshold, e.g. subpage 4 of a 5-page song with threshold 1.
		return nextSubPages!=curSubPages || 
				(separateSongs && nextSubPages!=afterNextSubPages) ||
				(pageTurnMode == 1 && afterNextSubPages!=curSubPages) ||
				pageController.getCurrentSubPage()==pageController.getCurrentSong().totalPages-endThreshold;
	}
	
	@Override
	protected boolean isFitWidthActive() {
		return false;
	}
	
	@Override
	protected boolean isTextureLimited() {
		return true;
	}
	
	@Override
	protected void onSwipeUp() {

	}
	
	@Override
	protected void onSwipeDown() {

	}
	
	@Override
	protected void onLayout (boolean changed,int l,int t,int r,int b) {	
		
		super.onLayout(changed,l,t,r,b);

		// Nothing is laid out while the controller is missing or busy.
		if(pageController==null || pageController.isBusy()) return;
		
		int currentPage=pageController.getCurrentPage();		
		// Neighbours sit two pages away, or one in mode 0, matching the step size.
		int movePerPage = 2;
		
		if(pageTurnMode == 0) {
			movePerPage=1;
		} 	
		
		boolean scrollDone=scroller.isFinished();
		
		// A pending relayout or disabled rendering recycles every child view and schedules the
		// scroll runner.
		if(layoutPending || !renderPageEnabled) {
			layoutPending=false;
			
			int n=childViews.size();
			
			for (int i=0;i<n;++i) {
				
				PageView page = childViews.valueAt(i);
				
				page.clearOverlays();
				
				recycledViews.add(page);
	            this.removeViewInLayout(page);
			}
			
			childViews.clear();
			
			scrollRunner.schedule();
		} else {		
		
			int childCt = childViews.size();
			
			if(childCt > 0) {
				
				// Keys are copied first because removing entries from childViews while walking it
				// would shift its indices.
				intBuffer.ensureCapacity(childCt);
				
				for(int i=0;i<childCt;++i) {
					intBuffer.values[i]=childViews.keyAt(i);
				}
				
				for(int i=0;i<childCt;++i) {				
					
					int pageNum = intBuffer.values[i];
	
					// Without separation, views within movePerPage of the current page survive,
					// e.g. current 6 with 2 per move keeps 4 to 8. With separation only 4, 6 and 8
					// survive.
					if((!separateSongs && (pageNum < currentPage -movePerPage|| pageNum > currentPage + movePerPage)) || 
							(separateSongs && (pageNum!=currentPage && pageNum!=currentPage-movePerPage && pageNum!=currentPage + movePerPage))) {
					
						PageView page = childViews.get(pageNum);

						page.clearOverlays();
						
						recycledViews.add(page);
			            this.removeViewInLayout(page);
			            
			            childViews.remove(pageNum);
					}
				}
			}			
		}

		if(!renderPageEnabled) return;
		
		int pageNum = currentPage;		
		
		PageView currentPageView = getOrCreatePageView(pageNum);
		PageState currentPageData = currentPageView.getPageData();					
		
		int currentWidth = currentPageView.getMeasuredWidth();
		int currentHeight = currentPageView.getMeasuredHeight();

		// When this is false (separated songs, not master, previous page in another song), the
		// page is shifted right by the view width.
		boolean centerPage = !separateSongs || 
				masterMode || 
				pageController.getSubPageCountAt(currentPage-1)==pageController.getSubPageCountAt(currentPage);

		centerView(currentPageView,currentOffset);
		
		// Alignment 1 or a pending reset fits to full height. Alignment 2 without a reset fits to
		// full width.
		boolean isFullHeight=(ScoreSettings.pageAlignment==1 || resetPending);
		boolean isFullWidth=(ScoreSettings.pageAlignment==2 && !resetPending);	
				
		int left=0;
		int top=0;
		
		// Page not ready yet: place it at the centered offset
		if(!currentPageView.isReady()) {
			// After scrolling stops, a page that isn't ready sits at the centered offset. During a
			// scroll it follows the drag offsets.
			if(scrollDone) {				
				left=currentOffset.x;
			
				top = (isFullHeight?currentOffset.y:0);
				
				int height = b - t;
				if(getViewHeight() > height) {
					top=(height-currentPageView.getMeasuredHeight())/2;
				}							
			}
			else {						
				left=currentPageView.getLeft() + offsetX;
				top=currentPageView.getTop() + offsetY;
			}
		} else {
			boolean hasCentered=currentPageView.isCentered();
			
			// A page that is scrolling, or already centered with no size change, just moves by the
			// pending drag offsets.
			if(!scrollDone || (hasCentered && !changed)) {							
				left=currentPageView.getLeft();
				top=currentPageView.getTop();
				
				left += offsetX;
	            top += offsetY;
			}
			else {
				int oldLeft = hasCentered ? currentPageView.getLeft() : 0;
				int oldTop = hasCentered ? currentPageView.getTop() : 0;
				
				adjustPageOffsets(currentPageView);
					
				// The page data's rotation and flags are added as one-time pixel offsets and then
				// cleared, so they apply once.
				left = currentOffset.x + currentPageData.rotation;
                if(isFullHeight) {	                    
                    top = currentOffset.y + currentPageData.flags;
                }
                else {
                    top = currentPageData.flags;
                }
                
                currentPageData.rotation=0;
                currentPageData.flags=0;
                
                currentPageView.setIsCentered(true);	               
               	currentPageView.setIsOffset(false);					
				
				// Clamp against the previous position of an already centered page
				if(hasCentered) {
					int deltaX = oldLeft - left;
					int deltaY = oldTop - top;
											
					// The old position is kept unless it would open a gap at the left or top, e.g.
					// left -50 with old left -80 moves to -80, while old left 20 leaves it at -50.
					left += (left + deltaX > 0 ? 0 : deltaX);						
					int height = b - t;						
					top += (top + deltaY > 0 ? 0 : deltaY);
					
					// Keep the page's vertical overflow within the fit ratio of the view height
			        if (currentHeight > height && top + currentHeight < height*fitRatio) {	      
			        	int delta = (int)(height*fitRatio-currentHeight);
			        	top = delta;
			        } else if (top < height * (fitRatio-1f) && currentHeight <= height) {
			        	int delta = (int)(height*(fitRatio-1f));
			        	top = delta;
			        }			        	
				}
			}
		}		
		
		// Drag offsets are used up by this layout.
		offsetX=0;
		offsetY=0;	
		
		int right=left+currentWidth;
		int bottom=top+currentHeight;
		
		// A pending anchor pins the top edge and stays pending until scrolling finishes; the left
		// anchor below works the same way.
		if(anchorTopPending) {
        	top=anchorTop;
        	bottom=top+currentPageView.getMeasuredHeight();
        	anchorTopPending=!scrollDone;
        }

        if(anchorLeftPending) {
        	left=anchorLeft;
        	right=left+currentPageView.getMeasuredWidth();
        	anchorLeftPending=!scrollDone;
        }	
		
		// After scrolling, with no active pinch, a page narrower than the view is recentered if it
		// crosses one edge. A wider page is pulled back so no gap shows, e.g. width 1200 in a 1000
		// view at left 50 moves to 0..1200.
		if(currentPageView.isReady() && scrollDone) {
			if(!pinching || pinchCancelled) {
				float w = getViewWidth();

				if (currentWidth < w) {
					if ((right < w && left < 0) || (left > 0 && right > w)) {							
						left = currentOffset.x;
						right=left+currentWidth;
					}
				} else if(left > 0 && right > w) {
					left = 0;
					right=currentWidth;
				} else if(right < w && left < 0) {						
					right = (int)w;
					left = right-currentWidth;
				}

				// The vertical pass recenters short full-height pages and, in some cases, resets
				// the top to 0. It can also push the bottom down to height times fitRatio.
				int height = b - t;
                if (isFullHeight && bottom - top < height) {
                	top = currentOffset.y;
                	bottom=top+currentHeight;
                } else if(!isFullHeight && pinchCancelled && top != 0 && bottom - top < height) {
                	top=0;
                	bottom=currentHeight;
                } else if (bottom < height * fitRatio && (isFullWidth || bottom-top > height)) {
                	bottom = (int)(height * fitRatio);
                	top = bottom-currentHeight;
                } else if (!isFullWidth && top > 0) {
                	top=0;
                	bottom=currentHeight;
                }
			}
		}
		if (centerPage) {
			currentPageView.layout(left, top, right,bottom);
		} else {
			int diff = r-l;
			currentPageView.layout(left + diff, top,right +diff, bottom);
		}
		
		if(ScoreSettings.resetPanAndZoomOnLoad && panOnZoom) {
			// With reset-on-load and pan-on-zoom, panning is enabled exactly when the page zoom
			// times zoomX exceeds 1.
			setIsPanning(currentPageView.getZoom() * currentPageView.getPageData().zoomX>1);
		}
        
		// Negative centering offsets are clamped to 0 before they are used for neighbour gaps.
		if(currentOffset.x<0)
			currentOffset.x=0;
		
		// Lay out the previous page to the left of the current one
		if(pageNum>movePerPage-1 && preloadPrevious) {
		
			int pn = pageNum - movePerPage;
			PageView pageView = getOrCreatePageView(pn);			
			
			centerView(pageView,previousOffset);
			
			if(previousOffset.x<0)
				previousOffset.x=0;
			
			// The previous page ends this far left of the current page's left edge: pageGap plus
			// both pages' horizontal centering offsets.
			int prevGap = currentOffset.x + previousOffset.x;
            prevGap += pageGap;
            
            pageView.setIsCentered(false);
            
            int pageTop=0;
            if(pageView.isReady()) {	            				
            	
            	// A page already offset keeps its top across layouts unless the layout changed
            	// size.
            	if(pageView.isOffset() && !changed) {				
					pageTop = pageView.getTop();
				}
				else {						
					pageTop = (isFullHeight?previousOffset.y + getPageTopOffset(pageView):getPageTopOffset(pageView));							
					pageView.setIsOffset(true);						
				}
                
            } else if(isFullHeight) {
            	pageTop=previousOffset.y;
            }
			
			int height=pageView.getMeasuredHeight();
			int pageBottom=pageTop+height;
            
            if(isFullHeight && pageBottom-pageTop < getViewHeight()) {
            	pageTop=previousOffset.y;
            	pageBottom=pageTop+height;
            }

			// During an active pinch, the current page's left edge is doubled before the neighbour
			// is placed against it.
			if(pinching && !pinchCancelled) {
				left*=2;
			}
			
			int w=pageView.getMeasuredWidth();
			pageView.layout(left - w - prevGap, pageTop, left - prevGap, pageBottom);				
		}
		
		// Lay out the next page to the right of the current one
		if(preloadNext && pageNum + movePerPage < pageController.getPageCount()) {				
            
			int pn = pageNum + movePerPage;
			PageView pageView = getOrCreatePageView(pn);
			
            int pageTop = 0;
			
			centerView(pageView,nextOffset);
			
			if(nextOffset.x<0)
				nextOffset.x=0;
				
			int nextGap = currentOffset.x + nextOffset.x;
            nextGap += pageGap;
			
			int child2height;
			
            pageView.setIsCentered(false);
            
            if(pageView.isReady()) {	            				
            	
            	if(pageView.isOffset() && !changed) {				
					pageTop = pageView.getTop();
				}
				else {						
					pageTop = (isFullHeight?nextOffset.y + getPageTopOffset(pageView): getPageTopOffset(pageView));								
					pageView.setIsOffset(true);													
				}
                
            } else if(isFullHeight) {
            	pageTop=nextOffset.y;
            }
			
			child2height=pageView.getMeasuredHeight();
			int pageBottom=pageTop+child2height;
            
            if(isFullHeight && child2height < getViewHeight()) {
            	pageTop=nextOffset.y;
            	pageBottom=pageTop+child2height;
            }

			if(pinching && !pinchCancelled) {
				right*=2;
			}
			
			int pageLeft=right + nextGap;
			pageView.layout(pageLeft, pageTop, right + pageView.getMeasuredWidth() + nextGap, pageBottom);
		}
		
		// The fade goes from alpha 0.25 to 1 over 300 ms. The target is cleared whether or not its
		// view exists.
		if(pageTurnMode==2 && pendingFlipPage>=0) {
			
			PageView pageView = getPageView(pendingFlipPage);				
			if(pageView!=null) {					
				ViewUtils.animateAlpha(pageView, 0.25f,1f,300,true);
			}
			pendingFlipPage=-1;
		}
		
		if(pinching) {
			// A cancelled pinch, once touch zooming has ended, applies zoom to all pages and lays
			// out again.
			if(pinchCancelled && !touchZooming) {
				applyZoomToPages();
				requestLayout();
			}
		}
		
		// Queued runnables run only once both scrollers have finished; the queue is then emptied.
		if(pendingRunnables.size()>0 && scrollDone && flingScroller.isFinished()) {
			for(int i=0;i<pendingRunnables.size();++i) {
				Runnable runnable=pendingRunnables.get(i);
				if(runnable!=null)
					runnable.run();
			}
			
			pendingRunnables.clear();
		}
		
		invalidate();
	
	}
	
	@Override
	public float getViewHeight() {
		return getHeight();
	}
}
