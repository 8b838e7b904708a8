/*
 * Holds auto-scroll parameters as public fields. copyFrom copies every field as it is, while clone
 * goes through the full constructor, which sets baseInterval to the interval it receives.
 */
package com.quabevel.mobilesheetspro.database;

public class AutoScrollSettings
{
    public int startPage = -1;
    public int endPage = -1;
    public int scrollMode = 0;
    public int maxSpeed = 8000;
    public int stepSize = 3;
    public int minInterval = 1000;
    public int startDelay = 20;
    public boolean loop = false;
    public int maxInterval = 2000;

    public int baseInterval = 0;

    /**
     * Leaves the field defaults in place, so baseInterval starts at 0 rather than matching
     * minInterval.
     */
    public AutoScrollSettings()
    {
    }

    public void copyFrom(AutoScrollSettings clone)
    {
        startPage = clone.startPage;
        endPage = clone.endPage;
        scrollMode = clone.scrollMode;
        maxSpeed = clone.maxSpeed;
        stepSize = clone.stepSize;
        minInterval = clone.minInterval;
        startDelay = clone.startDelay;
        loop = clone.loop;
        maxInterval = clone.maxInterval;
        baseInterval = clone.baseInterval;
    }

    @Override
    public AutoScrollSettings clone()
    {
        // With scrollMode 3, baseInterval 1500 and minInterval 1000, the clone gets 1500 for both
        // minInterval and baseInterval, while with scrollMode 0 it gets 1000 for both.
        int interval = scrollMode == 3 ? baseInterval : minInterval;
        return new AutoScrollSettings(startPage,endPage,scrollMode,maxSpeed,stepSize,interval, startDelay,loop, maxInterval);
    }

    public AutoScrollSettings(int startPage, int endPage, int scrollMode, int maxSpeed, int stepSize, int minInterval, int startDelay, boolean loop, int maxInterval)
    {
        this.startPage = startPage;
        this.endPage = endPage;
        this.scrollMode = scrollMode;
        this.maxSpeed = maxSpeed;
        this.stepSize = stepSize;
        this.minInterval = minInterval;
        this.startDelay = startDelay;
        this.loop = loop;
        this.maxInterval = maxInterval;
        this.baseInterval = minInterval;
    }
}
