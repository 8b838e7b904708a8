/*
 * Keeps a setlist's ordered tracks and the index of the current one in step with a drag-sort list
 * view. setTracks fills in missing durations, builds an adapter of titles with their lengths, and
 * chooses the current track. The navigation methods move currentIndex, report the track through
 * onTrackSelected and highlight its row. A drop reorders the list in place, keeps currentIndex on
 * the same track and rebuilds the view through setTracks. setTracks must run before resetCurrent,
 * selectTrack, setDragMode or isLastTrack, which read tracks and adapter without checks.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.adapter.SelectableArrayAdapter;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.storage.TimeUtils;

import java.util.ArrayList;

public class TrackListController {
    public interface TrackListListener {
        void onTrackMoved(int oldPos, int newPos);
        void onTrackSelected(SetlistItem track);
        void onTrackPlay(SetlistItem track, int position);
        SetlistItem getCurrentTrack();
        void onManageTracks();
        void onTrackListTouch();
    }

    ArrayList<SetlistItem> tracks = null;

    // UI elements
    DragSortListView trackListView = null;

    Activity activity = null;
    TrackListListener listener = null;
    ImageButton manageButton = null;
    /**
     * -1 means there is no current track.
     */
    int currentIndex = -1;

    SelectableArrayAdapter adapter = null;
    /**
     * When true the adapter is a StringListAdapter, otherwise a SelectableArrayAdapter with white
     * as the normal color.
     */
    boolean dragEnabled = true;

    public TrackListController(Activity host, View v, TrackListListener listener) {
        this.activity = host;

        // Initialize UI elements
        this.trackListView = (DragSortListView) v.findViewById(ViewIds.lvTracks);
        this.manageButton = (ImageButton) v.findViewById(ViewIds.btnManageTracks);
        this.listener = listener;

        // Set up the listeners
        this.trackListView.setOnItemClickListener((parent, view, position, id) -> {
            if (TrackListController.this.listener != null) {
                TrackListController.this.listener.onTrackListTouch();
                TrackListController.this.listener.onTrackPlay(tracks.get(position), position);
            }
        });

        this.trackListView.setDropListener((from, to) -> {
            TrackListController.this.listener.onTrackListTouch();
            // Move track
            SetlistItem track = tracks.remove(from);
            tracks.add(to, track);

            // The current index follows the moved track, or shifts when a track moves across it.
            if(currentIndex == from) currentIndex = to;
            else if(from < currentIndex && to >= currentIndex) currentIndex--;
            else if(from > currentIndex && to <= currentIndex) currentIndex++;

            // The same list object is passed, so setTracks keeps currentIndex and only rebuilds
            // the titles.
            setTracks(tracks);

            if(TrackListController.this.listener != null)
                TrackListController.this.listener.onTrackMoved(from, to);
        });

        this.manageButton.setOnClickListener(view -> {
            if(TrackListController.this.listener != null) {
                TrackListController.this.listener.onTrackListTouch();
                TrackListController.this.listener.onManageTracks();
            }
        });
    }

    /**
     * Looks at the next track without moving currentIndex. At the end it returns null unless
     * looping is allowed, in which case it wraps to the first track; with currentIndex -1 it
     * returns the first track.
     */
    public SetlistItem getNextTrack(boolean allowLooping) {
        if(tracks == null || tracks.size() == 0) return null;

        if(currentIndex >= tracks.size() - 1) {
            if(!allowLooping) return null;
        }

        int idx = currentIndex + 1;

        if(idx == tracks.size()) idx = 0;

        return tracks.get(idx);
    }

    public boolean playNext(boolean allowLooping) {
        if(tracks == null || tracks.size() == 0) return false;

        if(currentIndex >= tracks.size() - 1) {
            if(!allowLooping) return false;
        }

        currentIndex++;

        // Example with 3 tracks and looping: currentIndex 2 becomes 3, then wraps to 0.
        if(currentIndex == tracks.size()) currentIndex = 0;

        listener.onTrackSelected(tracks.get(currentIndex));
        adapter.setSelectedPosition(currentIndex, true);

        return true;
    }

    public boolean playPrevious(boolean allowLooping) {
        if(tracks == null || tracks.size() == 0) return false;

        if(currentIndex <= 0) {
            if(!allowLooping) return false;
        }

        currentIndex--;

        // Example with looping: currentIndex 0 becomes -1, then wraps to the last index.
        if(currentIndex < 0) currentIndex = tracks.size() - 1;

        listener.onTrackSelected(tracks.get(currentIndex));
        adapter.setSelectedPosition(currentIndex, true);

        return true;
    }

    public void resetCurrent() {
        if(tracks.size() > 0) {
            currentIndex = 0;
            listener.onTrackSelected(tracks.get(currentIndex));
        } else {
            currentIndex = -1;
            listener.onTrackSelected(null);
        }

        adapter.setSelectedPosition(currentIndex, true);
    }

    public void setDragMode(boolean enabled) {
        // Nothing happens unless the mode changes. The adapter is rebuilt as the other type from
        // the same items, and the selected row is kept.
        if(enabled != dragEnabled) {
            trackListView.setDragEnabled(enabled);
            dragEnabled = enabled;

            int selPos = adapter.getSelectedPosition();
            if(dragEnabled) {
                adapter = new StringListAdapter(activity, adapter.getItems(), false);
            } else {
                adapter = new SelectableArrayAdapter(activity, LayoutIds.list_item_simple, ViewIds.text, adapter.getItems());
                adapter.setNormalColor(Color.WHITE);
            }
            adapter.setSelectedPosition(selPos, false);
            trackListView.setAdapter(adapter);
        }
    }

    public ArrayList<SetlistItem> setTracks(ArrayList<SetlistItem> tracks) {
        // The comparison is by identity: the same list keeps currentIndex, while a different list,
        // even one with equal contents, resets to the first track.
        boolean newPlaylist = this.tracks != tracks;
        
        this.tracks = tracks;

        ArrayList<SetlistItem> changedItems = new ArrayList<>();
        String[] titles = new String[tracks.size()];

        int i = 0;
        for(SetlistItem t : tracks) {
            // Get duration
            if(t.getLength() <= 0) {
                int duration = AudioPlayerControls.getDuration(activity, t.getFilePath());
                if (duration > 0) {
                    t.setSortOrder(duration);
                    t.setEndOffset(t.getSortOrder());
                    changedItems.add(t);
                }
            }

            // Change title to include length
            titles[i++] = t.getTitle() + " (" + TimeUtils.formatTime(t.getLength() / 1000) + ")";
        }

        if(dragEnabled) {
            adapter = new StringListAdapter(activity, titles, false);
        } else {
            adapter = new SelectableArrayAdapter(activity, LayoutIds.list_item_simple, ViewIds.text, titles);
            adapter.setNormalColor(Color.WHITE);
        }

        if(newPlaylist) {
            // Set the first track as the current one
            if (tracks.size() > 0) {
                currentIndex = 0;
                listener.onTrackSelected(tracks.get(currentIndex));
            } else {
                currentIndex = -1;
                listener.onTrackSelected(null);
            }
        } else if(currentIndex >= this.tracks.size() && this.tracks.size() > 0){
            currentIndex = this.tracks.size() - 1;
            listener.onTrackSelected(this.tracks.get(currentIndex));
        }

        // With -1, no row is highlighted.
        if(currentIndex >= 0) adapter.setSelectedPosition(currentIndex, false);
        trackListView.setAdapter(adapter);

        return changedItems;
    }

    public boolean selectTrack(int index) {
        // An out-of-range index returns false and leaves the current track unchanged.
        if (index >= 0 && index < tracks.size()) {
            currentIndex = index;
            listener.onTrackSelected(tracks.get(currentIndex));
            adapter.setSelectedPosition(currentIndex, true);
            return true;
        }
        return false;
    }

    public boolean isLastTrack() {
        // True when the listener reports no current track, when the list is empty, or when the
        // current track is the last one.
        return listener.getCurrentTrack() == null || tracks.size() == 0
                || currentIndex == tracks.size() - 1;

    }
}
