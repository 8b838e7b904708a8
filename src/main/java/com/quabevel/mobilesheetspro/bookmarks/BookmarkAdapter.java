/*
 * Shows bookmarks as an expandable list with one group per item. Song groups come first, each
 * holding the bookmarks stored on that song's pages. PDF groups, keyed by title, follow when the
 * four-argument constructor is used. Every label is built from the shared bookmark_entry format
 * string, filled with a name and a 1-based page number. Only song bookmarks get a remove button,
 * and that button confirms with a dialog before it reports the song and entry to the
 * BookmarkClickListener.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkAdapter extends BaseExpandableListAdapter {
    /**
     * Holds the formatted labels for each kept song; songs without any bookmark never get a key
     * here.
     */
    Map<Song,List<String>> labelsBySong;
    /**
     * The order of this list is the group order; index i here matches index i of bookmarksByGroup,
     * since both are appended together.
     */
    ArrayList<Song> songs;
    /**
     * Holds the raw ListEntry objects behind each song group's labels, in the same child order, so
     * a child position picks both the label and the entry.
     */
    ArrayList<ArrayList<ListEntry>> bookmarksByGroup = new ArrayList<>();
    Context context;
    BookmarkClickListener listener;

    /**
     * These three PDF fields stay null unless the four-argument constructor runs, which is why
     * getGroupCount tests pdfTitles for null.
     */
    ArrayList<String> pdfTitles;
    ArrayList<ArrayList<PdfLibrary.PageRef>> pdfBookmarksByGroup;
    Map<String,List<String>> pdfLabelsByTitle;

    String entryFormat;

    public BookmarkAdapter(Context con, List<Song> songList, BookmarkClickListener listener)
    {
        context = con;
        labelsBySong = new HashMap<>();
        songs = new ArrayList<>();

        this.listener = listener;
        entryFormat = context.getString(StringResourceIds.bookmark_entry);
        for(Song song : songList)
        {
            ArrayList<String> songBookmarks = new ArrayList<>();
            ArrayList<ListEntry> bookmarkList = new ArrayList<>();
            // A null song, or one with null pages, is skipped and adds no group.
            if(song == null || song.pages == null)
                continue;
            for(PageSettings page : song.pages)
            {
                if(page.listEntry != null)
                {
                    // The page number is shown 1-based, so an entry with order 4 appears with page
                    // 5.
                    songBookmarks.add(String.format(entryFormat, page.listEntry.displayText, page.listEntry.order+1));
                    bookmarkList.add(page.listEntry);
                }
            }

            // Only songs with at least one bookmark become groups, so a group index can differ
            // from the song's index in the list passed in.
            if(songBookmarks.size() > 0)
            {
                bookmarksByGroup.add(bookmarkList);
                songs.add(song);
                labelsBySong.put(song,songBookmarks);
            }
        }
    }

    public BookmarkAdapter(Context con, List<Song> songList,
                           HashMap<String,ArrayList<PdfLibrary.PageRef>> pdfBookmarks,
                           BookmarkClickListener listener)
    {
        // The song groups are built first, so every PDF group sits after them and is found by
        // subtracting the song group count.
        this(con, songList, listener);

        pdfBookmarksByGroup = new ArrayList<>();
        pdfLabelsByTitle = new HashMap<>();
        pdfTitles = new ArrayList<>();

        // Groups are added in the map's iteration order; titles, page refs and labels are appended
        // together so they share one index.
        for(Map.Entry<String,ArrayList<PdfLibrary.PageRef>> bookmarks : pdfBookmarks.entrySet())
        {
            pdfBookmarksByGroup.add(bookmarks.getValue());
            ArrayList<String> labels = new ArrayList<>();
            for(PdfLibrary.PageRef pageRef : bookmarks.getValue())
                labels.add(String.format(entryFormat, pageRef.name, pageRef.pageIndex+1));
            pdfTitles.add(bookmarks.getKey());
            pdfLabelsByTitle.put(bookmarks.getKey(),labels);
        }
    }

    @Override
    public int getGroupCount() {
        return songs.size() + (pdfTitles==null ? 0:pdfTitles.size());
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions below the song group count are song groups. With 3 song groups, position 4
        // reads pdfTitles[1].
        if(groupPosition < bookmarksByGroup.size())
            return labelsBySong.get(songs.get(groupPosition)).size();
        else
            return pdfLabelsByTitle.get(pdfTitles.get(groupPosition-bookmarksByGroup.size())).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(groupPosition < songs.size())
            return songs.get(groupPosition).title;
        else
            return pdfTitles.get(groupPosition-bookmarksByGroup.size());
    }

    /**
     * Returns null for any PDF group or for a child past the end; the controller uses a null here
     * to try getPdfBookmark instead.
     */
    public ListEntry getBookmark(int groupPosition, int childPosition) {
        if(groupPosition >= bookmarksByGroup.size())
            return null;
        ArrayList<ListEntry> bookmarks = bookmarksByGroup.get(groupPosition);
        if(childPosition >= bookmarks.size())
            return null;
        return bookmarks.get(childPosition);
    }

    public PdfLibrary.PageRef getPdfBookmark(int groupPosition, int childPosition) {

        // PDF groups are numbered after all song groups, so this offset turns a list position into
        // an index in pdfBookmarksByGroup.
        int groupOffset = bookmarksByGroup.size();
        if(groupPosition >= groupOffset + pdfBookmarksByGroup.size())
            return null;

        ArrayList<PdfLibrary.PageRef> refs = pdfBookmarksByGroup.get(groupPosition-groupOffset);
        if(childPosition >= refs.size())
            return null;
        return refs.get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(groupPosition < bookmarksByGroup.size())
        {
            List<String> childList = labelsBySong.get(songs.get(groupPosition));
            return childList.get(childPosition);
        }
        else
        {
            List<String> childList = pdfLabelsByTitle.get(pdfTitles.get(groupPosition-bookmarksByGroup.size()));
            return childList.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        String songTitle = getGroup(groupPosition).toString();
        // Reuses a recycled row when one is given and only inflates a new one when none is
        // available.
        if(view == null)
        {
            LayoutInflater inf =  LayoutInflater.from(context);
            view = inf.inflate(LayoutIds.group_item, viewGroup, false);
        }

        TextView textView = (TextView) view.findViewById(ViewIds.text);
        textView.setText(songTitle);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        final String title = (String) getChild(groupPosition,childPosition);
        if(view == null)
        {
            LayoutInflater inf =  LayoutInflater.from(context);
            view = inf.inflate(LayoutIds.list_item_click_remove_no_handle, viewGroup, false);
        }

        TextView textView = (TextView) view.findViewById(ViewIds.text);
        final ImageView button = (ImageView) view.findViewById(ViewIds.click_remove);
        // The label is stored on the button so the click handler can put it in the confirmation
        // message.
        button.setTag(title);

        // Visibility is set in both branches because a recycled row may come from the other kind
        // of group; PDF children never show the button.
        if(groupPosition < bookmarksByGroup.size())
        {
            if(button.getVisibility() != View.VISIBLE)
                button.setVisibility(View.VISIBLE);

            // The listener is replaced on each bind so it captures this row's positions; the
            // removal callback runs only when OK is chosen.
            button.setOnClickListener(v -> {
                AppUtils.showOkCancelDialog(context,
                        context.getString(StringResourceIds.confirm_delete_bookmark, v.getTag().toString()),
                        (dialog, which) -> {
                            if(listener != null)
                                listener.onRemoveBookmark(songs.get(groupPosition),bookmarksByGroup.get(groupPosition).get(childPosition));
                        }, null);
            });
        }
        else if(button.getVisibility() != View.GONE)
        {
            button.setVisibility(View.GONE);
        }

        textView.setText(title);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Callback used when user clicks on bookmark list
     */
    public interface BookmarkClickListener
    {
        /**
         * Called when a bookmark needs to be removed
         * @param song Song that the bookmark is attached to
         * @param bookmark Bookmark that needs to be removed
         */
        void onRemoveBookmark(Song song, ListEntry bookmark);
    }
}
