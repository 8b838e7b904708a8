/*
 * Drives the reader's page seek bar and its optional page preview. Progress is an absolute page
 * across the whole setlist. onProgressChanged maps it to a setlist song and to a page relative to
 * that song's start offset, updates the labels, and, when previews are on, delays rendering
 * through updatePreview. A touch start shows the preview container on the current song. A touch
 * end hides the preview and clears render caches, then either moves the host to the chosen page or
 * puts the bar back at the host's position.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class PageSeekController implements SeekBar.OnSeekBarChangeListener {

    final Handler handler;
    SheetController host;
    View seekLayout;
    TextView pageLabel;
    TextView songLabel;
    SeekBar seekBar;

    PagePreviewHelper previewHelper;

    /**
     * These four fields hold the seek position's setlist entry. setIndex starts at -1, so the
     * first lookup always differs from it and refreshes the song and offset.
     */
    Song song = null;
    PdfHandle page = null;
    int setIndex = -1;
    int songStartPage = 0;

    /**
     * Runs 250 ms after the user last moved the bar, since each move removes the pending post
     * before posting again. If the preview holds another song, the cache is cleared and the seek
     * song is inserted straight at its relative page, so no goToPage follows. Otherwise the cache
     * is cleared only when the relative page maps to a different page handle. Example:
     * songStartPage 10 and progress 13 show relative page 3.
     */
    Runnable updatePreview = () -> {
        final int position = seekBar.getProgress();
        boolean switchedSong = false;
        Song currentSong = previewHelper.getCurrentSong();
        if(currentSong != song) {
            // switch out the song
            switchedSong = true;
            clearPageCache();
            previewHelper.insertSong(song, position - songStartPage);
        }
        else {
            PdfHandle newPage = song.getSongAt(position - songStartPage);
            if(newPage != page) {
                // clear the cache
                clearPageCache();
                page = newPage;
            }
        }

        // onProgressChanged hides the page view while dragging, and it only becomes visible again
        // here, once the delayed render runs.
        if(previewHelper.getPageView().getVisibility() != View.VISIBLE) {
            previewHelper.getPageView().setVisibility(View.VISIBLE);
        }
        if(!switchedSong) {
            previewHelper.goToPage(position - songStartPage, false);
        }
    };

    public PageSeekController(SheetController host) {
        this.host = host;
        Activity activity = this.host.getActivity();
        seekLayout = activity.findViewById(ViewIds.seekLayout);
        pageLabel = (TextView)activity.findViewById(ViewIds.sliderPage);
        songLabel = (TextView)activity.findViewById(ViewIds.songPreviewLabel);
        seekBar = (SeekBar)activity.findViewById(ViewIds.pageSeek);
        seekBar.setOnSeekBarChangeListener(this);
        // The preview is attached to the window's decor view in small mode, and its rendering is
        // reset before any drag uses it.
        previewHelper = new PagePreviewHelper(this.host.getHost(), this.host.getActivity());
        View root = activity.getWindow().getDecorView();
        previewHelper.attach(root, true);
        handler = new Handler();

        previewHelper.resetRendering();
    }

    /**
     * Set while the reader's overlay is shown; the bar shows only then.
     */
    boolean shown = false;

    public boolean isVisible() {
        return seekLayout.getVisibility() == View.VISIBLE;
    }

    public int getVisibleHeight() {
        return isVisible() ? seekLayout.getHeight() : 0;
    }

    /**
     * Maps shown to VISIBLE or GONE and touches the view only when that state differs.
     */
    public void refreshVisibility() {
        int visibility = shown ? View.VISIBLE : View.GONE;
        if (seekLayout.getVisibility() != visibility)
            seekLayout.setVisibility(visibility);
    }

    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * Acts only with quality rendering on. It clears the render library's cache, then detaches the
     * render document from each page of every setlist song whose render code is 11. Any exception
     * is swallowed, including the one a null setlist raises, so releasing the cache never fails
     * the caller.
     */
    public void clearPageCache() {
        if(AppSettings.usesQualityRender()) {
            PdfRenderLibrary.clearCache();
            try {
                Setlist setlist = host.getSetlist();
                for (Song song : setlist.songs) {
                    // remove this song's page caching
                    for (PdfHandle item : song.songs) {
                        if (item.getRenderCode() == 11) {
                            item.setRenderDocument((PdfRenderHandle) null);
                        }
                    }
                }
            }
            catch(Exception e) {
                // ignore failures while releasing cached documents
            }
        }
    }

    /**
     * A setlist with exactly one song hides the song label and gives the bar 15 dp of top padding;
     * otherwise the label shows with 5 dp. At density 2.0 that is (int)(15*2+0.5) = 30 px or
     * (int)(5*2+0.5) = 10 px. Padding changes only when the label's visibility flips, so repeated
     * calls change nothing.
     */
    public void updateLabelPadding() {
        if(host.getSetlist().songs.size() == 1) {
            if(songLabel.getVisibility() != View.GONE) {
                songLabel.setVisibility(View.GONE);
                final double scale = host.getActivity().getResources().getDisplayMetrics().density;
                seekLayout.setPadding(seekLayout.getPaddingLeft(),
                        (int) (15.0 * scale + 0.5),
                        seekLayout.getPaddingRight(),
                        seekLayout.getPaddingBottom());
            }
        }
        else {
            if(songLabel.getVisibility() != View.VISIBLE) {
                songLabel.setVisibility(View.VISIBLE);
                final double scale = host.getActivity().getResources().getDisplayMetrics().density;
                seekLayout.setPadding(seekLayout.getPaddingLeft(),
                        (int) (5.0 * scale + 0.5),
                        seekLayout.getPaddingRight(),
                        seekLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Resets the preview renderer, drops all its rendered content and then the shared page caches.
     * Called after each touch ends.
     */
    public void resetPreview() {
        previewHelper.resetRendering();
        previewHelper.getRenderer().clearAll();

        clearPageCache();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            // We're not interested in programmatically generated changes to
            // the progress bar's position.
            return;
        }

        if(ScoreSettings.showPreview) {
            // Cancels the pending preview, so fast drags render only the final position.
            handler.removeCallbacks(updatePreview);
        }

        Setlist setlist = host.getSetlist();
        if(setlist == null) return;

        // The song and its start offset are looked up again only when progress crosses into
        // another setlist entry.
        int newSetIndex = setlist.getSongIndexAt(progress);
        if(newSetIndex != setIndex) {
            setIndex = newSetIndex;
            this.song = setlist.songs.get(setIndex);
            songStartPage = setlist.getStartOffset(setIndex);
        }

        if(song != null) {
            updateLabels(song, progress, progress - songStartPage);

            if(ScoreSettings.showPreview) {
                previewHelper.getPageView().setVisibility(View.INVISIBLE);
                // The page view stays invisible until updatePreview runs 250 ms later.
                handler.postDelayed(updatePreview, 250);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        Setlist setlist = host.getSetlist();

        if(setlist == null) return;

        // The preview opens on the host's current sub-page, not on the page under the thumb. page
        // is refreshed only when the set index changes.
        int relPage = host.getCurrentSubPage();
        int newSetIndex = setlist.getSongIndexAt(progress);
        if(newSetIndex != setIndex) {
            setIndex = newSetIndex;
            this.song = setlist.getSongAt(setIndex);
            this.songStartPage = setlist.getStartOffset(setIndex);
            this.page = this.song.getSongAt(relPage);
        }

        if(ScoreSettings.showPreview) {
            previewHelper.getContainer().setVisibility(View.VISIBLE);

            if(song != null) {
                previewHelper.insertSong(song, relPage);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(ScoreSettings.showPreview) {
            handler.removeCallbacks(updatePreview);
            previewHelper.getContainer().setVisibility(View.GONE);
        }

        // clean up old cache
        if(ScoreSettings.showPreview) {
            resetPreview();
        }

        // Jumps to the chosen page unless previews are on with the preview-only option. In that
        // case the bar and labels return to where the host already is, so the drag only browsed.
        if(!ScoreSettings.showPreview || !ScoreSettings.previewPageOnly) {
            host.goToPage(seekBar.getProgress(), false);
        }
        else {
            setPosition(host.getCurrentSong(), host.getCurrentSongIndex(), host.getCurrentPage());
        }
    }

    public void setSetList(Setlist setlist) {
        if (setlist != null) {
            setMaxProgress(setlist.totalLength);
            updateLabelPadding();
        } else{
            setMaxProgress(0);
        }
    }

    /**
     * SeekBar progress runs from 0 to max inclusive, so a 12-page setlist gives positions 0 to 11,
     * one per page.
     */
    public void setMaxProgress(int max) {
        seekBar.setMax(max - 1);
    }

    /**
     * The page label reads position+1 over the total; position 4 of 12 pages gives "5 / 12", and
     * "?" is shown when no setlist is known. The song label is refreshed only when not GONE and
     * reads title, relative page and page count; relPos 1 of a 3-page song gives "Title - 2 / 3".
     * A missing song or title uses the unknown string.
     */
    protected void updateLabels(Song song, int reportedPos, int relPos) {
        StringBuilder status = new StringBuilder(reportedPos + 1);
        status.append(reportedPos + 1);
        status.append(" / ");
        if (host == null || host.getSetlist() == null)
            status.append("?");
        else
            status.append(host.getSetlist().totalLength);

        pageLabel.setText(status.toString());

        if(songLabel.getVisibility() != View.GONE) {
            StringBuilder songStatus;
            String songTitle;
            if (song == null || (songTitle=song.title) == null) {
                songStatus = new StringBuilder(this.host.getActivity().getString(StringResourceIds.unknown));
            }
            else {
                songStatus = new StringBuilder(songTitle);
            }
            songStatus.append(" - ");
            songStatus.append(relPos + 1);
            songStatus.append(" / ");
            if (song != null)
                songStatus.append(song.totalPages);
            else
                songStatus.append("0");

            songLabel.setText(songStatus.toString());
        }
    }

    /**
     * Syncs the bar to a host position. setProgress here raises onProgressChanged with fromUser
     * false, which returns at once, so the labels are updated directly. The start offset is looked
     * up only when the set index changes, and host.getSetlist() must be non-null then.
     */
    public void setPosition(Song relSong, int setIndex, int absolutePos) {
        if (this.setIndex != setIndex) {
            this.setIndex = setIndex;
            this.songStartPage = host.getSetlist().getStartOffset(setIndex);
        }

        this.song = relSong;
        seekBar.setProgress(absolutePos);
        updateLabels(relSong, absolutePos, absolutePos - songStartPage);
    }

    /**
     * Empties both labels and sets the bar maximum to 0, which leaves a single position.
     */
    public void clearLabels() {
        pageLabel.setText("");
        songLabel.setText("");
        seekBar.setMax(0);
    }
}
