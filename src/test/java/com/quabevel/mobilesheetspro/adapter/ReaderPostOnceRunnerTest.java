/*
 * Checks that a PostOnceRunner bound to a view runs its action once, however often schedule is
 * called before the main looper runs. A schedule made after that run runs the action again.
 */
package com.quabevel.mobilesheetspro.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The page views' layout runner: calls made while a run is pending collapse into that run. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPostOnceRunnerTest {
    @Test
    public void repeatedSchedulesRunOnceUntilTheRunHappens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // The view is put in the activity's window so that the runner's posts run when the main
        // looper is idled.
        activity.setContentView(view);
        // A one-element array lets the lambda count runs, since a captured local variable must be
        // effectively final.
        int[] runs = {0};
        PostOnceRunner runner = new PostOnceRunner(view, () -> runs[0]++);

        runner.schedule();
        runner.schedule();
        // Idling runs everything pending, so a count of 1 shows that the second schedule joined
        // the first run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, runs[0]);

        runner.schedule();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);
    }
}
