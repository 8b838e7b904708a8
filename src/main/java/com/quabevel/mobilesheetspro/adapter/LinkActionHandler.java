/*
 * Handles the four kinds of PDF link actions raised on a page: jumps within the document, links to
 * other files, external URIs and embedded attachments. Internal jumps are translated from a PDF
 * page number into a page of the current song and setlist before pageController moves there. File
 * links first ask reader.showSongSearchResults to find a library song by file name. Only when it
 * returns false is the file opened with an ACTION_VIEW intent, using a FileProvider URI or a plain
 * file URI as DeviceCapabilities decides. Attachments are extracted into the cache folder and
 * opened the same way.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkAttachment;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkExternal;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkInternal;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkRemote;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.io.File;

/**
 * One handler serves one page view: reader supplies the controllers, context and song search, and
 * page supplies the song entry that bare file names are resolved against.
 */
class LinkActionHandler implements PdfLink.ActionListener {
    final AbstractPageView reader;
    final PageView page;

    LinkActionHandler(AbstractPageView reader, PageView page) {
        this.reader = reader;
        this.page = page;
    }

    /**
     * link.mPage is a page of the source PDF, not of the song, and findClosestPosition looks for
     * it near the current position within that source. A found position is shifted by where the
     * source starts in the song and where the song starts in the setlist; for example, position 2,
     * source start 5 and setlist offset 10 give page 17. A negative result, or any exception on
     * the way, falls back to using link.mPage unchanged as the target page.
     */
    @Override
    public void onInternalLink(PdfLinkInternal link) {
        try {
            Song song = reader.pageController.getCurrentSong();
            int songIdx = reader.pageController.getCurrentPage();
            PdfHandle songSource = song.getSongAt(songIdx);
            // The x of the current page's entry is the reference position passed to the search.
            int relSongIdx = song.getPage(songIdx).x;
            int songPage = reader.findClosestPosition(songSource, link.mPage, relSongIdx);
            if (songPage < 0) {
                reader.pageController.goToPage(link.mPage, true);
            } else {
                int pageDiff = reader.pageController.getSetlist().getStartOffset(reader.pageController.getCurrentSongIndex());
                songPage += song.getSongStartPage(songSource) + pageDiff;
                reader.pageController.goToPage(songPage, true);
            }
        } catch (Exception e) {
            reader.pageController.goToPage(link.mPage, true);
        }
    }

    /**
     * A false result from showSongSearchResults means no library song matched the file name. The
     * file is then opened directly if it exists, or a toast names the missing path. Any other
     * error ends the call silently.
     */
    @Override
    public void onRemoteLink(PdfLinkRemote link) {
        try {
            if (link == null) return;
            String file = resolvePath(link.mFile);
            if (file == null) return;
            File destFile = new File(file);
            if (!reader.showSongSearchResults(destFile.getName(), link.mPage)) {
                if (destFile.exists()) {
                    final Activity activity = reader.pageController.getActivity();
                    try {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        String mimeType = FileUtils.getMimeType(destFile);
                        if (mimeType == null)
                            mimeType = "application/" + FileUtils.getFileExtension(file);
                        Uri uri;
                        // The FileProvider authority is the package name plus ".fileprovider", so
                        // it has to match the provider declared for the app.
                        if (DeviceCapabilities.useFileProviderUris())
                            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", destFile);
                        else
                            uri = Uri.fromFile(destFile);
                        newIntent.setDataAndType(uri, mimeType);
                        FileUtils.grantUriPermissions(activity, newIntent, uri);
                        activity.startActivity(newIntent);
                    } catch (Exception e) {
                        // Any failure while building or starting the intent is reported as no app
                        // found for the file name.
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.no_app_found, destFile.getName()));

                    }
                } else {
                    AppUtils.showLongToast(reader.getContext(), reader.getContext().getString(StringResourceIds.file_does_not_exist, file));
                }
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

    /**
     * Only a bare name with no '/' is rewritten, joined to the parent folder of the entry file
     * shown on this handler's page; e.g. "part2.pdf" beside "/music/a/song.pdf" becomes
     * "/music/a/part2.pdf". Null, paths containing '/', and names with no song, entry or parent
     * folder are returned as given.
     */
    protected String resolvePath(String file) {
        if (file != null) {
            // check if there is a relative path associated with this
            if (!file.contains("/")) {
                Song song = page.getPageData().source;
                Entry entry = song == null ? null : song.getSongAt(page.getPageData().pageNo);
                if (entry != null) {
                    File folder = entry.getFile().getParentFile();
                    if (folder != null)
                        file = new File(folder.getAbsolutePath(), file).getAbsolutePath();
                }
            }
        }

        // return the possible path
        return file;
    }

    @Override
    public void onExternalLink(PdfLinkExternal link) {
        Uri url = Uri.parse(link.mUrl);
        String path = resolvePath(url.getPath());
        // check if this is a web link
        boolean isWeb = link.mUrl.contains("www.") || "http".equalsIgnoreCase(url.getScheme())
                || "https".equalsIgnoreCase(url.getScheme());
        // check for local songs
        boolean exists = false;
        if (path != null && !isWeb) {
            File destFile = new File(path);
            exists = reader.showSongSearchResults(destFile.getName(), 0);
        }

        if (!exists) {
            // check for a uri based app
            if (isWeb) {
                try {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, url);
                    reader.pageController.getActivity().startActivity(newIntent);
                } catch (Exception e) {
                    AppUtils.showMessageDialog(reader.getContext(), reader.getContext().getString(StringResourceIds.no_app_found, url));
                }
            } else if (path != null) {
                final Activity activity = reader.pageController.getActivity();
                try {
                    File destFile = new File(path);
                    if (destFile.exists()) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        String mimeType = FileUtils.getMimeType(destFile);
                        if (mimeType == null)
                            mimeType = "application/" + FileUtils.getFileExtension(path);
                        // url is replaced by the file's URI here, so the error dialog below names
                        // that URI when the failure comes after this point.
                        if (DeviceCapabilities.useFileProviderUris())
                            url = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", destFile);
                        else
                            url = Uri.fromFile(destFile);
                        newIntent.setDataAndType(url, mimeType);
                        FileUtils.grantUriPermissions(activity, newIntent, url);
                        activity.startActivity(newIntent);
                    } else {
                        AppUtils.showLongToast(activity, reader.getContext().getString(StringResourceIds.file_does_not_exist, path));
                    }
                } catch (Exception e) {
                    // Cannot find an intent to handle URI
                    AppUtils.showMessageDialog(activity, reader.getContext().getString(StringResourceIds.no_app_found, url));
                }
            }
        }
    }

    /**
     * The attachment is written to the cache folder under its sanitized name and opened with a
     * view intent. A false extraction result or any exception shows the failed_attachment toast.
     */
    @Override
    public void onAttachmentLink(PdfLinkAttachment link) {
        String name = link.mName;
        // keep only the file name so the output stays inside the cache folder
        if (name != null)
            name = new File(name).getName();
        // Names that are empty or would refer to the folder itself or its parent become "temp";
        // e.g. "docs/score.mp3" has already been cut to "score.mp3" above.
        if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
            name = "temp";
        final Activity activity = reader.pageController.getActivity();
        File baseFolder = FileUtils.getCacheDirectory(activity);
        File outFile = new File(baseFolder, name);
        String res = outFile.getAbsolutePath();

        Song song = reader.pageController.getCurrentSong();
        int songIdx = reader.pageController.getCurrentPage();
        // The attachment is read from the source of the current song's current page, not from this
        // handler's page.
        PdfHandle songSource = song.getSongAt(songIdx);
        // Any earlier file at this path is removed before extraction writes to res.
        outFile.delete();
        try {
            boolean result;
            // Each renderer finds the attachment by object number and generation in its own open
            // document.
            if (AppSettings.usesQualityRender()) {
                result = PdfRenderLibrary.extractAttachment(songSource, link.mNum, link.mGen, res);
            } else {
                result = PdfLibrary.extractAttachment(songSource.getDocument(), link.mNum, link.mGen, res);
            }
            if (result) {

                Uri uri;
                if (DeviceCapabilities.useFileProviderUris())
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outFile);
                else
                    uri = Uri.fromFile(outFile);
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                String mimeType = FileUtils.getMimeType(outFile);
                if (mimeType == null)
                    mimeType = "application/" + FileUtils.getFileExtension(res);
                newIntent.setDataAndType(uri, mimeType);
                FileUtils.grantUriPermissions(activity, newIntent, uri);
                activity.startActivity(newIntent);
            } else {
                AppUtils.showLongToast(activity, activity.getString(StringResourceIds.failed_attachment));
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.showLongToast(activity, activity.getString(StringResourceIds.failed_attachment));
        }
    }
}
