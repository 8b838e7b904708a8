/*
 * Animates a scroll position over time in one of two modes: startScroll moves by a fixed delta
 * over a given duration, eased by the supplied Interpolator or by viscousFluid, while fling works
 * out a duration and travel distance from a start velocity and eases along a precomputed spline
 * table. Both start methods only store start state and the clock time. The caller must then poll
 * computeScrollOffset, which reads the animation clock and updates currX and currY until the move
 * ends. With flywheel set, a fling started during a running one adds the old fling's remaining
 * velocity. The static block builds the spline table and the viscousFluid normalization once for
 * all instances.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    private static final float[] splinePositions = new float[101];
    private static float splineOverScale;
    private static float splineNormalization;
    /**
     * About 2.73. Because it is above 1, the exponent divisor (decelerationRate - 1) in fling is
     * positive, so faster flings give both longer durations and longer distances.
     */
    private static float decelerationRate = (float)(Math.log(0.75) / Math.log(0.9));
    private static float referenceVelocity = 800.0F;
    private static float inflexion = 0.4F;
    private static float oneMinusInflexion = 1.0F - inflexion;
    /**
     * Screen density times 160, which is the screen's pixels per inch. It scales the friction into
     * pixel units once, in the constructor.
     */
    private final float physicalCoeff;
    /**
     * 0 after startScroll and 1 after fling; it selects the branch in computeScrollOffset.
     */
    private int mode;
    private int startX;
    private int startY;
    private int finalX;
    private int finalY;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    /**
     * Starts true, so computeScrollOffset returns false until startScroll or fling is called.
     */
    private boolean finished = true;
    private Interpolator interpolator;
    private boolean flywheel;
    private float flingFriction;
    private float startVelocity;

    private float computeDeceleration(float friction) {
        // Its only shown use is the constructor, which stores the result as flingFriction. That
        // value is read only by getCurrVelocity.
        return this.physicalCoeff * 386.0878F * friction;
    }

    /**
     * Setting true stops the animation where it is, without moving currX and currY to the final
     * position.
     */
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getCurrY() {
        return this.currY;
    }

    public final int getFinalY() {
        return this.finalY;
    }

    public final int getStartY() {
        return this.startY;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - this.startTime);
    }

    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        this.physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0F;
        this.flingFriction = this.computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }

    /**
     * Returns true on every call while running, including the call that ends the move. It returns
     * false only when finished was already set before the call. Once duration has elapsed, the
     * position snaps to the final values.
     */
    public boolean computeScrollOffset() {
        if (this.finished) {
            return false;
        } else {
            int elapsed = (int)(AnimationUtils.currentAnimationTimeMillis() - this.startTime);
            if (elapsed < this.duration) {
                float progress;
                switch(this.mode) {
                    case 0:
                        // durationReciprocal was computed once in startScroll, so this is elapsed
                        // / duration without a division per frame.
                        progress = (float)elapsed * this.durationReciprocal;
                        if (this.interpolator == null) {
                            progress = viscousFluid(progress);
                        } else {
                            progress = this.interpolator.getInterpolation(progress);
                        }

                        this.currX = this.startX + Math.round(this.deltaX * progress);
                        this.currY = this.startY + Math.round(this.deltaY * progress);
                        break;
                    case 1:
                        // Because elapsed < duration here, progress stays below 1 and index stays
                        // at 99 or less, so index + 1 is a valid sample. For example, progress
                        // 0.355 gives index 35 and a position halfway between samples 35 and 36.
                        progress = (float)elapsed / (float)this.duration;
                        int index = (int)(progress * 100.0F);
                        float indexStart = (float)index / 100.0F;
                        float indexEnd = (float)(index + 1) / 100.0F;
                        float position = splinePositions[index];
                        float positionDelta = splinePositions[index + 1] - position;
                        // Interpolate between the two nearest spline samples
                        position += (progress - indexStart) / (indexEnd - indexStart) * positionDelta;
                        // fling already clamped finalX, but the rounding can still land outside
                        // the bounds, so each frame is clamped again.
                        this.currX = this.startX + Math.round((float)(this.finalX - this.startX) * position);
                        this.currX = Math.min(this.currX, this.maxX);
                        this.currX = Math.max(this.currX, this.minX);
                        this.currY = this.startY + Math.round((float)(this.finalY - this.startY) * position);
                        this.currY = Math.min(this.currY, this.maxY);
                        this.currY = Math.max(this.currY, this.minY);
                        // A fling can end before its duration once both rounded coordinates reach
                        // the final ones.
                        if (this.currX == this.finalX && this.currY == this.finalY)
                            this.finished = true;
                }
            } else {
                this.currX = this.finalX;
                this.currY = this.finalY;
                this.finished = true;
            }

            return true;
        }
    }

    public float getCurrVelocity() {
        float elapsed = (float)this.timePassed();
        // Speed falls linearly with elapsed milliseconds from the start speed. It is used by fling
        // to carry over the speed of a fling that is still running.
        return this.startVelocity - this.flingFriction * elapsed / 2000.0F;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        this.mode = 0;
        this.finished = false;
        this.duration = duration;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = startX + dx;
        this.finalY = startY + dy;
        this.deltaX = (float)dx;
        this.deltaY = (float)dy;
        // The reciprocal is stored for the mode 0 branch of computeScrollOffset.
        this.durationReciprocal = 1.0F / (float)this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        if(this.flywheel && !this.finished) {
            // Add the remaining velocity of a running fling in the same direction
            float oldVelocity = this.getCurrVelocity();
            float dx = (float)(this.finalX - this.startX);
            float dy = (float)(this.finalY - this.startY);
            // The old fling's remaining speed is split along its own direction of travel, from
            // start to final.
            float hyp = (float)Math.sqrt((double)(dx * dx + dy * dy));
            float oldVelocityX = dx / hyp * oldVelocity;
            float oldVelocityY = dy / hyp * oldVelocity;
            // Velocities combine only when both axes keep their signs. A zero new component
            // matches only a zero old one, because signum returns 0 for it.
            if(Math.signum((float)velocityX) == Math.signum(oldVelocityX) && Math.signum((float)velocityY) == Math.signum(oldVelocityY)) {
                velocityX = (int)((float)velocityX + oldVelocityX);
                velocityY = (int)((float)velocityY + oldVelocityY);
            }
        }

        this.mode = 1;
        this.finished = false;
        float velocity = (float)Math.sqrt((double)(velocityX * velocityX + velocityY * velocityY));
        this.startVelocity = velocity;
        double log = Math.log((double)(inflexion * velocity / referenceVelocity));
        // Example: velocity 800 gives log(0.4) ≈ -0.916. Divided by 1.731 that is about -0.529,
        // and exp gives 0.589, so the duration is 588 ms.
        this.duration = (int)(Math.exp(log / ((double)decelerationRate - 1.0D)) * 1000.0D);
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        // With zero velocity the log is negative infinity and exp gives a distance of 0, so the
        // coefficient of 1 still leaves the final position at the start.
        float coeffX = velocity == 0.0F ? 1.0F : (float)velocityX / velocity;
        float coeffY = velocity != 0.0F ? (float)velocityY / velocity : 1.0F;
        double exp = Math.exp((double)decelerationRate / ((double)decelerationRate - 1.0D) * log);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Same example: exp(1.578 × -0.916) ≈ 0.236, times 800 is 188.5, which truncates to 188
        // pixels. That distance is split across the axes by coeffX and coeffY.
        float totalDistance = (float)(int)((double)referenceVelocity * exp);
        this.finalX = startX + Math.round(coeffX * totalDistance);
        // The target is clamped to the bounds, so a fling aimed past them stops at the edge, and
        // its full duration still runs.
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);
        this.finalY = Math.round(totalDistance * coeffY) + startY;
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
    }

    /**
     * The input is stretched by splineOverScale (8). Below 1 it follows value - (1 - e^-value).
     * Above 1 it uses a second, rising exponential piece. The result is multiplied by
     * splineNormalization so that an input of 1 returns exactly 1.
     */
    static float viscousFluid(float value) {
        value *= splineOverScale;
        if(value < 1.0F) {
            value -= 1.0F - (float)Math.exp((double)(-value));
        } else {
            value = 1.0F - (float)Math.exp((double)(1.0F - value));
            value = value * 0.63212055F + 0.36787945F;
        }

        return value * splineNormalization;
    }

    static {
        // minT is not reset per sample. Each alpha is larger than the last, so the search keeps
        // the previous lower bound.
        float minT = 0.0F;

        for(int index = 0; index <= 100; ++index) {
            float alpha = (float)index / 100.0F;
            float maxT = 1.0F;

            // Bisect for the spline parameter whose position matches alpha
            while(true) {
                // Bisection: t is the midpoint of [minT, maxT]. The curve position at t moves the
                // upper or lower bound until it is within 1e-5 of alpha.
                float t = (maxT - minT) / 2.0F + minT;
                float oneMinusT = 1.0F - t;
                float coef = 3.0F * t * oneMinusT;
                float cube = t * t * t;
                float position = (oneMinusT * inflexion + oneMinusInflexion * t) * coef + cube;
                if((double)Math.abs(position - alpha) < 1.0E-5D) {
                    // The table stores a second curve value, coef + cube, at the found t, not the
                    // position that was matched to alpha.
                    splinePositions[index] = coef + cube;
                    break;
                }

                if(position > alpha) {
                    maxT = t;
                } else {
                    minT = t;
                }
            }
        }

        // The last sample is forced to 1. The interpolation reads index + 1 up to 100, so this
        // sample is the curve's end value.
        splinePositions[100] = 1.0F;
        splineOverScale = 8.0F;
        // viscousFluid reads the normalization, so it must be 1 before measuring
        splineNormalization = 1.0F;
        // Dividing by the unnormalized value at 1 makes viscousFluid(1) return exactly 1 from now
        // on.
        splineNormalization = 1.0F / viscousFluid(1.0F);
    }
}
