/*
 * Inflates four layouts on a bare activity and walks each view tree depth-first. It collects an
 * entry for every text field with a null or empty hint and every drop-down with a null prompt. The
 * test passes only when nothing is collected.
 */
package com.quabevel.mobilesheetspro.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.LayoutIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The song editor's Fields tab, the import settings, batch import and the additional filters name
 * each text field with a hint and each drop-down with a prompt, so a user can tell them apart.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldHintsTest {

    /**
     * An entry reads "layout: id name". A text field without an id is named by its parent's
     * toString, and a drop-down without an id leaves the name blank.
     */
    static void unnamed(View view, String layout, List<String> out) {
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof EditText && (((EditText) view).getHint() == null || ((EditText) view).getHint().length() == 0))
            out.add(layout + ": " + (name.isEmpty() ? "field of " + view.getParent() : name));
        if (view instanceof Spinner && ((Spinner) view).getPrompt() == null)
            out.add(layout + ": " + name);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unnamed(((ViewGroup) view).getChildAt(i), layout, out);
    }

    @Test
    public void everyInputFieldOfTheFourScreensIsNamed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> unnamed = new ArrayList<>();
        // Each layout's resource entry name becomes the prefix of its entries.
        for (int layout : new int[]{LayoutIds.song_editor_fields_fragment, LayoutIds.import_settings_dialog,
                com.quabevel.mobilesheetspro.common.R.layout.batch_import_activity, LayoutIds.additional_filters_layout})
            unnamed(activity.getLayoutInflater().inflate(layout, null), activity.getResources().getResourceEntryName(layout), unnamed);
        // Comparing against an empty list, rather than asserting emptiness, puts every unnamed
        // input into the failure message at once.
        assertEquals(new ArrayList<String>(), unnamed);
    }
}
