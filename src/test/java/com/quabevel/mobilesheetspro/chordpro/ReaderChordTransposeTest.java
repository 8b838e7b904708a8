package com.quabevel.mobilesheetspro.chordpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Transposing chords and finding a song's key, as the ChordPro pages do. */
@RunWith(RobolectricTestRunner.class)
public class ReaderChordTransposeTest {
    private static String transposed(String name, int semitones, int capo) {
        Chord chord = Chord.parse(name, true, 0, 0);
        chord.transpose(0, semitones, capo, 0, false);
        return chord.displayName;
    }

    @Test
    public void upTwoSemitonesMovesRootSuffixAndBass() {
        assertEquals("D", transposed("C", 2, 0));
        assertEquals("Bm7", transposed("Am7", 2, 0));
        assertEquals("A/C#", transposed("G/B", 2, 0));
    }

    @Test
    public void downWrapsAroundTheOctaveAndCapoLowers() {
        assertEquals("A", transposed("D", -5, 0));
        assertEquals("D", transposed("E", 0, 2));
    }

    @Test
    public void germanBIsBFlatAndKeepsItsMinorWhenTransposed() {
        Chord chord = Chord.parse("Bm7", true, 1, 0);
        chord.transpose(0, 2, 0, 0, false);
        assertEquals("Cm7", chord.displayName);
    }

    @Test
    public void eachCallAppliesOnlyTheChangeSinceTheLast() {
        Chord chord = Chord.parse("C", true, 0, 0);
        chord.transpose(0, 2, 0, 0, false);
        chord.transpose(0, 2, 0, 0, false);
        assertEquals("D", chord.displayName);
        chord.transpose(0, 4, 0, 0, false);
        assertEquals("E", chord.displayName);
    }

    @Test
    public void wordsAreNoChords() {
        assertNull(Chord.parse("Hello", false, 0, 0));
        assertNull(Chord.parse("xyz", false, 0, 0));
    }

    private static ChordKey detectedKey(String... names) {
        ArrayList<ChordLabel> labels = new ArrayList<>();
        for (String name : names)
            labels.add(new ChordLabel(Chord.parse(name, true, 0, 0), 0, 0, new Paint(), null, 0));
        return ChordKey.detectKey(labels);
    }

    @Test
    public void keyIsDetectedFromTheChordsUsed() {
        ChordKey key = detectedKey("G", "C", "D", "Em", "G", "D");
        assertEquals("G", key.toString());
        assertFalse(key.altSet);
        // Cm is counted as Cm, not as B major, so E and A alone make no key of E.
        assertEquals("Eb", detectedKey("E", "E", "E", "A", "A", "A", "Cm", "Eb", "Fm").toString());
    }
}
