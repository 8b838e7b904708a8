/*
 * Checks that a parsed template puts the song's title where %TITLE% stands, keeps all other text
 * as written, and turns %% into a single percent sign. It also checks that startsWithTitle is true
 * only when the template opens with the title.
 */
package com.quabevel.mobilesheetspro.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.mobilesheetspro.database.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library list's song labels, from the title and caption templates in the settings. */
@RunWith(RobolectricTestRunner.class)
public class TemplateFormatterTest {
    @Test
    public void templatesFormatASongsLabelAndTellWhetherTheTitleLeads() {
        Song song = new Song();
        song.title = "Autumn Leaves";
        TemplateFormatter formatter = new TemplateFormatter();

        formatter.parse("%TITLE%");
        assertEquals("Autumn Leaves", formatter.format(song));
        assertTrue(formatter.startsWithTitle());

        // The same formatter is parsed again, so the earlier template must not carry over. The
        // leading "No. 5: " makes startsWithTitle false.
        formatter.parse("No. 5: %TITLE%!");
        assertEquals("No. 5: Autumn Leaves!", formatter.format(song));
        assertFalse(formatter.startsWithTitle());
    }

    @Test
    public void aDoubledPercentShowsOnePercent() {
        Song song = new Song();
        song.title = "Autumn Leaves";
        TemplateFormatter formatter = new TemplateFormatter();
        // The doubled percent sign gives one "%", and the space after it stays, which gives "100%
        // Autumn Leaves".
        formatter.parse("100%% %TITLE%");
        assertEquals("100% Autumn Leaves", formatter.format(song));
    }
}
