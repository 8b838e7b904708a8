package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.quabevel.mobilesheetspro.common.StyleRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Issue 4: a dialog built through the AlertDialog stand-in, in the app's dialog style, as the project's builders make it. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogStandInTest {

    @Test
    public void showsTitleMessageAndButtonsAndCallsThePositiveListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicked = {-1};
        AlertDialog dialog = new AlertDialog.Builder(activity, StyleRes.AppCompatAlertDialogStyle)
                .setTitle("Delete song")
                .setMessage("Delete the song?")
                .setPositiveButton("Yes", (d, which) -> clicked[0] = which)
                .setNegativeButton("No", null)
                .show();

        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Delete song", shadow.getTitle().toString());
        assertEquals("Delete the song?", shadow.getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
