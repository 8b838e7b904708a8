/*
 * Converts one or more PDF documents into one JPEG or PNG image per page, written into a chosen
 * output folder. PDFs and the output folder are picked through file choosers whose results arrive
 * in onActivityResult; local picks go through addFile, which records a PdfEntry and opens it with
 * openPdf, and a PasswordDialog is shown when needed. startConversion checks the input, reads page
 * counts, parses the page range into selectedPages and starts a worker thread that runs
 * convertPages for each entry. The worker touches the UI only through ConversionHandler messages,
 * which update the status text and progress dialog on the main thread and, when launched from the
 * editor, return the created paths as the result.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.common.PasswordInfo;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.PdfDocumentHandle;
import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.PasswordDialog;
import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, spinner and password-dialog listener, so every UI callback lands
 * here and shares the fields below with the worker thread started by startConversion.
 */
public class ConvertPdfActivity extends AppCompatActivity  implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, PasswordDialog.PasswordListener {

    /**
     * These values are used as spinner positions: onCreate selects IMAGE_TYPE_PNG, onItemSelected
     * stores the chosen position, and convertPages writes JPEG only for position 0 and PNG for
     * anything else.
     */
    final int IMAGE_TYPE_JPEG = 0;
    final int IMAGE_TYPE_PNG = 1;
    /**
     * Request codes let onActivityResult tell the PDF chooser result apart from the
     * output-directory chooser result.
     */
    final int REQUEST_PICK_FILE = 4321;
    final int REQUEST_PICK_OUTPUT = 5432;

    /**
     * Codes the worker posts to ConversionHandler; errors are sent with a negative code
     * (sendError(-1, ...)), which the handler matches with its msg.what < 0 branch.
     */
    final int MSG_PAGE_OK = 0;
    final int MSG_PAGE_FAILED = 1;
    final int MSG_DONE = 2;
    final int MSG_PAGE_PROGRESS = 3;
    final int MSG_LOG = 4;

    Button convertButton = null;
    Button closeButton = null;
    ImageButton selectFileButton = null;
    ImageButton selectOutputButton = null;
    Spinner imageTypeSpinner = null;
    TextView fileNameText = null;
    TextView outputPathText = null;
    EditText desiredHeightEdit = null;
    EditText pageRangeEdit = null;
    EditText statusText = null;
    CheckBox addAfterConvertCheck = null;

    /**
     * Set only when the intent carries FromEditor; MSG_DONE returns the converted files and
     * finishes only when this is true.
     */
    boolean fromEditor = false;
    /**
     * Created in onCreate, so its messages are handled on the thread that runs onCreate.
     */
    ConversionHandler handler = null;
    /**
     * The SD card fields are filled from the output chooser and used only when a plain
     * FileOutputStream cannot be opened in convertPages.
     */
    boolean usingSdCard = false;
    /**
     * Holds zero-based page indices taken from the page-range text; an empty array means every
     * page, and the same selection is applied to each PDF.
     */
    SparseBooleanArray selectedPages = new SparseBooleanArray();
    /**
     * The page-range field is cleared on its first focus change only; later focus changes keep
     * what the user typed.
     */
    boolean pageRangeUntouched = true;
    boolean addToLibrary = false;
    /**
     * Written by the progress dialog's cancel listener on the main thread and polled by the worker
     * before each page and after each file write.
     */
    boolean cancelled = false;

    ProgressDialog progressDialog = null;
    int desiredHeight = 0;
    boolean scaleToHeight = false;
    int imageTypeIndex = IMAGE_TYPE_PNG;
    DocumentFileWrapper sdCardDocument;
    String sdCardRoot;
    /**
     * Paths of the images that were written and compressed successfully; this list is the result
     * returned to the editor.
     */
    ArrayList<String> convertedFiles = new ArrayList<String>();
    ArrayList<PdfEntry> pdfEntries = new ArrayList<PdfEntry>();
    /**
     * Read from the output label once per run, so changing the label during a conversion does not
     * affect it.
     */
    String outputDir = "";

    /**
     * Releases whichever native PDF library the current render setting uses; init and link errors
     * are swallowed so finish() is still reached.
     */
    void releaseAndFinish() {
        try {
            if (AppSettings.usesQualityRender())
                PdfRenderLibrary.release();
            else
                PdfLibrary.release();
        } catch (Exception e) {
        } catch (ExceptionInInitializerError err) {
        } catch (UnsatisfiedLinkError err) {
        }
        finish();
    }

    protected void startConversion() {
        // Per-run state is reset first so a previous cancel or file list does not carry over.
        cancelled = false;
        convertedFiles.clear();
        addToLibrary = addAfterConvertCheck.isChecked();
        statusText.setText("");

        // make sure we got a document
        boolean hasDoc = false;
        // Conversion needs at least one opened entry; entries whose open failed are removed by
        // openPdf, but an entry can remain with a null document.
        for (PdfEntry entry : pdfEntries) {
            if (entry.document != null) {
                hasDoc = true;
                break;
            }
        }

        if (!hasDoc) {
            AppUtils.showMessageDialog(this, getString(R.string.select_pdf));
            return;
        }

        // The output folder defaults to the first PDF's parent in addFile; an empty label stops
        // here before any dialog is shown.
        outputDir = outputPathText.getText().toString();
        if (outputDir.length() == 0) {
            AppUtils.showMessageDialog(this, getString(R.string.select_output));
            return;
        }

        // A non-empty height that does not parse is logged and ignored: for "abc" the status gets
        // the error text and pages keep their native size.
        scaleToHeight = desiredHeightEdit.length() > 0;
        if (scaleToHeight) {
            try {
                desiredHeight = Integer.parseInt(desiredHeightEdit.getText().toString());
            } catch (Exception e) {
                statusText.append(getString(R.string.desired_height_err));
                scaleToHeight = false;
                desiredHeight = 0;
            }
        }

        // The dialog is cancelable; cancelling only sets the flag, and the worker stops at its
        // next check rather than immediately.
        progressDialog = ProgressDialog.show(this, 
                getString(R.string.converting_pdf_title),
                String.format(getString(R.string.convert_pdf_page), 1), 
                false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        statusText.append(getString(R.string.cancel_pdf_convert));
                        cancelled = true;
                    }
        });
        // Touches outside are disabled so the run is not cancelled by accident.
        progressDialog.setCanceledOnTouchOutside(false);

        // gather up all the pages we are going to convert
        int pagesTotal = 0;
        // Page counts are stored in each entry because convertPages loops up to entry.pageCount;
        // if reading a count fails, the error is queued and the entry keeps its earlier count.
        for (PdfEntry entry : pdfEntries) {
            try {
                entry.pageCount = entry.document.getPageCount();
                pagesTotal += entry.pageCount;
            } catch (Exception e) {
                sendError(-1, e.toString() + "\n");
            } catch (ExceptionInInitializerError | UnsatisfiedLinkError err) {
                new DocumentLoader(null, null, this).onOpenFailed();
            }
        }
        // The maximum is the total across all files, while the handler sets progress to the page
        // number within the current file.
        progressDialog.setMax(pagesTotal);

        // Cleared each run so an earlier range is not reused; text equal to the pagesExample
        // resource is treated as no range.
        selectedPages.clear();
        if (pageRangeEdit.length() > 0) {
            String pagesTxt = pageRangeEdit.getText().toString();
            if (!pagesTxt.equals(getString(R.string.pagesExample))) {
                parsePageRange(pagesTxt);
            }
        }


        // Runs the conversion off the main thread; all status output goes through handler
        // messages.
        new Thread(new Runnable() {
            public void run() {

                for (PdfEntry entry : pdfEntries) {
                    // A log line naming the PDF is posted before its pages are converted.
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_LOG;
                    msg.getData().putString("msg", String.format(getString(R.string.start_pdf_convert), entry.path));
                    handler.sendMessage(msg);

                    convertPages(entry);
                    // A cancel ends the run without MSG_DONE; the cancelled dialog is already
                    // closed by then.
                    if (cancelled)
                        return;
                }



                // done
                handler.sendEmptyMessage(MSG_DONE);
            }
        }).start();

    }

    /**
     * Opens one entry's document and shows its first page size, using openPath's handle if it
     * returns one, otherwise loading a new handle with entry.password (null on the first attempt).
     * When the status calls for a password, a PasswordDialog is shown and the method returns;
     * onSubmit later calls this again with the typed password. A failed open removes the entry
     * from the list and the label.
     */
    void openPdf(PdfEntry entry) {
        try {

            String fullPath = entry.path;
            entry.document = PdfDocumentHandle.openPath(fullPath);
            if (entry.document == null) {
                entry.document = new PdfDocumentHandle();
                PdfDocumentHandle.loadDocument(this, entry.document, fullPath, entry.password, false);
            }
            if (AppSettings.usesQualityRender()) {
                // In quality-render mode a negative render handle means failure, except for status
                // -4, which leads to the password dialog instead.
                if (entry.document.getRenderHandle() < 0 && entry.document.getStatus() != -4) {
                    AppUtils.showMessageDialog(this, getString(R.string.fail_open_pdf, fullPath));
                    removePdfEntry(entry);
                    return;
                } else if (entry.document.getRenderHandle() < 0 && entry.document.getStatus() == -4) {
                    File pdfFile = new File(fullPath);
                    // The PdfHandle only carries the path, file size and modification time to the
                    // dialog; onSubmit and onCancel find the entry again by comparing this path,
                    // ignoring case.
                    PdfHandle h = new PdfHandle(fullPath, 1, 1, "1-" + String.valueOf(entry.pageCount),
                            pdfFile.length(), pdfFile.lastModified());
                    // Only this branch marks the password info as needed before showing the
                    // dialog.
                    h.passwordInfo = new PasswordInfo();
                    h.passwordInfo.needPassword = true;
                    DialogBase dlg = new PasswordDialog(this, this, h, true, true, null);
                    entry.passwordRequired = true;
                    dlg.show();
                    return;
                } else {
                    // Dimensions of page 0 are shown in the status as a sign the document opened.
                    int pageWidth = PdfRenderLibrary.getPageWidth(entry.document.getRenderHandle(), 0, 0);
                    int pageHeight = PdfRenderLibrary.getPageHeight(entry.document.getRenderHandle(), 0, 0);
                    statusText.setText(String.format(getString(R.string.pdf_open_dim), fullPath, pageWidth, pageHeight));
                }
            } else {
                // In the default render mode, status -4 shows the password dialog; any other
                // status with a closed document counts as failure.
                if (entry.document.getStatus() == -4) {
                    // prompt for password
                    File pdfFile = new File(fullPath);
                    PdfHandle h = new PdfHandle(fullPath, 1, 1, "1-" + String.valueOf(entry.pageCount),
                            pdfFile.length(), pdfFile.lastModified());
                    DialogBase dlg = new PasswordDialog(this, this, h, true, true, null);
                    entry.passwordRequired = true;
                    dlg.show();
                    return;
                } else if (!entry.document.isOpen()) {
                    AppUtils.showMessageDialog(this, getString(R.string.fail_open_pdf, fullPath));
                    removePdfEntry(entry);
                    return;
                }

                int pageWidth = (int) entry.document.getDocument().c(0);
                int pageHeight = (int) entry.document.getDocument().b(0);
                statusText.setText(String.format(getString(R.string.pdf_open_dim), fullPath, pageWidth, pageHeight));
            }
        } catch (Exception e) {
            // An exception is reported, but unlike the checks above it does not remove the entry.
            AppUtils.showMessageDialog(this, String.format(getString(R.string.pdf_open_error), e.toString()));
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError err) {
            // Init and link errors from the native library are passed to
            // DocumentLoader.onOpenFailed.
            new DocumentLoader(null, null, this).onOpenFailed();
        }
    }
    
    /**
     * The label holds names joined by ", ", so removing "b.pdf" from "a.pdf, b.pdf" deletes the
     * text ", b.pdf" and leaves "a.pdf"; with a single entry the label is simply cleared.
     */
    void removePdfEntry(PdfEntry entry) {
        if (pdfEntries.size() > 1) {
            fileNameText.setText(fileNameText.getText().toString().replace(", " + new File(entry.path).getName(), ""));
        } else {
            fileNameText.setText("");
        }
        pdfEntries.remove(entry);
    }

    /**
     * Turns one-based text into zero-based keys in selectedPages: "1-3, 5" sets keys 0, 1, 2 and
     * 4, and "5-3" is treated as "3-5". A token like "3-" splits to just "3" and selects page 3,
     * while "-3" splits into an empty string and "3", fails to parse and is skipped. Bad tokens
     * are skipped one by one, parts after a second dash are ignored, and page 0 maps to key -1,
     * which matches no page.
     */
    void parsePageRange(String rangeStr) {
        try {
            // first split into strings based on comma
            String[] tokens = rangeStr.split(",");
            for (String rangeToken : tokens) {
                String[] rangeTokens = rangeToken.split("-");
                if (rangeTokens.length > 1) {
                    // we have a range
                    try {
                        int pageStart = Integer.parseInt(rangeTokens[0].trim());
                        int pageEnd = Integer.parseInt(rangeTokens[1].trim());

                        if (pageStart == pageEnd) {
                            selectedPages.put(pageStart - 1, true);
                        } else {
                            int from = Math.min(pageStart, pageEnd);
                            int to = Math.max(pageStart, pageEnd);

                            for (int i = from; i <= to; i++) {
                                selectedPages.put(i - 1, true);
                            }
                        }
                    } catch (Exception e) {

                    }
                } else {
                    // just parse the first one
                    try {
                        int pageNum = Integer.parseInt(rangeTokens[0].trim());
                        selectedPages.put(pageNum - 1, true);
                    } catch (Exception e) {

                    }
                }
            }

        } catch (Exception e) {
            // just ignore the error
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Which picker service returned the files decides the route: the Dropbox, Google Drive and
        // OneDrive branches save the last browse path and start a download or scan task with a
        // callback, and any other value is treated as local files.
        if (requestCode == REQUEST_PICK_FILE &&
                resultCode == Activity.RESULT_OK) {
            List<ChooserFile> files = FileChooserActivity.getResults(data, this);
            int service = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
            boolean isDropbox = service == 1;
            boolean isGoogleDrive = service == 2;
            boolean isOneDrive = service == 4;

            if (isDropbox) {
                FileUtils.setLastDropboxBrowsePath(this, files.get(0).getParent());
                new CloudDownloadTask(this, new ConvertPdfDropboxCallback(this))
                        .start(files);
            } else if (isGoogleDrive) {
                GoogleDriveFile firstAtt = (GoogleDriveFile) files.get(0);
                // The browse path is saved for Drive only when the first file is not at the root
                // and not in the shared-with-me view.
                if (!firstAtt.isRoot() && !firstAtt.isSharedWithMe())
                    FileUtils.setLastDriveBrowsePath(this, firstAtt.getParent());

                new DriveDownloadTask(this, new ConvertPdfDriveCallback(this))
                        .start(files);
            } else if (isOneDrive) {
                FileUtils.setLastOneDriveBrowsePath(this, ((OneDriveFile) files.get(0)).getParent());
                new ScanFilesTask(this, new ConvertPdfOneDriveCallback(this))
                        .start(files);
            } else {
                // A local pick replaces the earlier selection; only the first file saves its
                // folder as the browse path.
                fileNameText.setText("");
                pdfEntries.clear();
                boolean first = true;
                for (ChooserFile att : files) {
                    addFile(att.getAbsolutePath(), att.getName(), first);
                    first = false;
                }
            }
        } else if (requestCode == REQUEST_PICK_OUTPUT &&
                resultCode == Activity.RESULT_OK) {
            // Only the first chosen directory is used as the output folder.
            List<?> outputFiles = (List<?>) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
            outputPathText.setText(((ChooserFile) outputFiles.get(0)).getAbsolutePath());

            // For an SD card folder, the stored tree URI and root path are loaded from default
            // shared preferences so convertPages can fall back to writing through the storage
            // access framework.
            boolean usingSd = data.getBooleanExtra(FileChooserActivity.EXTRA_SD_CARD, false);
            if (usingSd) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String str = preferences.getString("sd_card_uri", "");
                sdCardRoot = preferences.getString("sd_card_root", "");
                Uri uri = Uri.parse(str);
                sdCardDocument = new DocumentFileWrapper(DocumentFile.fromTreeUri(this, uri));
                usingSdCard = true;
            } else {
                sdCardDocument = null;
                usingSdCard = false;
                sdCardRoot = null;
            }
        }
		
		// Called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        // do not exit if we are converting
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        releaseAndFinish();
    }

    @Override
    public void onClick(View v) {
        if (v == convertButton) {
            startConversion();
        } else if (v == closeButton) {
            releaseAndFinish();
        } else if (v == selectFileButton) {
            // start the file chooser
            FileUtils.startChooserForResult(this, REQUEST_PICK_FILE, new File(fileNameText.getText().toString()).getParent(), null,
                    FileChooserModes.SelectionMode.FilesOnly, true, "(?si).*\\.(pdf|PDF)$", true, 0, false, false);
        } else if (v == selectOutputButton) {
            FileUtils.startDirectoryChooser(this, REQUEST_PICK_OUTPUT, outputPathText.getText().toString(), null, false, 0, false);
        }
    }

    /**
     * Sets up the views and listeners, then reads the intent extras. Launched with FromEditor and
     * a FilePath ending in pdf, it adds that file and pre-checks add-to-library; otherwise the
     * checkbox is hidden.
     */
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyLocale(this);
        setContentView(R.layout.convert_pdf_activity);
        
        // Set the title
        Resources r = getResources();
        setTitle(r.getString(R.string.convert_pdf_dialog_title));

        ScoreSettings.applyOrientation(this);
        // The handler exists before any conversion can post to it.
        handler = new ConversionHandler(this);
        
        convertButton = (Button) findViewById(R.id.btnOk);
        convertButton.setText(getString(R.string.convert_text));
        closeButton = (Button) findViewById(R.id.btnCancel);
        closeButton.setText(getString(R.string.closeText));
        selectFileButton = (ImageButton) findViewById(R.id.btnSelectFile);
        selectOutputButton = (ImageButton) findViewById(R.id.btnSelectOutput);
        fileNameText = (TextView) findViewById(R.id.fileText);
        outputPathText = (TextView) findViewById(R.id.outputText);
        imageTypeSpinner = (Spinner) findViewById(R.id.spinnerImageTypes);
        desiredHeightEdit = (EditText) findViewById(R.id.desiredHeightText);
        pageRangeEdit = (EditText) findViewById(R.id.pagesText);
        statusText = (EditText) findViewById(R.id.statusText);
        addAfterConvertCheck = (CheckBox) findViewById(R.id.addAfterConvert);

        ViewUtils.populateSpinner(this, imageTypeSpinner, R.array.imageTypes);

        convertButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        selectFileButton.setOnClickListener(this);
        selectOutputButton.setOnClickListener(this);
        imageTypeSpinner.setOnItemSelectedListener(this);
        
        // The first focus change clears the field and sets white text, whether focus is gained or
        // lost.
        pageRangeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (pageRangeUntouched) {
                    pageRangeUntouched = false;
                    pageRangeEdit.setText("");
                    pageRangeEdit.setTextColor(Color.WHITE);
                }
            }
        });

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("FromEditor", false)) {
                String path = AppUtils.getStringOrDefault(getIntent().getExtras(), "FilePath", "");
                fromEditor = true;
                addAfterConvertCheck.setChecked(true);

                String ext = FileUtils.getFileExtension(path);
                if (path.length() > 0 &&
                        ext.equalsIgnoreCase("pdf")) {
                    // scanSettings is false, so a file passed in from the editor does not change
                    // the saved browse path.
                    addFile(path, new File(path).getName(), false);
                }
            } else {
                // hide add to library
                addAfterConvertCheck.setVisibility(View.GONE);
            }

        } else {
            // hide add to library
            addAfterConvertCheck.setVisibility(View.GONE);
        }


        // Selecting position 1 goes through onItemSelected, which keeps imageTypeIndex at PNG.
        imageTypeSpinner.setSelection(IMAGE_TYPE_PNG, true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // A negative position is ignored, keeping the previous format.
        if (position >= 0) {
            imageTypeIndex = position;
        }
    }

    /**
     * Appends the name to the comma-separated label, optionally saves the file's folder as the
     * browse path, and fills the output folder with that folder only if it is still empty. The
     * entry is added to the list before openPdf runs, so a failed open can remove it again; an
     * empty path is listed but never opened.
     */
    void addFile(String path, String name, boolean scanSettings) {
        if (fileNameText.length() > 0){
            fileNameText.append(", " + name);
        } else {
            fileNameText.setText(name);
        }

        File file = new File(path);
        if (scanSettings)
            FileUtils.saveBrowsePath(this, file);

        if (outputPathText.length() == 0) {
            String parentPath = file.getParent();
            if (parentPath != null)
                outputPathText.setText(parentPath);
        }

        PdfEntry entry = new PdfEntry();
        entry.path = path;
        pdfEntries.add(entry);

        if (path.length() > 0) {
            openPdf(entry);
        }
    }


    /**
     * Runs on the worker thread and converts one PDF. Each selected page is measured, scaled,
     * rendered into a bitmap and compressed to a file named after the base name and the one-based
     * page number: with outputDir "/x", base name "song" and page index 2, PNG output goes to
     * "/x/song3.png". Each page reports progress, then OK or failed; errors outside the page's own
     * try end this file only, and the worker moves on to the next entry.
     */
    protected void convertPages(PdfEntry entry) {
        String fileName = FileUtils.getBaseName(entry.path, true);
        String fullPath;
        String stub = outputDir + "/" + fileName;
        int pageNum;
        int page;
        int width;
        int height;

        // An empty selection converts every page of every file; otherwise only indices that are
        // set in selectedPages are converted.
        final int numSelectedPages = selectedPages.size();
        try {
            boolean hasSelectedPages = numSelectedPages > 0;

            for (page = 0; page < entry.pageCount; page++) {
                if (cancelled)
                    return;

                if (!hasSelectedPages || selectedPages.get(page)) {
                    pageNum = page + 1;
                    // The progress text changes before rendering starts, so it names the page
                    // currently in work.
                    sendPageStatus(pageNum, MSG_PAGE_PROGRESS);
                    if (AppSettings.usesQualityRender()) {
                        width = PdfRenderLibrary.getPageWidth(entry.document.getRenderHandle(), page, 0);
                        height = PdfRenderLibrary.getPageHeight(entry.document.getRenderHandle(), page, 0);
                    } else {
                        width = (int)entry.document.getDocument().c(page);
                        height = (int)entry.document.getDocument().b(page);
                    }
                    // A page with a zero or negative size is reported as failed without rendering.
                    if (width > 0 && height > 0) {
                        float scaleFactor = 1.0f;
                        // Scaling fits the height only: a 600 x 800 page with desired height 1200
                        // gives factor 1.5 and a 900 x 1200 bitmap, and the width keeps the aspect
                        // ratio.
                        if (scaleToHeight && desiredHeight > 0) {
                            scaleFactor = (float) desiredHeight / (float) height;
                        }
                        
                        width = (int)(width * scaleFactor);
                        height = (int)(height * scaleFactor);

                        // ARGB_8888 uses four bytes per pixel, so 900 x 1200 takes 4,320,000
                        // bytes; an OutOfMemoryError here is caught by the outer handler and stops
                        // this file.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        
                        boolean ret = false;
                        if (AppSettings.usesQualityRender()) {
                            ret = PdfRenderLibrary.renderPage(bitmap, entry.document.getRenderDocument(),
                                    page, scaleFactor, scaleFactor, 0, 0, 0, width, height, false);
                        } else {
                            ret = PdfLibrary.renderPage(bitmap, entry.document.getDocument(),
                                    page, scaleFactor, scaleFactor, 0, 0, 0, height);
                        }
                        
                        if (ret) {
                            try {
                                fullPath = stub + String.valueOf(pageNum) + (imageTypeIndex == IMAGE_TYPE_JPEG ? ".jpg" : ".png");
                                // save the bitmap
                                OutputStream os;
                                // A direct file stream is tried first; if the path cannot be
                                // opened and the output is on an SD card with document-tree
                                // support, a SAF stream in write-truncate mode is used, otherwise
                                // the error goes to the page's catch and the page is reported as
                                // failed.
                                try {
                                    os = new FileOutputStream(fullPath);
                                } catch (FileNotFoundException e2) {
                                    if (DeviceCapabilities.supportsDocumentTree() && usingSdCard) {
                                        File pdfOutputFile = new File(fullPath);
                                        DocumentFileWrapper wrapper = SafFileUtils.resolveDocumentWrapper(pdfOutputFile,
                                                false, false, true, sdCardDocument, sdCardRoot);
                                        os = getContentResolver().openOutputStream(wrapper.getUri(), "wt");
                                    } else {
                                        throw e2;
                                    }
                                }
                                // Quality 90 affects JPEG only, as PNG is lossless; the finally
                                // closes the stream even when compression throws.
                                try {
                                    ret = bitmap.compress(imageTypeIndex == IMAGE_TYPE_JPEG ?
                                            Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, os);
                                } finally {
                                    if (os != null) {
                                        os.close();
                                    }
                                }

                                // A cancel after writing leaves the file on disk but neither
                                // reports it nor adds it to convertedFiles.
                                if (cancelled)
                                    return;

                                if (ret) {
                                    sendPageStatus(pageNum, MSG_PAGE_OK);

                                    convertedFiles.add(fullPath);
                                }
                            } catch (Exception e) {
                                // Any per-page exception turns into a failed-page message, and the
                                // loop moves on to the next page.
                                ret = false;
                            }
                        }

                        if (!ret) {
                            sendPageStatus(pageNum, MSG_PAGE_FAILED);
                        }
                    } else {
                        sendPageStatus(pageNum, MSG_PAGE_FAILED);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are queued with code -1 so the handler shows them through its negative-code
            // branch.
            sendError(-1, e.toString() + "\n");
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError err) {
            new DocumentLoader(null, null, this).onOpenFailed();
        } catch (OutOfMemoryError err) {
            // Out of memory is reported as a message, and the worker continues with the next PDF.
            sendError(-1, getResources().getString(R.string.out_of_mem) + "\n");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * A helper class to handle messages during the conversion
     *
     */
    private static class ConversionHandler extends Handler {
        ConvertPdfActivity activity;
        public ConversionHandler(ConvertPdfActivity activity) {
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == activity.MSG_PAGE_OK) {
                int pageNum = msg.getData().getInt("Page", 0);
                activity.statusText.append(activity.getString(R.string.convert_pdf_ok, pageNum));
                // Progress is set to the page number within the current file, not a running total
                // across files.
                activity.progressDialog.setProgress(pageNum);
            } else if (msg.what == activity.MSG_PAGE_FAILED) {
                int pageNum = msg.getData().getInt("Page", 0);
                activity.statusText.append(activity.getString(R.string.convert_pdf_failed, pageNum));
                activity.progressDialog.setProgress(pageNum);
            } else if (msg.what == activity.MSG_DONE) {
                AppUtils.dismissSafely(activity.progressDialog);
                activity.statusText.append(activity.getString(R.string.convert_done));
                // give back the files we just created
                if (activity.fromEditor && activity.addToLibrary) {
                    Intent returnIntent = new Intent();
                    returnIntent.putStringArrayListExtra("Files", activity.convertedFiles);
                    activity.setResult(RESULT_OK,returnIntent);
                    activity.releaseAndFinish();
                }
            } else if (msg.what == activity.MSG_PAGE_PROGRESS) {
                int pageNum = msg.getData().getInt("Page", 0);
                activity.progressDialog.setMessage(activity.getString(R.string.convert_pdf_page, pageNum));
            } else if (msg.what == activity.MSG_LOG) {
                String str = AppUtils.getStringOrDefault(msg.getData(), "msg", "");
                activity.statusText.append(str);
            } else if (msg.what < 0) {
                String str = AppUtils.getStringOrDefault(msg.getData(), "ErrorMessage", "Unknown error");
                activity.statusText.append(activity.getString(R.string.convert_pdf_error, str));
            }
        }
    };

    /**
     * Iterates over a copy because openPdf may call removePdfEntry, and changing pdfEntries while
     * looping over it would throw ConcurrentModificationException.
     */
    @Override
    public void onSubmit(PasswordDialog dlg) {
        String path = dlg.getEntry().getPath();
        for (PdfEntry entry : new ArrayList<PdfEntry>(pdfEntries)) {
            if (entry.path.equalsIgnoreCase(path)) {
                // Every entry with the same path, ignoring case, gets the password and is opened
                // again.
                entry.password = dlg.getPassword();
                openPdf(entry);
            }
        }
    }

    /**
     * Called from the worker; Message.obtain reuses pooled messages, and the handler reads the
     * page from the Page key.
     */
    void sendPageStatus(int pageNum, int msgId) {
        Message m = Message.obtain();
        m.what = msgId;
        m.getData().putInt("Page", pageNum);
        handler.sendMessage(m);
    }

    /**
     * The text goes under ErrorMessage, which the handler's negative-code branch reads.
     */
    void sendError(int msgId, String errorMsg) {
        Message m = Message.obtain();
        m.what = msgId;
        m.getData().putString("ErrorMessage", errorMsg);
        handler.sendMessage(m);
    }

    @Override
    public void onCancel(PasswordDialog dlg) {
        String path = dlg.getEntry().getPath();
        // Only the first matching entry is removed, and the break stops the loop right after the
        // list changes.
        for (int i = 0; i < pdfEntries.size(); i++) {
            if (pdfEntries.get(i).path.equalsIgnoreCase(path)) {
                removePdfEntry(pdfEntries.get(i));
                break;
            }
        }
    }

    /**
     * One selected PDF: document stays null until openPdf succeeds, and pageCount stays 0 until
     * startConversion reads it.
     */
    class PdfEntry {
        public String path;
        public String password;
        public PdfDocumentHandle document = null;
        public int pageCount = 0;
        public boolean passwordRequired = false;
    }
}
