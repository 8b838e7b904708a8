/*
 * Builds and runs the overlay panel that lists the current song's page links. Each link is a
 * PageTransform in the song's highlights list, and its mode and index fields hold the two linked
 * sub-pages. Tapping a row jumps to the link's other end, a long press opens an edit dialog, and
 * drag and remove events from the sort list reorder or delete links through the database. addLink
 * switches the overlay controller into touch-link mode, and tryAddLink saves a picked link, leaves
 * that mode and rebuilds the list. List rows, their colour names and the highlights list share one
 * order, so adding, removing and moving all end in refreshList.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.LinkEditDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.Iterator;

public class LinkPanel implements DragSortListView.RemoveListener, DragSortListView.DropListener {
    View overlayView = null;
    DragSortListView listView = null;
    SheetViewController host = null;
    String linkFormat;

    public LinkPanel(SheetViewController host) {
        Activity activity = host.getActivity();
        linkFormat = activity.getString(StringResourceIds.link_string);

        // Inflated against the bottom overlay layout for its layout parameters but not attached;
        // getView hands the view out to be placed.
        overlayView = activity.getLayoutInflater().inflate(LayoutIds.link_window, (ViewGroup)activity.findViewById(ViewIds.overlayBottomLayout), false);
        this.host = host;

        listView = overlayView.findViewById(ViewIds.linkListView);
        listView.setRemoveListener(this);
        listView.setDropListener(this);
        host.getHost().currentActivity.registerForContextMenu(listView);

        ImageButton addButton = overlayView.findViewById(ViewIds.btnAddLink);
        addButton.setOnClickListener(v -> addLink());

        listView.setOnItemClickListener((list, v, index, id) -> {
            Song song = this.host.getCurrentSong();
            PageTransform trans = song.highlights.get(index);
            // Jump to whichever end of the link is not the current page; its setlist page is the song's first plus it.
            int first = this.host.getCurrentPage() - this.host.getCurrentSubPage();
            // On the link's mode end, go to its index end unless both ends are the current page.
            // From any other page, go to the mode end. Pages that are already loaded are not
            // requested again.
            if (this.host.getCurrentSubPage() == trans.mode) {
                if (this.host.getCurrentSubPage() != trans.index) {
                    if (!this.host.isPageLoaded(first + trans.index)) {
                        this.host.goToPage(first + trans.index, true);
                    }
                }
            }
            else {
                if (!this.host.isPageLoaded(first + trans.mode)) {
                    this.host.goToPage(first + trans.mode, true);
                }
            }
        });

        listView.setOnItemLongClickListener((list, v, index, id) -> {
            Song song = this.host.getCurrentSong();
            PageTransform link = song.highlights.get(index);
            showLinkDialog(link);
            return true;
        });
    }

    protected void addLink() {
        CoreApplication app = host.getHost();
        // When isUnlocked() returns true and the song already has two or more links, a dialog
        // offering the store intent is shown and touch-link mode is not started.
        if(AppSettings.isUnlocked() && host.getCurrentSong().highlights.size()>= 2)
        {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(app.currentActivity);
            builder.setMessage(app.currentActivity.getString(StringResourceIds.free_link_limit, 2));
            builder.setTitle(app.currentActivity.getString(StringResourceIds.free_link_title));
            builder.setPositiveButton(app.currentActivity.getString(StringResourceIds.yesText), (dialogInterface, i) -> {
                Intent purchaseIntent = AppSettings.getStoreIntent(app.currentActivity);
                app.currentActivity.startActivity(purchaseIntent);
            });
            builder.setNegativeButton(app.currentActivity.getString(StringResourceIds.noText), null);

            builder.show();

            return;
        }

        // At exactly ten links a toast reports the maximum; otherwise touch-link mode is turned on
        // so the pages can be picked on screen.
        if(host.getCurrentSong().highlights.size() == 10)
        {
            Activity activity = app.currentActivity;
            AppUtils.showLongToast(activity, activity.getString(StringResourceIds.free_link_max, 10));
        }
        else {
            host.getOverlayController().setTouchLinkMode(true);
        }
    }

    @Override
    public void remove(int i) {
        removeLink(i);
    }

    public View getView () {
        return overlayView;
    }

    protected void showLinkDialog(PageTransform link) {
        // Uses index when it equals the current sub-page, otherwise mode, and the dialog gets that
        // page's container.
        int page = host.getCurrentPage() - host.getCurrentSubPage()
                + (link.index == host.getCurrentSubPage() ? link.index : link.mode);

        LinkEditDialog dialog = new LinkEditDialog(host.getActivity(), link,
                host.getSetlist(), host.getCurrentSong(), host.getHost().database,
                host.getPageView().getPageView(page));
        dialog.show();
    }

    public void clearList() {
        // Replaces the adapter only when there is none or it still has rows, so clearing an
        // already empty list does nothing.
        if (listView.getAdapter() == null || listView.getAdapter().getCount() > 0) {
            StringListAdapter adapter = new StringListAdapter(host.getActivity(), LayoutIds.list_item_click_remove, new String[0], false);
            listView.setAdapter(adapter);
        }
    }

    public boolean tryAddLink(PageTransform link, Song song) {
        // The song is touched and the in-memory list grows only when the insert succeeds.
        // Touch-link mode is left and the list rebuilt either way, so a failed save still returns
        // the panel to its normal state.
        boolean saved = host.getHost().database.insertLink(link);
        if (saved) {
            host.getHost().database.touchSong(song);
            song.highlights.add(link);
        }
        host.getOverlayController().setTouchLinkMode(false);
        refreshList(song);
        return saved;
    }

    /**
     * Colour names follow list position, 0 to 9, and any other position gives an empty string, so
     * moving a link changes its colour name.
     */
    public static String getLinkColorName(int i, Context context) {
        String color = "";
        switch (i) {
            case 0:
                color = context.getString(StringResourceIds.link_color_1);
                break;
            case 1:
                color = context.getString(StringResourceIds.link_color_2);
                break;
            case 2:
                color = context.getString(StringResourceIds.link_color_3);
                break;
            case 3:
                color = context.getString(StringResourceIds.link_color_4);
                break;
            case 4:
                color = context.getString(StringResourceIds.link_color_5);
                break;
            case 5:
                color = context.getString(StringResourceIds.link_color_6);
                break;
            case 6:
                color = context.getString(StringResourceIds.link_color_7);
                break;
            case 7:
                color = context.getString(StringResourceIds.link_color_8);
                break;
            case 8:
                color = context.getString(StringResourceIds.link_color_9);
                break;
            case 9:
                color = context.getString(StringResourceIds.link_color_10);
                break;
        }
        return color;
    }

    public void refreshList(Song song)
    {
        // Any exception while building rows leaves the previous adapter in place.
        try {
            if (song.highlights.size() > 0) {
                String[] links = new String[song.highlights.size()];
                Iterator<PageTransform> it = song.highlights.iterator();
                int i = 0;
                while (it.hasNext()) {
                    PageTransform link = it.next();
                    String color = getLinkColorName(i, host.getActivity());

                    // Sub-pages are shown one-based. At position 1, mode 0 and index 3 read as
                    // pages 1 and 4 with the second colour name.
                    links[i] = String.format(linkFormat, link.mode + 1, link.index + 1, color);
                    i++;
                }
                StringListAdapter adapter = new StringListAdapter(host.getActivity(), LayoutIds.list_item_click_remove, links, false);
                listView.setAdapter(adapter);
            } else {
                clearList();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void removeLink(int position) {
        Song song = host.getCurrentSong();

        // Positions past the end of the list are ignored.
        if(position>=song.highlights.size())
            return;

        // The link is kept in a local after removal so both of its pages can be redrawn below.
        PageTransform link = song.highlights.get(position);
        host.getHost().database.deleteLink(link);
        song.highlights.remove(position);

        refreshList(song);

        int page = host.getCurrentPage() - host.getCurrentSubPage();
        // The containers at both ends are invalidated so the removed link is redrawn away; a null
        // container is skipped.
        ViewGroup container = host.getPageView().getPageView(link.mode + page);
        if (container != null) {
            container.invalidate();
        }
        container = host.getPageView().getPageView(link.index + page);
        if (container != null) {
            container.invalidate();
        }
    }

    @Override
    public void drop(int from, int to) {
        Song song = host.getCurrentSong();
        // Moves the link within the song's list and saves the whole order, since order also sets
        // each link's position and colour name. All pages are laid out again afterwards.
        PageTransform link = song.highlights.remove(from);
        song.highlights.add(to, link);
        host.getHost().database.saveSongLinks(song);
        refreshList(song);
        host.getPageView().relayoutAllPages();
    }
}
