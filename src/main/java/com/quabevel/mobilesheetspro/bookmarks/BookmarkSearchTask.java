/*
 * Collects the PDF bookmarks of a list of songs away from the UI thread. It goes through each
 * song's PDF handles, opens or reuses the document, and gathers its page refs into a map keyed by
 * file name. On completion it passes the map and the same song list to the controller's
 * populateAdapter, then clears the controller's loadTask.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

import java.util.ArrayList;
import java.util.HashMap;

class BookmarkSearchTask extends BackgroundTask<Void,Void,HashMap<String,ArrayList<PdfLibrary.PageRef>>>
{
    /**
     * Holds the controller's copy of the song list, and hands it back unchanged to
     * populateAdapter.
     */
    final ArrayList songs;
    final BookmarkController controller;

    BookmarkSearchTask(BookmarkController controller, ArrayList songs)
    {
        this.controller = controller;
        this.songs = songs;
    }

    @Override
    protected HashMap<String,ArrayList<PdfLibrary.PageRef>> doInBackground(Void... params) {

        HashMap<String,ArrayList<PdfLibrary.PageRef>> bySongMap = new HashMap<>();

        for(Object songObj : songs)
        {
            Song song = (Song) songObj;

            for(PdfHandle handle : song.songs)
            {
                // Cancellation is checked before each handle and returns null, which onPostExecute
                // treats as "no update".
                if(isCancelled())
                    return null;
                if(!handle.isPdf())
                    continue;

                String filepath = handle.getFilePath();
                // bare file names of source type 0 are resolved in the app's private files directory
                if(handle.getSourceType() == 0 && !filepath.contains("/"))
                    filepath = controller.host.getActivity().getFileStreamPath(filepath).getAbsolutePath();

                // Takes a cached document when there is one, and otherwise opens a new one from
                // the resolved path.
                Document doc = PdfLibrary.getCachedDocument(filepath);
                if(doc == null)
                {
                    doc = new Document();
                    PdfLibrary.openDocument(controller.host.getActivity(),doc,filepath,handle.getPath(),true);
                }
                // When d() returns false the handle is skipped before its page refs are loaded.
                if(!doc.d())
                    continue;

                ArrayList<PdfLibrary.PageRef> bookmarks = PdfLibrary.loadPageRefs(doc,song,handle);
                // Empty results add no group; a later handle with the same file name replaces the
                // earlier list in the map.
                if(bookmarks != null && bookmarks.size() > 0)
                    bySongMap.put(handle.getFileName(), bookmarks);
                PdfLibrary.releaseDocument(filepath,doc);
            }
        }

        return bySongMap;
    }

    @Override
    protected void onPostExecute(HashMap<String,ArrayList<PdfLibrary.PageRef>> songMap) {
        // A null map means the task was cancelled and the adapter is left as it is; loadTask is
        // cleared in either case.
        if(songMap != null)
            controller.populateAdapter(songs,songMap);
        controller.loadTask = null;
    }
}
