package com.quabevel.mobilesheetspro.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quabevel.mobilesheetspro.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reader's audio panel's layout button, on a phone and on a tablet (their arrangements differ). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioLayoutJobsTest {
    AudioJobsTest song = new AudioJobsTest();

    /** A finger's tap at the middle of the control, which shows whole and is the view the window gives the touch to. */
    void tap(View control) {
        Rect shown = new Rect();
        String name = control.getId() == View.NO_ID ? "track row" : control.getResources().getResourceEntryName(control.getId());
        assertTrue(name + " shows whole", control.isShown() && control.getWidth() > 0 && control.getHeight() > 0
                && control.getGlobalVisibleRect(shown) && shown.width() == control.getWidth() && shown.height() == control.getHeight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            control.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, shown.centerX(), shown.centerY(), 0));
        song.idle(100);
    }

    /**
     * Mode 0 has no art, the A-B buttons in the top row and no track list; 1 the art, the A-B buttons in the middle row
     * and the repeat button back where mode 0 hid it on a phone; 2 adds the track list.
     */
    static void assertArrangement(MediaPlayerPanel panel, int mode) {
        assertEquals(mode, panel.layoutMode);
        assertEquals(mode != 0, panel.albumArtView.isShown());
        assertSame(mode == 0 ? panel.topButtonsLayout : panel.middleButtonsLayout, panel.abRepeatButton.getParent());
        assertSame(panel.positionAbButton.getParent(), panel.abRepeatButton.getParent());
        assertEquals(mode == 2, panel.playlistLayout.isShown());
        if (mode != 0)
            assertTrue(panel.btnRepeat.isShown());
    }

    void cyclesAndOpensNextTimeInTheChosenArrangement() throws Exception {
        song.app.layoutEngine.getOverlayController().show();
        song.idle(100);
        MediaPlayerPanel panel = song.panel;
        assertArrangement(panel, 1);
        // Round after round: 2, 0, 1, 2, 0, 1, 2, 0; in each the controls take a finger's tap and do their jobs.
        for (int round = 0; round < 8; round++) {
            tap(panel.btnSwitchLayout);
            assertArrangement(panel, (round + 2) % 3);
            tap(panel.positionAbButton);
            assertTrue("A placed", panel.abSelectionMode);
            tap(panel.positionAbButton);
            assertFalse("B placed", panel.abSelectionMode);
            for (boolean loop : new boolean[]{true, false}) {
                tap(panel.abRepeatButton);
                assertEquals(loop, panel.getCurrentTrack().isHidden());
            }
            tap(panel.playButton);
            assertTrue(panel.isActivelyPlaying());
            tap(panel.btnNext);
            assertSame(panel.playlist.tracks.get(1), panel.getCurrentTrack());
            tap(panel.layoutMode == 2 ? panel.playlist.trackListView.getChildAt(0) : panel.btnPrev);
            song.idle(500);
            assertSame(panel.playlist.tracks.get(0), panel.getCurrentTrack());
            tap(panel.pauseButton);
            assertFalse(panel.isActivelyPlaying());
        }

        // The panel of the reader opened again comes in mode 0, the last chosen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 1200 && again.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        again.getMainController().displaySong(song.app.database.songs.get(0), 0);
        MediaPlayerPanel reopened = song.app.layoutEngine.getAudioPlayer();
        for (int i = 0; i < 1200 && (reopened.playlist.tracks == null || reopened.playlist.tracks.size() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotSame(panel, reopened);
        song.app.layoutEngine.getOverlayController().show();
        song.idle(100);
        assertArrangement(reopened, 0);
        tap(reopened.playButton);
        assertTrue(reopened.isActivelyPlaying());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void layoutButtonCyclesOnAPhone() throws Exception {
        song.showSong();
        cyclesAndOpensNextTimeInTheChosenArrangement();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void layoutButtonCyclesOnATablet() throws Exception {
        song.showSong();
        cyclesAndOpensNextTimeInTheChosenArrangement();
    }
}
