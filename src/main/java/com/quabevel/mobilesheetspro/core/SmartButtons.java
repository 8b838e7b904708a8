/*
 * Draws tappable buttons and handles touches on them; the buttons are DrawElements kept in a
 * song's bookmarks list, each tied to one page through colorValue. drawButtons and both touch
 * handlers map a point between two spaces: view pixels to page image coordinates, then to each
 * button's base coordinates. The factor for the second step is the current page target size
 * divided by the size saved in the button's scaleX and scaleY. A long press locks the button it
 * hits and posts a delayed runnable. A later touch down on a locked button runs its action through
 * runButtonAction, which dispatches on kind to the host, the pedal controller, the audio panel or
 * an outside activity. In edit mode, the next touch down places the copied button instead.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.common.ResourceIds2;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.ui.audio.MediaPlayerPanel;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.io.File;

public class SmartButtons {

    SheetViewController host;
    /**
     * The button picked by the last long press, or the one being moved while placing. drawButtons
     * skips it, and reset unlocks it.
     */
    DrawElement activeButton;
    /**
     * The button that the next edit-mode touch down places on the touched page. It stays set after
     * placement until reset or another setCopiedButton replaces it.
     */
    DrawElement copiedButton;

    boolean editMode;
    boolean tapped;
    /**
     * When this is true and activeButton is non-null, the next touch down moves activeButton to
     * the touch point instead of hit-testing.
     */
    boolean placing;

    Handler handler;

    /**
     * Milliseconds from a long-press hit to the run of longPressRunnable. A short touch on the
     * locked button cancels the post if it comes sooner.
     */
    final int longPressDelay = 500;
    /**
     * When set, the next touch down is swallowed without hit-testing, and the flag is cleared.
     */
    boolean longPressConsumed = false;

    final int cornerRadius = 8;
    Runnable longPressRunnable;

    final int borderColorNormal = 0xFF555555;
    final int fillColorNormal = 0xFFCCCCCC;
    final int fillColorHighlight = 0xFFFC811B;
    final int textColorNormal = 0xFF000000;

    final int borderColorActive = 0xFFBBBBBB;
    final int fillColorActive = 0xFF333333;
    final int textColorActive = 0xFFFFFFFF;

    final float density;
    /**
     * Hit boxes in checkHit are widened by this many units on every side.
     */
    final float touchSlop;

    Paint borderPaint;
    Paint fillPaint;
    Paint textPaint;
    /**
     * Reused for every label. drawButtons centers text with the bounds left by the measureButton
     * call made just before it for the same button.
     */
    Rect textBounds = new Rect();
    final float textSize;
    Paint highlightPaint;

    final float buttonWidth;
    final float buttonHeight;
    float textMargin;

    /**
     * Created on first use, only for the pre-Lollipop drawRoundRect overload, which takes a RectF.
     */
    RectF scratchRect;

    public SmartButtons(SheetViewController host) {
        longPressRunnable = new ViewRefresher(this);
        this.host = host;
        // The no-argument Handler binds to the looper of the thread that builds this object, so
        // longPressRunnable runs on that thread.
        handler = new Handler();

        Resources res = host.getActivity().getResources();
        // Horizontal dots per inch over the 160 dpi baseline; for example, 320 xdpi gives 2.
        density =  res.getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT;
        touchSlop = ViewConfiguration.get(host.getActivity()).getScaledTouchSlop();

        borderPaint = new Paint();
        borderPaint.setColor(borderColorNormal);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(2);

        fillPaint = new Paint();
        fillPaint.setColor(fillColorNormal);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(textColorNormal);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        textSize = res.getDimensionPixelSize(ResourceIds2.smart_button_text_size);
        textPaint.setTextSize(textSize);

        highlightPaint = new Paint();
        highlightPaint.setColor(fillColorHighlight);
        highlightPaint.setStyle(Paint.Style.FILL);

        buttonWidth = res.getDimensionPixelSize(ResourceIds2.smart_button_width);
        buttonHeight = res.getDimensionPixelSize(ResourceIds2.smart_button_height);
        textMargin = res.getDimensionPixelSize(ResourceIds2.smart_button_text_margin);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean getEditMode() {
        return editMode;
    }

    public boolean getTapped() {
        return tapped;
    }

    public boolean getPlacing() {
        return placing;
    }

    /**
     * Clears the consume flag and tapped, so the next touch down is hit-tested normally.
     */
    public void resetTapState() {
        if ( longPressConsumed ) {
            longPressConsumed = false;
        }
        tapped = false;
    }

    /**
     * Buttons in a row that share a scale factor share one canvas save and scale; a change of
     * factor restores the earlier save first. For example, a target width of 1000 and a button
     * saved at width 500 give a factor of 2. A song of null draws nothing.
     */
    public void drawButtons(Song song, Canvas c, int page, PageView pageView) {
        if ( song == null ) {
            return;
        }

        boolean needsRestore = false;
        float prevScaleX = 0;
        float prevScaleY = 0;
        float scaleX = pageView.getPageData().targetWidth;
        float scaleY = pageView.getPageData().targetHeight;
        for(DrawElement e : song.bookmarks ) {
            // activeButton is left out, so a button being moved is not drawn at its old place.
            if ( e.colorValue == page && e != activeButton ) {
                float scaleFactorX = scaleX/e.scaleX;
                float scaleFactorY = scaleY/e.scaleY;
                if ( scaleFactorX != prevScaleX || scaleFactorY != prevScaleY ) {
                    if (needsRestore) {
                        c.restore();
                    }
                    prevScaleX = scaleFactorX;
                    prevScaleY = scaleFactorY;
                    if ( scaleFactorX != 0 && scaleFactorY != 0 ) {
                        c.save();
                        c.scale(scaleFactorX, scaleFactorY);
                        needsRestore = true;
                    }
                }

                // measureButton also writes e.offsetX and e.offsetY, so drawing refreshes the hit
                // size that checkHit uses.
                float width = measureButton(e, scaleFactorX, scaleFactorY);
                float height = e.offsetY;

                // The float drawRoundRect overload exists only from API 21. Older devices go
                // through the reused scratchRect instead.
                if ( DeviceCapabilities.isLollipopOrNewer() ) {
                    // A locked button, one held by a long press, is filled with the highlight
                    // color.
                    c.drawRoundRect(e.originX, e.originY, e.originX+width, e.originY+height, cornerRadius, cornerRadius, e.locked ? highlightPaint : fillPaint);
                    c.drawRoundRect(e.originX, e.originY, e.originX+width, e.originY+height, cornerRadius, cornerRadius, borderPaint);
                } else {
                    if ( scratchRect == null ) {
                        scratchRect = new RectF();
                    }
                    scratchRect.set(e.originX, e.originY, e.originX+width, e.originY+height);
                    c.drawRoundRect(scratchRect, cornerRadius, cornerRadius, e.locked ? highlightPaint : fillPaint);
                    c.drawRoundRect(scratchRect, cornerRadius, cornerRadius, borderPaint);
                }

                String text = e.fontName;
                if ( text != null && text.length() > 0 ) {
                    // getTextBounds measures from the text origin on the baseline, so the bounds'
                    // exact center is taken off the button center to center the label both ways.
                    c.drawText(e.fontName, e.originX + e.offsetX /2 - textBounds.exactCenterX(), e.originY + e.offsetY /2 - textBounds.exactCenterY(), textPaint);
                }
            }
        }

        if ( needsRestore ) {
            c.restore();
        }
    }

    public void setCopiedButton(DrawElement copiedButton) {
        this.copiedButton = copiedButton;
    }

    /** A new button is placed by the next touch on a page, as a copied one is. */
    public void addSmartButton(DrawElement button) {
        setCopiedButton(button);
        setEditMode(true);
    }

    /**
     * highlightPaint keeps one color in both modes, so locked buttons look the same by day and by
     * night.
     */
    public void applyNightColors(boolean nightMode) {
        if ( nightMode ) {
            borderPaint.setColor(borderColorActive);
            fillPaint.setColor(fillColorActive);
            textPaint.setColor(textColorActive);
        } else {
            borderPaint.setColor(borderColorNormal);
            fillPaint.setColor(fillColorNormal);
            textPaint.setColor(textColorNormal);
        }
    }

    public boolean handleTouchDown(float touchX, float touchY, PageView pageView) {
        tapped = false;
        if ( longPressConsumed ) {
            longPressConsumed = false;
            // Returning true tells the caller this touch was handled.
            return true;
        }

        // Outside placing, any earlier selection is dropped on every touch down.
        if ( !placing ) {
            activeButton = null;
        }

        PageState pageData = pageView.getPageData();
        Song song = pageData.source;
        if (song == null) {
            return false;
        }

        int page = pageData.pageNo;

        // View pixels to page image coordinates. For example, touchX 500, an image offset of 20,
        // left 0, bounds.left 0 and image scale 2 give (500-20)/2 = 240.
        touchX -= pageView.getImageOffsetX();
        touchX -= pageView.getLeft();
        touchX += pageData.bounds.left;
        touchX /= pageView.getImageScaleX();
        touchY -= pageView.getTop();
        touchY += pageData.bounds.top;
        touchY /= pageView.getImageScaleY();

        if (editMode || placing) {
            if (placing && activeButton != null) {
                setEditMode(false);
                placing = false;

                final float scaleX = pageView.getPageData().targetWidth;
                final float scaleY = pageView.getPageData().targetHeight;

                // Centers the button on the touch and divides by the scale factor to store base
                // coordinates. For example, touch 300, offsetX 100, target width 1000 and scaleX
                // 500 give a factor of 2, so originX = (300-50)/2 = 125.
                activeButton.originX = (touchX-activeButton.offsetX/2)/(scaleX/activeButton.scaleX);
                activeButton.originY = (touchY-activeButton.offsetY/2)/(scaleY/activeButton.scaleY);
                activeButton.colorValue = page;
                host.getAnnotationController().removeButtonFromSong(activeButton);
                activeButton = null;
                return true;
            } else if ( editMode && copiedButton != null ) {
                copiedButton.colorValue = page;

                // Measured at factor 1, because the button's scale is set to the current target
                // size just below.
                float width = measureButton(copiedButton, 1.0f, 1.0f);
                float height = copiedButton.offsetY;

                copiedButton.originX = touchX-width/2;
                copiedButton.originY = touchY-height/2;

                // Saving the current target size as the button's scale makes its factor 1 for this
                // page size, so its origin is already in base coordinates.
                copiedButton.scaleX = pageData.targetWidth;
                copiedButton.scaleY = pageData.targetHeight;
                host.getAnnotationController().addButtonToSong(copiedButton,song);
                setEditMode(false);
                return true;
            }
        } else {
            boolean invalidate = false;
            for(DrawElement e : song.bookmarks) {
                if (e.colorValue == page) {
                    float scaleFactorX = pageData.targetWidth/e.scaleX;
                    float scaleFactorY = pageData.targetHeight/e.scaleY;
                    // Dividing by the scale factor converts the page touch into the button's base
                    // coordinates, which are the coordinates used for e.originX and e.originY.
                    if (checkHit(touchX / scaleFactorX, touchY / scaleFactorY, e, false)) {
                        ViewCompat.postInvalidateOnAnimation(pageView);
                        return true;
                    }
                } else {
                    // Locks left on other pages are cleared, and the view is redrawn once if any
                    // was.
                    if (e.locked) {
                        e.locked = false;
                        invalidate = true;
                    }
                }
            }
            if (invalidate) {
                ViewCompat.postInvalidateOnAnimation(pageView);
            }
        }

        // Reached when nothing here handled the touch, including edit mode with nothing to place.
        return false;
    }

    /**
     * Width is the base width times the weight scale and scaleFactorX, widened to fit the label
     * plus a margin on each side. For example: base 100, weight 2 (1.5) and factor 1 give 150; a
     * 170-wide label with a margin of 10 needs 190, so the width becomes 190. Height is the base
     * height times scaleFactorY and the weight scale.
     */
    private float measureButton(DrawElement e, float scaleFactorX, float scaleFactorY) {
        float widthScale = sizeScale(e.weight);
        float width = buttonWidth;
        width *= widthScale;
        width *= scaleFactorX;

        String text = e.fontName;
        if ( text != null && text.length() > 0 ) {
            // Text grows with the larger of the two factors and with the weight, so labels keep
            // their shape under uneven scaling.
            textPaint.setTextSize(textSize * Math.max(scaleFactorX, scaleFactorY) * widthScale);
            textPaint.getTextBounds(e.fontName, 0, e.fontName.length(), textBounds);

            float measuredWidth = textBounds.width() + 2 * textMargin * scaleFactorX;
            if ( measuredWidth > width ) {
                width = measuredWidth;
            }
        }

        // These stored sizes are what checkHit tests against and what drawButtons uses for height
        // and text centering.
        e.offsetX = width;
        e.offsetY = buttonHeight*scaleFactorY*widthScale;

        return width;
    }

    /**
     * Unlocks activeButton before dropping it, so no button stays highlighted, and leaves edit,
     * placing and tap state all off.
     */
    public void reset() {
        if (activeButton != null) {
            activeButton.locked = false;
            activeButton = null;
        }
        copiedButton = null;
        placing = false;
        editMode = false;
        tapped = false;
    }

    /**
     * The box is origin to origin plus the size, widened by touchSlop on each side, with x and y
     * already in base coordinates. A long press locks the button, makes it active and posts
     * longPressRunnable. A short touch on a locked button unlocks it, cancels the pending post and
     * runs its action. Returns true for any hit.
     */
    public boolean checkHit(float x, float y, final DrawElement e, boolean longPress) {
        float w = e.offsetX;
        float h = e.offsetY;
        // add in a touch slop
        if (e.originX-touchSlop <= x && e.originX + w+touchSlop >= x &&
                e.originY-touchSlop <= y && e.originY + h+touchSlop >= y){
            if ( longPress ) {
                activeButton = e;
                e.locked = true;
                handler.postDelayed(longPressRunnable, longPressDelay);
            } else {
                if (e.locked) {
                    e.locked = false;
                    handler.removeCallbacks(longPressRunnable);
                    runButtonAction(e);
                }
            }
            return true;
        }
        return false;
    }

    void runButtonAction(DrawElement e) {
        try {
            // Kind 0 hands the button to the host; kinds 1 to 6, 8, 10, 11 and 12 each forward one
            // fixed command number to the pedal controller.
            if ( e.kind == 0 ) {
                host.openPageEntries(e);
                return;
            }

            PedalController controller = host.getHost().pedalController;
            if ( e.kind == 1 ) {
                controller.handleCommand(3);
            } else if ( e.kind == 2 ) {
                controller.handleCommand(7);
            } else if ( e.kind == 3 ) {
                controller.handleCommand(14);
            } else if ( e.kind == 4 ) {
                controller.handleCommand(15);
            } else if ( e.kind == 5 ) {
                controller.handleCommand(8);
            } else if ( e.kind == 6 ) {
                controller.handleCommand(9);
            } else if ( e.kind == 7 ) {
                // paramA holds a song id, with -1 meaning no target, and paramB holds a page
                // within that song.
                int songId = e.paramA;
                int pageOffset = e.paramB;

                if ( songId == -1 ) {
                    return;
                }

                Song s = host.getHost().database.getSongById(songId);
                if ( s == null ) {
                    AppUtils.showLongToast(host.getActivity(), host.getActivity().getString(StringResourceIds.no_song_found));
                    return;
                }

                // The page is clamped to the song's last page. For example, 5 pages and a paramB
                // of 8 give page 4.
                if ( pageOffset >= s.totalPages ) {
                    pageOffset = s.totalPages-1;
                }

                Setlist currentSetlist = host.getSetlist();
                int songIndex = currentSetlist.songs.indexOf(s);
                // If the song is in the current setlist, its start offset in the setlist plus the
                // page gives the global page. Otherwise the song is loaded and inserted at that
                // page.
                if ( songIndex >= 0 ) {
                    int offset = currentSetlist.getStartOffset(songIndex);
                    host.goToPage(offset + pageOffset, true);
                } else {
                    ((MainActivity)host.getActivity()).mainController.loadSong(s);

                    host.restoreOverlay = false;
                    host.insertSong(s, pageOffset);
                }
            } else if ( e.kind == 8 ) {
                controller.handleCommand(25);
            } else if ( e.kind == 9 ) {
                Activity ctx = host.getActivity();
                // For kind 9, label holds a file path.
                File file = new File(e.label);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = FileUtils.getMimeType(file);
                    if ( mimeType == null ) {
                        // When no MIME type is known, one is built from the extension: a file
                        // ending in pdf gets application/pdf.
                        mimeType = "application/" + FileUtils.getFileExtension(e.label);
                    }

                    Uri uri;
                    // From Nougat on, exposing a file URI to another app throws, so a FileProvider
                    // content URI is used there.
                    if ( DeviceCapabilities.isNougatOrNewer() ) {
                        uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mimeType);
                    FileUtils.grantUriPermissions(ctx, intent, uri);
                    ctx.startActivity(intent);
                } catch (Exception ex) {
                    // Any failure, including no app to handle the type, shows a dialog naming the
                    // file.
                    AppUtils.showMessageDialog(ctx, ctx.getString(StringResourceIds.no_app_found, file.getName()));
                }
            } else if ( e.kind == 10 ) {
                controller.handleCommand(24);
            } else if ( e.kind == 11 ) {
                controller.handleCommand(28);
            } else if ( e.kind == 12 ) {
                controller.handleCommand(4);
            } else if ( e.kind == 13 ) {
                // Kind 13 seeks audio. The label names the track, and an empty or null label does
                // nothing.
                if ( e.label == null || e.label.length() == 0 ) {
                    return;
                }

                // lookup the track number of the item
                boolean success = false;
                String title = e.label;
                try {
                    Song currentSong = host.getCurrentSong();

                    int trackNo = 0;
                    // actionValue is in seconds. trackNo is the item's index in the song's audio
                    // list. Matching is first by title or by the path that the dialog stores, then by file name.
                    for(SetlistItem item : currentSong.annotations) {
                        if ( item.getTitle().equals(title) || item.getFilePath().equals(title) ) {
                            MediaPlayerPanel panel = host.getAudioPlayer();
                            // If the matched item is already the prepared current track, it seeks
                            // in place and resumes if paused. For example, a paramA of 90 seeks to
                            // 90000 ms.
                            if ( panel.getCurrentTrack() == item && panel.getActivePlayer().isPrepared() ) {
                                panel.getActivePlayer().setPosition(e.paramA*1000);
                                if ( !panel.isActivelyPlaying() ) {
                                    panel.startPlayback();
                                }
                            } else {
                                panel.playTrackAtIndex(item, trackNo, e.paramA *1000);
                            }

                            success = true;
                            break;
                        }
                        trackNo++;
                    }

                    if ( !success ) {
                        // check the filename of the audio item
                        String fileName = FileUtils.getFileName(title);
                        // The fallback start is clamped to zero, so a negative paramA starts from
                        // the beginning.
                        int startPosition = Math.max(0, e.paramA *1000);

                        trackNo = 0;
                        for(SetlistItem item : currentSong.annotations) {
                            if ( item.getFileName().equals(fileName) ) {
                                host.getAudioPlayer().playTrackAtIndex(item, trackNo, startPosition);
                                success = true;
                                break;
                            }
                            trackNo++;
                        }
                    }
                } catch (Exception ex) {
                    // ignore
                }

                // Reached after a swallowed exception as well, since success then stays false.
                if ( !success ) {
                    AppUtils.showLongToast(host.getActivity(), host.getActivity().getString(StringResourceIds.unable_to_load_file, title));
                }
            } else if ( e.kind == 14 ) {
                try {
                    String text = e.label;
                    Uri trialUri = Uri.parse(text);
                    // Text with no scheme gets http prepended, so a bare host name still opens in
                    // a browser.
                    if ( trialUri.getScheme() == null || trialUri.getScheme().length() == 0 ) {
                        trialUri = Uri.parse("http://" + text);
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,trialUri);
                    host.getActivity().startActivity(browserIntent);
                } catch (Exception ex) {
                    // ignore
                }
            }
        } catch (Exception ex) {
            // Any failure in an action is logged, so one bad button can't break touch handling.
            ex.printStackTrace();
        }
    }

    /**
     * Refused when there is no page view, no song, no page source, or edit mode is on. It uses the
     * same coordinate mapping as handleTouchDown, and the first button hit on the page is locked,
     * which stops the search. tapped records whether a hit happened, and the view is redrawn only
     * then.
     */
    public boolean handleLongPress(float touchX, float touchY, PageView pageView) {
        if ( pageView == null ) {
            return false;
        }

        Song song = host.getCurrentSong();
        PageState pageData = pageView.getPageData();
        if ( song == null || editMode || pageData.source == null ) {
            return false;
        }

        int page = pageData.pageNo;

        touchX -= pageView.getImageOffsetX();
        touchX -= pageView.getLeft();
        touchX += pageData.bounds.left;
        touchX /= pageView.getImageScaleX();
        touchY -= pageView.getTop();
        touchY += pageData.bounds.top;
        touchY /= pageView.getImageScaleY();

        tapped = false;
        for(DrawElement e : song.bookmarks) {
            if (e.colorValue == page) {
                float scaleFactorX = pageData.targetWidth/e.scaleX;
                float scaleFactorY = pageData.targetHeight/e.scaleY;
                if (checkHit(touchX / scaleFactorX, touchY / scaleFactorY, e, true)) {
                    tapped = true;
                    break;
                }
            }
        }

        if ( tapped ) {
            ViewCompat.postInvalidateOnAnimation(pageView);
        }

        return tapped;
    }

    /**
     * Maps the weight 0 to 4 onto 0.75, 1, 1.5, 2 and 2.5; any other value gives 1.
     */
    private float sizeScale(int size) {
        switch(size) {
            case 0: {
                return 0.75f;
            }
            case 1: {
                return 1f;
            }
            case 2: {
                return 1.5f;
            }
            case 3: {
                return 2f;
            }
            case 4: {
                return 2.5f;
            }
        }
        return 1f;
    }
}
