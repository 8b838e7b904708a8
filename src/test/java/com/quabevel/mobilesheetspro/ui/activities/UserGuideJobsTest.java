/*
 * Starts the library, picks its user guide and full manual menu items, and checks that each opens
 * UserGuideActivity with a WebView on an android_res raw page whose resource holds readable text.
 * The intent the menu starts is fed to a new UserGuideActivity, and the loaded URL's last segment
 * is turned back into a raw resource id so the page itself can be read.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The library menu's user guide and manual open pages that ship with the app. */
@RunWith(RobolectricTestRunner.class)
public class UserGuideJobsTest {
    @Test
    public void userGuideAndManualItemsOpenPagesThatShowText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 1200 times, 25 ms apart (about 30 seconds), idling the main looper until the
        // menu controller exists, since the menu is used right after.
        for (int i = 0; i < 1200 && library.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Each pair is the raw page name and the menu item id, the id kept as a string so both fit
        // one array.
        String[][] items = {{"user_guide", String.valueOf(ViewIds.ab_user_guide)}, {"manual", String.valueOf(ViewIds.ab_full_manual)}};
        for (String[] item : items) {
            library.getLibraryPanel().selectItem(library.getActionMode().findItem(Integer.parseInt(item[1])));
            Intent intent = shadowOf(library).getNextStartedActivity();
            UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
            String url = shadowOf((WebView) guide.findViewById(ViewIds.webView1)).getLastLoadedUrl();
            assertEquals("file:///android_res/raw/" + item[0] + ".html", url);
            // The WebView finds an android_res page by its resource name
            String name = Uri.parse(url).getLastPathSegment().replace(".html", "");
            int id = guide.getResources().getIdentifier(name, "raw", guide.getPackageName());
            try (InputStream page = guide.getResources().openRawResource(id)) {
                // Tags are stripped so only the shown text counts; more than 100 characters rules
                // out an empty or stub page.
                String text = new String(page.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
                assertTrue(text, text.length() > 100);
            }
        }
    }
}
