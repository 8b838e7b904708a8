/*
 * Builds a bare activity on the main layout with an ActionBarManager whose filter inflates the
 * song menu, then registers one fake text-share target with Robolectric's package manager. The
 * share item is wired to a SongListExporter that holds one setlist. A click on the item opens a
 * popup of apps, and its first row is picked. The test checks the started component, the exported
 * text and the share-history count.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.actions.SongListExporter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The song menu's share items list the apps for their intent and hand the chosen one on. */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
    @Test
    public void songListShareSendsTheSetlistTextToTheChosenApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(LayoutIds.main);
        ActionBarManager bar = new ActionBarManager(activity, activity.getWindow().getDecorView(),
                (ViewPager) activity.findViewById(ViewIds.libraryFragmentPager), new ActionBarManager.ActionMenuFilter() {
            @Override
            public boolean filterItem(ActionBarItem item) {
                return true;
            }

            @Override
            public boolean filterMenu(ActionMenu menu) {
                menu.inflate(MenuResources.ab_song_menu);
                return true;
            }
        });
        // The song-list share item must be a ShareActionBarItem, because the rest of the test uses
        // its share setters and its click.
        ActionBarItem item = bar.mainMenu.findItem(ViewIds.ab_generate_song_list_share);
        assertTrue(item instanceof ShareActionBarItem);
        ShareActionBarItem shareItem = (ShareActionBarItem) item;

        // The target is registered for exactly this intent, and the same intent goes to
        // setShareIntent, so the lookup finds it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/*");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.notes";
        target.activityInfo.name = "org.example.notes.Share";
        // The target's application info is taken from the test host, so the resolve info has an
        // application attached.
        target.activityInfo.applicationInfo = activity.getApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target);

        Setlist setlist = new Setlist("Gig");
        for (String title : new String[]{"Autumn Leaves", "Blue Bossa"}) {
            Song song = new Song();
            song.title = title;
            setlist.songs.add(song);
        }
        ArrayList<Setlist> lists = new ArrayList<>();
        lists.add(setlist);
        SongListExporter exporter = new SongListExporter(activity, null);
        exporter.setSongs(lists);
        // The history file name is the test's own; after the pick, a preferences file of that name
        // holds the count checked at the end.
        shareItem.setShareHistoryFileName("test_share_history.xml");
        shareItem.setShareTargetListener(exporter);
        shareItem.setShareIntent(send);

        // The click opens a popup that lists the apps resolved for the share intent, and row 0 is
        // the only registered target.
        shareItem.onClick(activity.getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes.Share", started.getComponent().getClassName());
        // The text is the setlist name, a blank line, then each title on its own line: "Gig" +
        // "\n\n" + "Autumn Leaves" + "\n" + "Blue Bossa".
        assertEquals("Gig\n\nAutumn Leaves\nBlue Bossa", started.getStringExtra(Intent.EXTRA_TEXT));
        // One pick gives a count of 1, keyed by the chosen target's class name.
        assertEquals(1, activity.getSharedPreferences("test_share_history.xml", 0).getInt("org.example.notes.Share", 0));
    }
}
