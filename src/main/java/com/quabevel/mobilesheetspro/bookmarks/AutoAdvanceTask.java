/*
 * Runs one metronome tick on the owner's handler and immediately reposts the owner's tick task.
 * The delay is shortened by however late this run started, so ticks do not drift. When
 * beatsPerMeasure is above one, each run is a subdivision, and only every beatsPerMeasure-th run
 * counts as a main beat. Main beats advance the beat and measure counters and labels, drive
 * automatic page turns and can end a count-in. Every run that continues then refreshes the chosen
 * beat display from counters shared on the owner.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.os.SystemClock;

import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;

class AutoAdvanceTask implements Runnable {
    final MetronomeController owner;

    AutoAdvanceTask(MetronomeController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Does nothing once playing is false, so no new tick is posted and the chain of runs
        // stops.
        if (owner.playing) {
            long currentTime = SystemClock.uptimeMillis();
            // How late this run is against the planned time. For example, planned at 1000 ms and
            // running at 1004 ms gives 4, so a 250 ms period is shortened to 246 ms.
            long actualDelta = currentTime - owner.nextTickTime;
            long nextDelay;
            boolean mainBeat = false;
            if (owner.beatsPerMeasure > 1) {
                if (!owner.evenBeat) {
                    long delta = owner.subBeatPeriod;
                    // Carry the fractional part of the period over into whole milliseconds
                    owner.swingFraction += owner.beatFraction;
                    // With a beatFraction of 0.25, swingFraction reaches 1 on every fourth uneven
                    // run, and that run's delay grows by one millisecond.
                    while (owner.swingFraction >= 1) {
                        owner.swingFraction -= 1;
                        delta += 1;
                    }
                    // Clamped at zero, so a run that is more than a whole period late posts the
                    // next tick at once instead of with a negative delay.
                    nextDelay = Math.max(0, delta - actualDelta);
                    owner.pausedAt = delta;
                } else {
                    nextDelay = Math.max(0, owner.subBeatPeriod - actualDelta);
                }
                owner.visualSubBeat++;
                // After beatsPerMeasure subdivisions the sub-count wraps to 0 and the main beat
                // advances. With a value of 2, runs alternate between sub-beat 1 and a main beat.
                if (owner.visualSubBeat >= owner.beatsPerMeasure) {
                    owner.visualSubBeat = 0;
                    owner.beatIndex++;
                    mainBeat = true;
                }
            } else {
                nextDelay = Math.max(0, owner.beatPeriod - actualDelta);
                mainBeat = true;
                owner.beatIndex++;
            }

            // Reposting before the label and view work keeps the schedule independent of how long
            // those updates take.
            owner.handler.postDelayed(owner.tickTask, nextDelay);
            owner.nextTickTime = SystemClock.uptimeMillis() + nextDelay;
            if (mainBeat) {
                // beatIndex stays in 0..measureBeats-1, and the label shows it one-based.
                if (owner.beatIndex >= owner.measureBeats) {
                    owner.beatIndex = 0;
                }
                owner.beatCountLabel.setText(String.valueOf(owner.beatIndex + 1));
                owner.visualBeat++;
                owner.beatPosition++;
                // visualBeat counts every main beat, so with measureBeats 4 the measure count
                // rises on the 4th, 8th and 12th beat.
                if (owner.visualBeat % owner.measureBeats == 0) {
                    owner.measureCount++;
                    owner.measureCountLabel.setText(String.valueOf(owner.measureCount));
                }

                if (owner.settings.autoTurn) {
                    int currentPage = owner.host.getCurrentSubPage();
                    Song song = owner.host.getCurrentSong();
                    PageSettings page = null;
                    if (song != null) {
                        page = song.getPage(currentPage);
                        if (page != null) {
                            // beatPosition counts main beats on the current page. Once it reaches
                            // the page's pageOffset it resets to zero, whether or not the page
                            // view was busy.
                            if (owner.beatPosition >= page.pageOffset) {
                                if (!owner.host.getPageView().isBusy()) {
                                    owner.host.canScrollForward();
                                }
                                owner.beatPosition = 0;
                            }
                        }
                    }
                }

                if (owner.countInActive) {
                    owner.visualTicks++;
                    // The count-in ends after numberCount full measures, for example 2 × 4 = 8
                    // beats. Returning here skips the display update and the tickIndex increment
                    // for that final beat.
                    if (owner.visualTicks >= owner.settings.numberCount * owner.measureBeats) {
                        owner.countInActive = false;
                        owner.stop();
                        return;
                    }
                }
            }

            // playbackMode 2 skips every visual update.
            if (owner.playbackMode != 2) {
                if (owner.beatsPerMeasure > 1) {
                    if (owner.displayMode == 3) {
                        // With subdivisions the view gets the position within the whole measure.
                        // For example, beatIndex 2, beatsPerMeasure 2 and visualSubBeat 1 give 5,
                        // out of measureBeats × beatsPerMeasure.
                        owner.circleView.fadeOut(nextDelay, owner.beatIndex * owner.beatsPerMeasure + owner.visualSubBeat);
                    } else if (owner.displayMode == 1) {
                        owner.barView.fadeOut(nextDelay, owner.beatIndex * owner.beatsPerMeasure + owner.visualSubBeat);
                    } else if (owner.displayMode == 2) {
                        owner.pendulumView.toggleSide();
                    } else if (owner.displayMode == 0) {
                        owner.flashView.setBeats(owner.beatIndex * owner.beatsPerMeasure + owner.visualSubBeat,
                                owner.measureBeats * owner.beatsPerMeasure);
                    }
                } else {
                    if (owner.displayMode == 3) {
                        owner.circleView.fadeOut(nextDelay, owner.beatIndex);
                    } else if (owner.displayMode == 1) {
                        owner.barView.fadeOut(nextDelay, owner.beatIndex);
                    } else if (owner.displayMode == 2) {
                        owner.pendulumView.toggleSide();
                    } else if (owner.displayMode == 0) {
                        owner.flashView.setBeats(owner.beatIndex, owner.measureBeats);
                    }
                }
            }

            owner.tickIndex++;
        }
    }
}
