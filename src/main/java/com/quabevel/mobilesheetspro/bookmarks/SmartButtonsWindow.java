/*
 * Shows the current song's smart buttons (its bookmarks list) as a removable list and runs the
 * add, edit and remove actions. Add and long-press edit open a SmartButtonDialog with
 * ButtonAddListener or SongReplaceListener. When the user asks for a file, the listener stores the
 * elements on the controller's pendingPage and previousTrack and calls openFilePicker.
 * onFileChosen later reads those fields, reopens the dialog with ButtonEditListener, and clears
 * them. Removal deletes the database row and the list entry, notifies the pedal controller, and
 * redraws the affected page.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;

import java.io.File;

public class SmartButtonsWindow implements DragSortListView.RemoveListener {
    DragSortListView listView = null;
    SheetViewController host = null;
    View rootView = null;

    /**
     * Action labels looked up by each button's kind to build its row text.
     */
    String[] actionNames;

    public SmartButtonsWindow(SheetViewController host) {
        Activity activity = host.getActivity();
        rootView = activity.getLayoutInflater().inflate(LayoutIds.smart_buttons_window, (ViewGroup) activity.findViewById(ViewIds.overlayBottomLayout), false);
        this.host = host;
        listView = rootView.findViewById(ViewIds.smartButtonsListView);
        listView.setRemoveListener(this);
        host.getHost().currentActivity.registerForContextMenu(listView);

        actionNames = activity.getResources().getStringArray(ResourceIds.smart_button_actions);

        ImageButton addButton = rootView.findViewById(ViewIds.btnAddButton);

        addButton.setOnClickListener(view -> showAddDialog());

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if(this.host == null || this.host.getCurrentSong() == null)
                return;

            DrawElement track = this.host.getCurrentSong().bookmarks.get(position);

            //Jump to the button's page unless it is already shown
            if(this.host.getCurrentSubPage() != track.colorValue){
                // The absolute page is the current page minus the current sub-page plus the
                // button's colorValue. For example, current page 10, sub-page 2 and colorValue 4
                // give page 12. The view moves only if that page is not loaded.
                if(!this.host.isPageLoaded(this.host.getCurrentPage() - this.host.getCurrentSubPage() + track.colorValue)){
                    this.host.goToRelativePage(track.colorValue, true);
                }
            }
        });

        // Returning true consumes the long press, so no click follows it.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showEditDialog(this.host.getCurrentSong().bookmarks.get(position));
            return true;
        });
    }


    protected void showAddDialog(){
        Song song = host.getCurrentSong();
        if (song == null) {
            return;
        }

        SmartButtonDialog dlg = new SmartButtonDialog(host.getActivity(), host.getHost(), song, new ButtonAddListener(this));
        dlg.show();
    }

    /**
     * The picker starts in the parent folder of the pending element's label, or with an empty path
     * when the label is empty. The result returns under request code 133.
     */
    protected void openFilePicker(){
        try {
            CoreApplication controller = host.getHost();
            host.pauseRendering();

            String currentPath = controller.pendingPage.label.length() > 0 ? (new File(controller.pendingPage.label).getParent()) : "";
            FileUtils.startFileChooser(controller.currentActivity, 133,
                    currentPath, null, false, null, 0, false);
        }
        catch(Exception ex){
        }
    }

    @Override
    public void remove(int position) {
        removeButtonAt(position);
    }

    protected void showEditDialog(DrawElement btn){
        SmartButtonDialog dlg = new SmartButtonDialog(host.getActivity(), host.getHost(), btn, new SongReplaceListener(this));
        dlg.show();
    }

    public View getView(){
        return rootView;
    }

    //After choosing a file, open up the SmartButtonDialog to adjust the alias
    public void onFileChosen(String path){
        CoreApplication controller = host.getHost();

        // A null path keeps the label already stored on the pending element.
        if(path != null){
            controller.pendingPage.label = path;
        }

        SmartButtonDialog dlg = new SmartButtonDialog(host.getActivity(), host.getHost(), controller.previousTrack, controller.pendingPage, new ButtonEditListener(this));
        dlg.show();

        // The fields are cleared only after the dialog has taken its references, ready for the
        // next save-and-pick cycle.
        controller.pendingPage = null;
        controller.previousTrack = null;
    }

    /**
     * An empty adapter is installed only when there is none or the current one has rows, so an
     * already empty list is not replaced.
     */
    public void showEmpty(){
        if(listView.getAdapter() == null || listView.getAdapter().getCount() > 0){
            listView.setAdapter(new StringListAdapter(host.getActivity(),LayoutIds.list_item_click_remove_no_handle,
                    new String[]{}, false));
        }
    }

    /**
     * The button is added to the in-memory list and the display whatever the insert returns. The
     * return value reports only the database insert.
     */
    public boolean addButtonToSong(DrawElement btn, Song song) {
        boolean success = host.getHost().database.insertDrawElement(song, btn);
        song.bookmarks.add(btn);
        host.getOverlayController().refreshSmartButtons(false);

        refreshList(song);

        return success;
    }

    /**
     * Only the stored layout and the overlay are updated; the song's bookmarks list is left
     * unchanged.
     */
    public void removeButtonFromSong(DrawElement btn) {
        host.getHost().database.updateSmartButtonLayout(btn);

        host.getOverlayController().refreshSmartButtons(false);
    }

    /**
     * Each row reads "alias - action", where the alias comes from fontName when it is non-empty.
     * For example, fontName "Intro" gives "Intro - " followed by actionNames[kind]. An empty list
     * shows the empty adapter.
     */
    public void refreshList(Song song) {
        try {
            if (song.bookmarks.size() > 0) {
                String[] buttonDescriptions = new String[song.bookmarks.size()];
                int idx = 0;
                for (DrawElement de : song.bookmarks) {
                    String aliasStr = "";
                    if (de.fontName != null && de.fontName.length() > 0)
                    {
                        aliasStr = de.fontName + " - ";
                    }
                    buttonDescriptions[idx] = aliasStr + actionNames[de.kind];
                    ++idx;
                }

                StringListAdapter adapter = new StringListAdapter(host.getActivity(),LayoutIds.list_item_click_remove_no_handle,
                        buttonDescriptions, false);
                listView.setAdapter(adapter);
            }
            else{
                showEmpty();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Positions past the end are ignored. The database row is deleted before the in-memory entry,
     * and the pedal controller receives the removed position.
     */
    public void removeButtonAt(int position){
        Song song = this.host.getCurrentSong();
        if(position >= song.bookmarks.size()){
            return;
        }

        DrawElement track = song.bookmarks.get(position);

        this.host.getHost().database.deleteSmartButton(track);

        //Remove from local list
        song.bookmarks.remove(position);

        //Refresh display
        refreshList(song);

        //Remove smart buttons from the UI
        this.host.getHost().pedalController.onBookmarkRemoved(position);

        //Redraw the page that showed the button
        int pageDiff = this.host.getCurrentPage() - this.host.getCurrentSubPage();
        // Converts the button's sub-page back to an absolute page. For example, current page 10,
        // sub-page 2 and colorValue 0 give page 8. Only a page view that exists is invalidated.
        int subPageId = track.colorValue + pageDiff;
        ViewGroup pageGroup = this.host.getPageView().getPageView(subPageId);
        if(pageGroup != null){
            pageGroup.invalidate();
        }
    }

}
