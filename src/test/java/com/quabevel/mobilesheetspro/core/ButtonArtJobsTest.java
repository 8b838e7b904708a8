package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.NotesDialog;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The words of the song editor's, the notes dialog's and the Add MIDI action dialog's buttons are drawn solid on their plates. */
@RunWith(RobolectricTestRunner.class)
public class ButtonArtJobsTest {

    /** Each image button under the view draws its word solid: across each row of its plate no pixel shows what lies behind, and the word reads on the plate. */
    static int assertWordsSolid(View view) {
        int buttons = 0;
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap art = ((BitmapDrawable) ((ImageButton) view).getDrawable()).getBitmap();
            float darkest = 1, lightest = 0;
            for (int y = 0; y < art.getHeight(); y++) {
                int first = 0, last = art.getWidth() - 1;
                while (first < last && Color.alpha(art.getPixel(first, y)) < 255)
                    first++;
                while (last > first && Color.alpha(art.getPixel(last, y)) < 255)
                    last--;
                for (int x = first; x < last; x++) {
                    assertEquals(view.getContentDescription() + ": pixel " + x + "," + y + " shows what lies behind", 255, Color.alpha(art.getPixel(x, y)));
                    darkest = Math.min(darkest, Color.luminance(art.getPixel(x, y)));
                    lightest = Math.max(lightest, Color.luminance(art.getPixel(x, y)));
                }
            }
            assertTrue(view.getContentDescription() + "'s word reads on its plate", (lightest + 0.05) / (darkest + 0.05) >= 4.5);
            buttons++;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons += assertWordsSolid(((ViewGroup) view).getChildAt(i));
        return buttons;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonWordsAreSolidOnTheirPlates() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves");
        // Every tab of the song editor: fields (FIND, DEL), files (FOLDER, the rotate buttons), audio, MIDI (LISTEN, GENOS).
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, new Intent()).setup().get();
        LibraryJobsTest.idle();
        assertTrue(assertWordsSolid(editor.getWindow().getDecorView()) > 20);
        // The song's notes: LEFT, MID, RIGHT.
        new NotesDialog(main, null, LibraryJobsTest.song(main, "Autumn Leaves"), LibraryJobsTest.database(main)).show();
        LibraryJobsTest.idle();
        assertEquals(3, assertWordsSolid(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The pedal screen's Add MIDI action: NEW, EDIT, LISTEN.
        PedalActionActivity pedals = Robolectric.buildActivity(PedalActionActivity.class).setup().get();
        pedals.onOptionsItemSelected(new RoboMenuItem(ViewIds.ab_new_item));
        LibraryJobsTest.idle();
        assertEquals(3, assertWordsSolid(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
