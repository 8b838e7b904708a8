/*
 * Keeps a floating view inside a screen area and moves it by user drag or by placement next to a
 * target rectangle. The constructor finds the view and an optional drag button, converts the gap
 * from dp to pixels, measures the view for use before layout, and reads the display size into
 * screenSize. showNear chooses a spot with computePosition and applies it through setPosition,
 * which clamps it and reports it to the MoveListener as a start, move and end sequence. onTouch
 * drags the view from the button, clamping against the same screenSize, and every movement sets
 * translation relative to the layout position. scheduleHide, show and moveClamped share the hide
 * flags: a show() within 5000 ms of scheduleHide is only noted, and the next moveClamped clears
 * the schedule and carries it out.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.ui.annotations.GeometryUtils;

public class AnchoredPopup implements View.OnTouchListener {

    /**
     * Callbacks around position changes; onMove receives the new absolute left and top and the
     * touch event, which is null when setPosition moves the view.
     */
    public interface MoveListener {
        void onMoveStart(AnchoredPopup pp);
        void onMove(AnchoredPopup pp, float newX, float newY, MotionEvent ev);
        void onMoveEnd(AnchoredPopup pp);
    }

    public enum Anchor {
        LEFT,
        ABOVE,
        RIGHT,
        BELOW
    }

    public final Activity activity;

    protected final View view;

    protected final ImageButton button;

    MoveListener listener = null;

    protected boolean visible = false;

    InputMethodManager inputMethod = null;

    /**
     * When true, dragging is not limited to screenSize and repeated positions are not filtered
     * out.
     */
    boolean clampDisabled = false;

    boolean hideScheduled = false;
    boolean hideDeferred = false;
    long shownAtMillis = 0;

    Anchor anchor = Anchor.RIGHT;

    /**
     * Given in dp to the constructor and held in pixels after it; the distance kept between the
     * popup and the target rectangle.
     */
    int gap = 50;

    Point position = null;

    boolean dragging = false;

    /**
     * Stays true until the constructor has finished, so onTouch ignores events before then.
     */
    boolean touchDisabled = true;

    /**
     * Raw screen coordinates of ACTION_DOWN; each drag delta is measured from these, so moving the
     * view does not shift the reference.
     */
    float downRawX = 0;
    float downRawY = 0;

    /**
     * Last absolute position applied; a drag move that lands here again is skipped.
     */
    float lastX = 0;
    float lastY = 0;
    /**
     * Absolute left and top (layout position plus translation) when the drag began.
     */
    float startX = 0;
    float startY = 0;

    boolean useKeyboard = false;

    /**
     * Sizes from an unconstrained measure in the constructor, used when the view reports 0 before
     * layout.
     */
    final int measuredWidth;
    final int measuredHeight;

    /**
     * Bounds the popup is kept inside; read from the display and replaced by the parent's size in
     * showNear.
     */
    Point screenSize = new Point();
    final WindowManager windowManager;

    int marginLeft = 0;
    int marginTop = 0;

    /**
     * Smallest y that computePosition places the popup at for the side placements.
     */
    float topBound = 0;

    public void setTopBound(float value) {
        topBound = value;
    }

    /**
     * Sets the translation to the offset, corrected so the box stays inside screenSize; for
     * example, left 100, width 200, screen width 1000 and offset 750 give 1050 >= 1000, so the
     * offset becomes 1000 - 200 - 100 = 700.
     */
    public void moveClamped(float offsetX, float offsetY) {
        float newOffsetX = offsetX;
        float newOffsetY = offsetY;
        final int newLeft = view.getLeft();
        final int newTop = view.getTop();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0)
            width = measuredWidth;
        if (height == 0)
            height = measuredHeight;

        if (newLeft + offsetX < 0)
            newOffsetX = -newLeft;
        else if (newLeft + offsetX + width >= screenSize.x)
            newOffsetX = screenSize.x - width - newLeft;

        if (newTop + offsetY < 0)
            newOffsetY = -newTop;
        else if (newTop + offsetY + height >= screenSize.y)
            newOffsetY = screenSize.y - height - newTop;

        view.setTranslationX(newOffsetX);
        view.setTranslationY(newOffsetY);

        // A move ends a pending scheduled hide, and a show() that was held back during it is now
        // carried out.
        if(hideScheduled) {
            hideScheduled = false;
            if(hideDeferred) {
                hideDeferred = false;
                show();
            }
        }
    }

    /**
     * Rechecks the current translation against screenSize, with the same edge rules as
     * moveClamped.
     */
    public void clampToBounds() {
        float offsetX = view.getTranslationX();
        float offsetY = view.getTranslationY();

        float newLeft = view.getTranslationX() + view.getLeft();
        float newTop = view.getTranslationY() + view.getTop();
        int width = view.getWidth();
        int height = view.getHeight();
        if (newLeft < 0)
            offsetX = -view.getLeft();
        else if (newLeft + width >= screenSize.x)
            offsetX = screenSize.x - width - view.getLeft();
        if (newTop < 0)
            offsetY = -view.getTop();
        else if (newTop + height >= screenSize.y)
            offsetY = screenSize.y - height - view.getTop();

        // The corrected offset is applied inside onMoveStart and onMoveEnd only when a listener is
        // set and the offset differs from the current translation.
        if(listener != null && (offsetX != view.getTranslationX() || offsetY != view.getTranslationY())){
            listener.onMoveStart(this);
            view.setTranslationX(offsetX);
            view.setTranslationY(offsetY);
            listener.onMoveEnd(this);
        }
    }

    public void hide() {
        // Checks both the flag and the real visibility, so a view shown by other code is also
        // hidden.
        if (visible || view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }

        visible = false;
    }

    public View getView() {
        return view;
    }

    public void hideWithKeyboard() {
        // Besides hiding, closes the soft keyboard of the focused view when useKeyboard is on and
        // the input service was fetched.
        if (visible || view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);

            if (useKeyboard && inputMethod != null && activity != null) {
                View currentView = activity.getCurrentFocus();
                if (currentView != null)
                    inputMethod.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            }
        }

        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Reloads the display size, for example after a rotation, and pulls the popup back inside it.
     */
    public void updateScreenSize() {
        windowManager.getDefaultDisplay().getSize(screenSize);
        clampToBounds();
    }

    protected void saveMargins() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        marginLeft = params.leftMargin;
        marginTop = params.topMargin;
    }

    public void show() {
        // Within 5000 ms of scheduleHide the call only sets hideDeferred and returns; after that
        // the schedule is dropped and the view is shown.
        if(hideScheduled) {
            long wait = System.currentTimeMillis() - shownAtMillis;
            if(wait < 5000) {
                hideDeferred = true;
                return;
            } else {
                hideDeferred = false;
                hideScheduled = false;
            }
        }

        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        visible = true;
    }

    // Holds back show() for five seconds or until the popup is next moved
    public void scheduleHide() {
        hideScheduled = true;
        shownAtMillis = System.currentTimeMillis();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchDisabled) {
            return false;
        }

        // Only touches on the drag button are handled and consumed; other views get false.
        if (v == button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The start is the absolute position, so a delta can be added to it directly.
                startX = view.getTranslationX() + view.getLeft();
                startY = view.getTranslationY() + view.getTop();
                saveMargins();

                lastX = startX;
                lastY = startY;

                dragging = true;

                if (this.listener != null) {
                    listener.onMoveStart(this);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                if (this.listener != null) {
                    listener.onMoveEnd(this);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;

                if (!clampDisabled) {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    // Clamps the delta so the box stays inside; for example, startX 800, width
                    // 200, screen width 1000 and dx 50 give 1050 >= 1000, so dx becomes 0.
                    if (startX + dx + width >= screenSize.x) {
                        dx = screenSize.x - width - startX;
                    } else if (startX + dx < 0) {
                        dx = -startX;
                    }

                    if (startY + dy + height >= screenSize.y) {
                        dy = screenSize.y - height - startY;
                    } else if (startY + dy < 0) {
                        dy = -startY;
                    }

                    // Skips the listener call and the translation update when clamping leaves the
                    // position unchanged.
                    if (lastX == startX + dx && lastY == startY + dy) {
                        return true;
                    }
                }

                lastX = startX + dx;
                lastY = startY + dy;

                if (listener != null) {
                    listener.onMove(this, lastX, lastY, event);
                }

                // Translation is the absolute position minus the layout position.
                view.setTranslationX(lastX - view.getLeft());
                view.setTranslationY(lastY - view.getTop());
            }
            // Every button event is consumed, including actions other than down, up and move.
            return true;
        }

        return false;
    }

    public void setListener(MoveListener listener) {
        this.listener = listener;
    }

    public void setUseKeyboard(boolean value) {
        useKeyboard = value;
        // The input service is fetched once, on the first enable.
        if (value && inputMethod == null)
            inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns true while the view has no size, and otherwise compares the laid-out box with the
     * rectangle as left, top, right and bottom arrays.
     */
    public boolean overlapsRect(RectF rect) {
        int width = view.getWidth();
        int height = view.getHeight();
        if(width == 0 || height == 0){
            return true;
        }

        int offsetX = (int) (view.getLeft() + view.getTranslationX());
        int offsetY = (int) (view.getTop() + view.getTranslationY());
        float[] popupBounds = {offsetX, offsetY, offsetX + width, offsetY + height};
        float[] rectBounds = {rect.left, rect.top, rect.right, rect.bottom};
        return GeometryUtils.boundsIntersect(popupBounds, rectBounds);
    }

    public void showAt(int x, int y, boolean keepVertical) {
        // A point is placed like a 1 by 1 rectangle at that spot.
        showNear(x, y, keepVertical, new RectF(x, y, x+1, y+1));
    }

    public void showNear(int x, int y, boolean keepVertical, RectF margins) {
        try {
            // The view lies in its parent, which can be smaller than the display: that is the screen it is kept on.
            View area = (View) view.getParent();
            // A parent height of 0 means the parent has not been laid out yet, so the current
            // screenSize is kept.
            if (area.getHeight() > 0)
                screenSize.set(area.getWidth(), area.getHeight());
            position = computePosition(anchor, screenSize.x, screenSize.y, margins);
            // With keepVertical the caller's y replaces the computed one, and setPosition still
            // clamps it.
            if (keepVertical)
                position.y = y;
            setPosition(position.x, position.y);

            visible = true;
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the view to an absolute position clamped to [0, screen - size]; for example, x -20
     * becomes 0, and x 900 with width 200 on a 1000-wide screen becomes 800.
     */
    public void setPosition(float alignedX, float alignedY) {
        float boundedX = alignedX;
        float boundedY = alignedY;
        // Before layout the width and height are 0, so the size measured now keeps the clamp meaningful.
        if (view.getWidth() == 0)
            view.measure(View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.AT_MOST));
        // Uses the laid-out size when there is one and the size just measured otherwise.
        int width = view.getWidth() == 0 ? view.getMeasuredWidth() : view.getWidth();
        int height = view.getHeight() == 0 ? view.getMeasuredHeight() : view.getHeight();

        if (alignedX < 0) {
            boundedX = 0;
        } else if (alignedX + width > screenSize.x) {
            boundedX = screenSize.x - width;
        }

        if (alignedY < 0) {
            boundedY = 0;
        } else if (alignedY + height > screenSize.y) {
            boundedY = screenSize.y - height;
        }

        lastX = boundedX;
        lastY = boundedY;

        // The listener sees a full start, move and end sequence for a set position, with a null
        // event.
        if(this.listener != null){
            this.listener.onMoveStart(this);
            this.listener.onMove(this, lastX, lastY, null);
            this.listener.onMoveEnd(this);
        }

        view.setX(boundedX);
        view.setY(boundedY);
    }

    /**
     * Tries the preferred side first and then the other sides in a fixed order, returning the
     * first spot that fits; the last fallback may leave x off screen, and setPosition clamps it
     * afterwards.
     */
    protected Point computePosition(Anchor anchor, int screenWidth, int screenHeight, RectF margins) {
        int width = view.getWidth();
        int height = view.getHeight();
        // Fall back to the measured size when the view has not been laid out yet
        if(width == 0){
            // Before layout the measured size plus 75 pixels stands in for each dimension.
            width = measuredWidth + 75;
        }
        if(height == 0){
            height = measuredHeight + 75;
        }
        float x = 0;
        float y = 0;

        if (anchor == Anchor.LEFT) {
            x = margins.left - width - gap;
            // Centres the popup vertically on the rectangle; for a rectangle from 100 to 300 and a
            // height of 100, y = 300 - 100 - 50 = 150, so the popup spans 150 to 250.
            y = margins.bottom - margins.height()/2 - height/2;
            if(y < topBound){
                y = topBound;
            }
            // The left side fits when the popup does not cross the left edge.
            if (x >= 0) {
                return new Point((int) x, (int) y);
            }

            x = margins.right + gap;
            if (x + width <= screenWidth) {
                return new Point((int) x, (int) y);
            }

            // Place below
            x = margins.left + margins.width()/2 - width/2;
            y = margins.bottom + gap;
            if (y + height <= screenHeight) {
                return new Point((int) x, (int) y);
            }

            // Place above
            y = margins.top - height - gap;
            if (y < topBound) {
                // When neither side nor below nor above fits, the popup goes to the top if the
                // rectangle's bottom is in the upper half, and to the bottom edge otherwise.
                y = margins.bottom < screenHeight / 2 ? 0 : screenHeight - height;
            }
            return new Point((int) x, (int) y);
        } else if (anchor == Anchor.RIGHT) {
            x = margins.right + gap;
            y = margins.bottom - margins.height()/2 - height/2;
            if(y < topBound){
                y = topBound;
            }
            if (x + width <= screenWidth) {
                return new Point((int) x, (int) y);
            }

            x = margins.left - width - gap;
            if (x >= 0) {
                return new Point((int) x, (int) y);
            }

            // Place below
            x = margins.left + margins.width()/2 - width/2;
            y = margins.bottom + gap;
            if (y + height <= screenHeight) {
                return new Point((int) x, (int) y);
            }

            // Place above
            y = margins.top - height - gap;
            if (y < topBound) {
                y = margins.bottom < screenHeight / 2 ? 0 : screenHeight - height;
            }
            return new Point((int) x, (int) y);
        } else if (anchor == Anchor.ABOVE) {
            // Centres horizontally on the rectangle and tries above, then below, right and left.
            x = margins.left + margins.width()/2 - width/2;
            y = margins.top - height - gap;
            if (y >= topBound) {
                return new Point((int) x, (int) y);
            }

            y = margins.bottom + gap;
            if (y + height <= screenHeight) {
                return new Point((int) x, (int) y);
            }

            x = margins.right + gap;
            y = margins.bottom - margins.height()/2 - height/2;
            if (x + width <= screenWidth) {
                return new Point((int) x, (int) y);
            }

            x = margins.left - width - gap;
            if (x >= 0) {
                return new Point((int) x, (int) y);
            } else {
                return new Point((int) x, margins.bottom < screenHeight / 2 ? 0 : screenHeight - height);
            }
        } else {
            // BELOW
            x = margins.left + margins.width()/2 - width/2;
            y = margins.bottom + gap;
            if (y < topBound) {
                y = topBound;
            }
            if (y + height <= screenHeight) {
                return new Point((int) x, (int) y);
            }

            y = margins.top - height - gap;
            if (y >= topBound) {
                return new Point((int) x, (int) y);
            }

            x = margins.right + gap;
            y = margins.bottom - margins.height()/2 - height/2;
            if (x + width <= screenWidth) {
                return new Point((int) x, (int) y);
            }

            x = margins.left - width - gap;
            if (x >= 0) {
                return new Point((int) x, (int) y);
            } else {
                return new Point((int) x, margins.bottom < screenHeight / 2 ? 0 : screenHeight - height);
            }
        }
    }


    public AnchoredPopup(Activity ctx, int viewID, int buttonID) {
        // Defaults to the left side with no gap.
        this(ctx, viewID, buttonID, Anchor.LEFT, 0);
    }

    public AnchoredPopup(Activity ctx, int viewID, int buttonID, Anchor anchor, int gap) {
        this.activity = ctx;
        this.anchor = anchor;
        this.gap = gap;

        this.view = ctx.findViewById(viewID);
        // An id of 0 or less means there is no drag button, so no touch listener is registered.
        this.button = buttonID > 0 ? (ImageButton) ctx.findViewById(buttonID) : null;

        if (button != null) {
            button.setOnTouchListener(this);
        }

        // Convert the gap from dp to pixels
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds; for example, 50 at density 2.0 gives 100, and at
        // density 1.5 gives 75.5, stored as 75.
        this.gap = (int) (this.gap * scale + 0.5f);

        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        touchDisabled = false;

        if(view != null) {
            // Measures with no constraint so computePosition and moveClamped have a size before
            // the first layout.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredWidth = view.getMeasuredWidth();
            measuredHeight = view.getMeasuredHeight();
        }else{
            measuredWidth = 0;
            measuredHeight =0;
        }

        if(windowManager != null) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        }
    }
}
