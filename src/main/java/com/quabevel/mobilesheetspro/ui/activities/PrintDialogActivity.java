/*
 * Sends the document at the intent's data URI to the system print service, titled by the "title"
 * extra or a default string when that extra is absent. The anonymous PrintDocumentAdapter answers
 * each layout request at once and streams the whole source into the print destination in onWrite.
 * Its onFinish closes the activity, so the activity stays open only while the print session runs.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.quabevel.mobilesheetspro.common.StringResourceIds;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PrintPdfTask's fallback: hands the PDF in the intent's data (title in "title") to the system
 * print dialog, and closes once the print job has taken it.
 */
public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title")
                : getString(StringResourceIds.print_dialog_activity_name);
        setTitle(title);
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        printManager.print(title, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                // No page count is set and the requested attributes are ignored. Each layout
                // reports the content as changed, which makes the framework ask for a write again.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                // The URI is opened again on every write, so each write copies the full file from
                // its start.
                try (InputStream in = getContentResolver().openInputStream(getIntent().getData());
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    // All pages are reported as written whatever range was asked for, because the
                    // whole file is copied.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    // Any failure is passed to the print framework as the exception's text,
                    // including an unreadable URI, a null data URI or an interrupted copy.
                    callback.onWriteFailed(e.toString());
                }
            }

            @Override
            public void onFinish() {
                // Runs when the print session ends, whether it printed or was cancelled.
                finish();
            }
        }, null);
    }
}
