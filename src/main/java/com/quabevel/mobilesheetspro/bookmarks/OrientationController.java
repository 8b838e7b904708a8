/*
 * Locks the reader activity's screen orientation and restores it. setOrientation maps a view-mode
 * code to an ActivityInfo constant, stores it in requestedOrientation and applies it; code 0 hands
 * control back to ScoreSettings.applyOrientation. The setlist's first song decides the initial
 * lock. toggleLock locks to the current device orientation or releases the lock, and saves the
 * choice for the current song. restoreOrientation reapplies a held lock to the host's current
 * activity.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

// View modes: 0 = default, 1 = portrait, 2 = landscape, 3 = reverse portrait, 4 = reverse landscape
public class OrientationController {
    CoreApplication host = null;
    SheetController owner = null;

    /**
     * locked says whether a fixed orientation is in force; orientation holds the last code given
     * to setOrientation.
     */
    boolean locked = false;
    int orientation = 0;
    int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public OrientationController(SheetController owner) {
        this.owner = owner;
    }

    public void applySetlist(Setlist setlist) {
        // Any earlier lock is released and the code is reset before the first song's viewMode is
        // checked. A null or empty setlist leaves the screen unlocked.
        unlock();
        orientation = 0;
        if(setlist!=null && setlist.songs!=null && setlist.songs.size()>0)
        {
            Song song = setlist.songs.get(0);
            locked = song.viewMode != 0;
            if(locked)
            {
                setOrientation(song.viewMode);
            }
        }
    }

    int computeOrientation()
    {
        int newOrientation = -1;
        // Combines the configuration orientation with the display rotation. Portrait at rotation 0
        // or 270 gives 1, and otherwise 3. Landscape at 0 or 90 gives 2, and otherwise 4. Any
        // other configuration gives 1.
        int rotation = owner.getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (owner.getActivity().getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    newOrientation = 1;
                }
                else
                {
                    newOrientation = 3;
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    newOrientation = 2;
                }
                else
                {
                    newOrientation = 4;
                }
                break;

            default:
                newOrientation = 1;
                break;
        }

        return newOrientation;
    }

    public boolean isLocked() {
        return locked;
    }

    public void unlock() {
        if(locked)
        {
            ScoreSettings.applyOrientation(owner.getActivity());
            locked = false;
        }
    }

    public boolean onToggleClicked() {
        toggleLock();
        return true;
    }

    public void toggleLock() {
        locked = !locked;

        int newOrientation = 0;
        if(locked)
        {
            newOrientation = computeOrientation();
        }

        // When unlocking, setOrientation(0) is called only if a code was set, which returns
        // control to ScoreSettings. The code saved for the song is 0 when unlocking.
        if(locked || orientation != 0)
        {
            setOrientation(newOrientation);
        }

        owner.getHost().database.saveOrientationLock(owner.getCurrentSong(), newOrientation);
    }

    @SuppressLint("InlinedApi")
    protected void setOrientation(int newOrientation){

        orientation = newOrientation;

        // locked follows the code, and only 0 clears it. Code 2 and any unlisted code fall through
        // to plain landscape.
        locked = true;
        if (newOrientation == 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            locked = false;
        }
        else if (newOrientation == 4) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        else if (newOrientation==1)
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else if(newOrientation == 3)
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        else
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ;
        }

        if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            ScoreSettings.applyOrientation(owner.getActivity());
        else
            owner.getActivity().setRequestedOrientation(requestedOrientation);
    }

    public void restoreOrientation() {
        // A lock is reapplied only while one is held and both the host and its current activity
        // exist.
        if(locked && host!=null && host.currentActivity!=null)
        {
            if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                ScoreSettings.applyOrientation(host.currentActivity);
            else
                host.currentActivity.setRequestedOrientation(requestedOrientation);
        }
    }
}
