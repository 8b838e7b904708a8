package com.quabevel.mobilesheetspro.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's OK/cancel dialog shows its title, message and buttons and hands OK to its listener. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsDialogTest {
    @Test
    public void okCancelDialogShowsItsTextsAndCallsTheOkListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicked = {-1};
        AlertDialog dialog = AppUtils.buildOkCancelDialog(activity, "Delete the song?", (d, which) -> clicked[0] = which, null)
                .setTitle("Delete song")
                .show();

        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Delete song", shadow.getTitle().toString());
        assertEquals("Delete the song?", shadow.getMessage().toString());
        assertEquals("OkText", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("CancelText", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
