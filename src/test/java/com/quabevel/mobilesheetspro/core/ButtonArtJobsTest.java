package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.NotesDialog;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotPlaceJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The words of the buttons (song editor, notes dialog, Add MIDI action, library bar, annotation editor) are drawn solid on their plates and still read when the code tints a button to show its state. */
@RunWith(RobolectricTestRunner.class)
public class ButtonArtJobsTest {

    /** The art as it draws, through the colour filter that shows its state. */
    static Bitmap drawn(Drawable drawable) {
        Rect bounds = drawable.copyBounds();
        Bitmap art = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, art.getWidth(), art.getHeight());
        drawable.draw(new Canvas(art));
        drawable.setBounds(bounds);
        return art;
    }

    /** Across each row of the art's plate no pixel shows what lies behind, and the word reads on the plate. */
    static void assertReads(CharSequence what, Bitmap art) {
        float darkest = 1, lightest = 0;
        for (int y = 0; y < art.getHeight(); y++) {
            int first = 0, last = art.getWidth() - 1;
            while (first < last && Color.alpha(art.getPixel(first, y)) < 255)
                first++;
            while (last > first && Color.alpha(art.getPixel(last, y)) < 255)
                last--;
            for (int x = first; x < last; x++) {
                assertEquals(what + ": pixel " + x + "," + y + " shows what lies behind", 255, Color.alpha(art.getPixel(x, y)));
                darkest = Math.min(darkest, Color.luminance(art.getPixel(x, y)));
                lightest = Math.max(lightest, Color.luminance(art.getPixel(x, y)));
            }
        }
        assertTrue(what + "'s word reads on its plate", (lightest + 0.05) / (darkest + 0.05) >= 4.5);
    }

    /** Each image button under the view draws its word solid and readable, as tinted. */
    static int assertWordsSolid(View view) {
        int buttons = 0;
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() instanceof BitmapDrawable) {
            assertReads(view.getContentDescription(), drawn(((ImageButton) view).getDrawable()));
            buttons++;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons += assertWordsSolid(((ViewGroup) view).getChildAt(i));
        return buttons;
    }

    /** The plates of the two states (each art's commonest pixel) lie apart, so the state shows. */
    static void assertUnlike(CharSequence what, Bitmap on, Bitmap off) {
        int[] plates = new int[2];
        for (int i = 0; i < 2; i++) {
            Bitmap art = i == 0 ? on : off;
            Map<Integer, Integer> counts = new HashMap<>();
            for (int y = 0; y < art.getHeight(); y++)
                for (int x = 0; x < art.getWidth(); x++)
                    counts.merge(art.getPixel(x, y), 1, Integer::sum);
            plates[i] = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        }
        double apart = Math.hypot(Math.hypot(Color.red(plates[0]) - Color.red(plates[1]), Color.green(plates[0]) - Color.green(plates[1])),
                Color.blue(plates[0]) - Color.blue(plates[1]));
        assertTrue(what + ": on looks like off (" + Integer.toHexString(plates[0]) + ", " + Integer.toHexString(plates[1]) + ")", apart >= 40);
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintedButtonsKeepTheirWordsAndShowTheirState() throws Exception {
        MainActivity main = LibraryJobsTest.start("Autumn Leaves");
        // The library bar's PERF, performance mode on; Connect devices, not connected and connected.
        ImageButton perf = main.findViewById(ViewIds.btnPerfMode), connect = main.findViewById(ViewIds.btnConnectDevices);
        Bitmap off = drawn(perf.getDrawable());
        perf.performClick();
        assertEquals(1, assertWordsSolid(perf));
        assertUnlike("PERF", drawn(perf.getDrawable()), off);
        main.getMainController().setConnectButtonInactive();
        assertEquals(1, assertWordsSolid(connect));
        off = drawn(connect.getDrawable());
        main.getMainController().setConnectButtonActive();
        assertEquals(1, assertWordsSolid(connect));
        assertUnlike("Connect devices", drawn(connect.getDrawable()), off);
        // The notes dialog's alignment: LEFT chosen, then MID.
        new NotesDialog(main, null, LibraryJobsTest.song(main, "Autumn Leaves"), LibraryJobsTest.database(main)).show();
        LibraryJobsTest.idle();
        View notes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ImageButton left = notes.findViewById(ViewIds.btnLeftAlign);
        left.performClick();
        assertEquals(3, assertWordsSolid(notes));
        Bitmap on = drawn(left.getDrawable());
        notes.findViewById(ViewIds.btnCenterAlign).performClick();
        assertEquals(3, assertWordsSolid(notes));
        assertUnlike("LEFT", on, drawn(left.getDrawable()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void annotationEditorsChosenToolAndActiveOptionsKeepTheirWords() throws Exception {
        AnnotationsActivity editor = new AnnotPlaceJobsTest().openEditor();
        ImageButton draw = editor.findViewById(ViewIds.btnDrawTop);
        draw.performClick();
        assertTrue(assertWordsSolid(editor.getWindow().getDecorView()) > 20);
        assertUnlike("DRAW", drawn(draw.getDrawable()), ((BitmapDrawable) draw.getDrawable()).getBitmap());
        // More: "Show pen settings", on, shows DRAW tinted.
        editor.findViewById(ViewIds.btnMoreOptions).performClick();
        LibraryJobsTest.idle();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Drawable pen = ((TextView) options.getAdapter().getView(0, null, options)).getCompoundDrawablesRelative()[0];
        assertReads("Show pen settings", drawn(pen));
        assertUnlike("Show pen settings", drawn(pen), ((BitmapDrawable) pen).getBitmap());
    }
}
