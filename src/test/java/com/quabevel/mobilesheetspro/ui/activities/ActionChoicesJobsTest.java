package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.*;

import android.content.res.Resources;

import com.quabevel.mobilesheetspro.common.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lists that the code indexes by its codes hold a row for each code it handles. */
@RunWith(RobolectricTestRunner.class)
public class ActionChoicesJobsTest {

    @Test
    public void indexedListsHoldARowPerCode() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Pedal codes 0..47 are their rows; the MIDI actions 800 and 801 follow them
        assertEquals(PedalActionActivity.PEDAL_ACTION_COUNT, res.getStringArray(ResourceIds.pedal_actions).length);
        assertEquals(PedalActionActivity.getPositionForAction(801) - PedalActionActivity.PEDAL_ACTION_COUNT + 1,
                res.getStringArray(ResourceIds.midi_actions).length);
        // SmartButtons runs kinds 0 to 14; the song editor selects difficulties 0 to 14
        assertEquals(15, res.getStringArray(ResourceIds.smart_button_actions).length);
        assertEquals(15, res.getStringArray(ResourceIds.difficultyArray).length);
        assertEquals(15, res.getStringArray(ResourceIds.difficulties).length);
    }
}
