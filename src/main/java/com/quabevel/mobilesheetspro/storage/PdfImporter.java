package com.quabevel.mobilesheetspro.storage;

import android.content.Context;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

/**
 * Only PDF handles are imported. A transaction opened while adding entries
 * stays open until every handle of the song is done.
 */
public class PdfImporter {
    // imports pdfs into pages
    public static void importAll(Context context, CoreApplication app, Song s)
    {
        for(PdfHandle hndl : s.songs)
        {
            if(!hndl.isPdf()) continue;
            importDocument(context, app, s, hndl);
        }
        // Entries for all handles are committed together here, and only if some page actually
        // needed a new entry.
        if(app.database.isInTransaction())
            app.database.endTransaction(true);
    }

    public static void importDocument(Context context, CoreApplication app, Song s, PdfHandle hndl)
    {
        String filename;

        filename = hndl.getFileName();

        // a bare file name refers to the app's private files directory
        if(hndl.getSourceType() == 0 && !filename.contains("/"))
        {
            filename = context.getFileStreamPath(filename).getAbsolutePath();
        }

        // A cached document is reused. Both paths hand the document back through releaseDocument
        // at the end.
        Document doc = PdfLibrary.getCachedDocument(filename);
        if(doc == null)
        {
            doc = new Document();
            PdfLibrary.openDocument(context, doc, filename, hndl.getPath(), true);
        }

        if(!doc.d())
        {
            PdfLibrary.releaseDocument(filename, doc);
            return;
        }

        // create a list entry for each page that doesn't have one yet
        for(PdfLibrary.PageRef pr : PdfLibrary.getPageRefs(doc, s, hndl))
        {
            PageSettings page = s.getPage(pr.pageIndex);

            // Page references with no matching page settings in the song are skipped.
            if(page == null) continue;

            // Pages that already have an entry are left alone, so importing again adds no
            // duplicates.
            if(page.listEntry == null)
            {
                // need to add this page to the list
                // open a transaction if necessary
                if(!app.database.isInTransaction())
                    app.database.beginTransaction();

                ListEntry entry = new ListEntry(-1, pr.title, pr.pageIndex, 1, s);
                app.database.addBookmark(s, entry);
                page.listEntry = entry;
            }

        }
        PdfLibrary.releaseDocument(filename, doc);
    }
}
