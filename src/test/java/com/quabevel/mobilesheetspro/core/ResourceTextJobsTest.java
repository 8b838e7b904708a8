package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts that the app formats show their values where the user reads them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTextJobsTest {

    static String texts(View view) {
        if (view == null)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void readerNamesTheMissingFileOfAPage() throws Exception {
        // The seeded song's PDF is not on the device.
        MainActivity activity = LibraryJobsTest.start("Caravan");
        CoreApplication app = (CoreApplication) activity.getApplication();
        activity.getMainController().displaySong(app.database.songs.get(0), 0);
        SheetViewController reader = app.layoutEngine;
        LibraryJobsTest.waitFor(() -> texts(reader.getPageViewAt(0)).contains("File does not exist"));
        String shown = texts(reader.getPageViewAt(0));
        assertTrue(shown, shown.contains("File does not exist Caravan.pdf"));
    }
}
