package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library main screen's jobs, on a library saved with one group of every kind. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    static <T> ArrayList<T> one(T item) {
        return new ArrayList<>(Collections.singletonList(item));
    }

    /** Saves "Caravan" in one group of each kind, "Blue Bossa" in none, and a setlist and bookmark. */
    static MainActivity startOnGroups() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Caravan";
        draft.addSong(new PdfHandle(context.getFilesDir() + "/Caravan.pdf", 0, 1, "1", 100, 5), false);
        Song song = db.saveSong(one(db.addBook("Real Book")), one(db.addArtist("Ellington")), one(db.addGenre("Swing")),
                one(db.addSourceType("Fake book")), one(db.addComposer("Tizol")), one(db.addCustomGroup("Gig list")),
                draft.songs, new ArrayList<>(), draft.pages, one(db.addKey("Fm")), one(db.addSignature("4/4")),
                one(db.addYear("1936")), one(db.addCollection("Standards")), draft);
        db.addAttachmentTo(db.createSetlist("Friday"), song);
        db.addBookmark(song, new ListEntry(-1, "Bridge", 2, 1, song));
        db.saveRecent(new Marker(-1, song));
        db.closeDatabase();
        MainScreenRunner.seedLibrary(new String[]{"Blue Bossa"});
        SharedPreferences.Editor tabs = context.getSharedPreferences("tab_states", Context.MODE_PRIVATE).edit();
        for (TabManager.TabDef def : TabManager.tabDefs)
            tabs.putBoolean(def.visibleKey, true);
        tabs.commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartJobsTest.idle();
        return activity;
    }

    /** The texts of every row that a page's lists hold, shown or scrolled away. */
    static List<String> listed(View view, List<String> texts) {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), texts);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                listed(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    @Test
    public void eachTabListsItsGroups() throws Exception {
        MainActivity activity = startOnGroups();
        TabManager tabs = activity.getMenuController();
        String[] expected = {"Caravan", "Blue Bossa", "Friday", "Standards", "Ellington", "Real Book", "Swing", "Tizol",
                "Fake book", "Gig list", "Fm", "4/4", "Bridge", "1936"};
        for (int i = 0; i < 14; i++) {
            TabManager.Tab tab = tabs.getTab(i);
            assertTrue(tab.def.label, tabs.selectTab(tab));
            StartJobsTest.idle();
            List<String> listed = listed(tab.fragment.getView(), new ArrayList<>());
            assertTrue(tab.def.label + " " + listed, listed.contains(expected[i]));
        }
    }
}
