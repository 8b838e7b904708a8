package com.quabevel.mobilesheetspro.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 30: the texts a user reads are words, not the resource names turned into words. */
@RunWith(RobolectricTestRunner.class)
public class StringTextsJobsTest {
    /** Marks of a resource name: its abbreviations anywhere, and its role words at its end. */
    static final Set<String> ABBREVIATIONS = new HashSet<>(Arrays.asList(
            "ab", "mi", "afc", "str", "msg", "pref", "lbl", "dlg", "desc", "btn", "txt", "lic", "ver", "req", "cb", "activity"));
    static final Set<String> ROLES = new HashSet<>(Arrays.asList("title", "label", "msg", "summary", "message"));

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** The letters and digits of a text, lower case, without its placeholders. */
    static String letters(String text) {
        return text.replaceAll("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]", "").toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * A text reads as its resource name when it is the name's words and these carry the name's
     * marks: run-together capitals, abbreviations, a role word at the end, or a number. The file
     * chooser's preference keys and the unused package name are identifiers, not texts.
     */
    @Test
    public void noStringReadsAsItsResourceName() throws Exception {
        List<String> named = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            String[] words = name.split("_|(?<=[a-z0-9])(?=[A-Z])");
            String text = res.getString(field.getInt(null));
            if (words.length < 2 || name.startsWith("afc_pkey_") || name.equals("targetPackage")
                    || !letters(text).equals(letters(String.join("", words))))
                continue;
            String last = words[words.length - 1].toLowerCase();
            boolean marked = text.matches("(?s).*[a-z][A-Z].*") || ROLES.contains(last) || last.matches("\\d+");
            for (String word : words)
                marked |= ABBREVIATIONS.contains(word.toLowerCase());
            if (marked)
                named.add(name + ": " + text);
        }
        assertEquals(new ArrayList<String>(), named);
    }

    @Test
    public void dialogButtonsAndTheAppNameReadAsWords() {
        assertEquals(Arrays.asList("OK", "Cancel", "Yes", "No", "Sheet music reader"), Arrays.asList(
                res.getString(StringResourceIds.okText), res.getString(StringResourceIds.cancelText),
                res.getString(StringResourceIds.yesText), res.getString(StringResourceIds.noText),
                res.getString(StringResourceIds.app_name)));
    }
}
