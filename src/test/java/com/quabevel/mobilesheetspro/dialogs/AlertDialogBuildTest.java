/*
 * Checks under Robolectric that dialogs built by the project's dialog code show the expected
 * title, message and button labels, and pass their result to the caller's listener when the
 * positive button is clicked. Each test builds a plain activity and opens a dialog. It then
 * fetches the dialog through ShadowDialog's record of the latest dialog and drives it through its
 * buttons.
 */
package com.quabevel.mobilesheetspro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issue 4: dialogs that the project builds through the AlertDialog stand-in (DialogBase, and
 * AppUtils' builders) show their title, message and buttons and call the positive button's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuildTest {

    /**
     * Runs the queued main-looper work after the click, so the listener and the dismissal have
     * both run before the caller asserts.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nameDialogShowsTitleMessageAndButtonsAndOkHandsTheNameOn() {
        // setup() takes the activity through create, start and resume, so a dialog can attach to a
        // resumed window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda write the name back, since captured locals must be
        // effectively final.
        String[] entered = {null};
        NameDialog nameDialog = new NameDialog(activity, "", "Rock", false, true);
        nameDialog.setMessage("Name the new group");
        nameDialog.setOkListener(name -> entered[0] = name);
        nameDialog.show();
        // Idling lets the show finish, so getLatestDialog finds this dialog.
        ShadowLooper.idleMainLooper();

        // The cast assumes an androidx AlertDialog and throws ClassCastException for any other
        // dialog type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringResourceIds.new_group_name, "Rock"), shadowOf(dialog).getTitle().toString());
        TextView message = dialog.findViewById(ViewIds.textMsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Name the new group", message.getText().toString());
        assertEquals(activity.getString(StringResourceIds.okText), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(StringResourceIds.cancelText), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // OK stays off until a name is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(ViewIds.nameEditText)).setText("Ballads");
        // Typing "Ballads" should enable OK before the click.
        clickPositive(dialog);
        assertEquals("Ballads", entered[0]);
        // The dialog is expected to close itself once OK hands the name on.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okCancelDialogShowsItsMessageAndCallsOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts at 0. The positive button records BUTTON_POSITIVE (-1) and cancel would record
        // 99, so each outcome leaves a different value.
        int[] clicked = {0};
        AppUtils.showOkCancelDialog(activity, "Delete the song?", (d, which) -> clicked[0] = which, (d, which) -> clicked[0] = 99);

        // No looper idle happens here, so the test expects showOkCancelDialog to have shown the
        // dialog by the time it returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the song?", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(StringResourceIds.cancelText), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickPositive(dialog);
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }
}
