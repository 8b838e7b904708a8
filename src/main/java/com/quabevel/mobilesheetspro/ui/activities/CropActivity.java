package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.adapter.CropPageAdapter;
import com.quabevel.mobilesheetspro.adapter.CropViewPager;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.ui.views.CropOverlay;
import com.quabevel.mobilesheetspro.ui.views.CropPageOverlay;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;

/**
 * Crops a page's margins with handles (CropOverlay) over the song that the editor hands over
 * through CoreApplication.cropSong and cropSetlist, starting at the CropPage extra. Done keeps
 * the crops (RESULT_OK), cancel puts the song's crops back as they were.
 */
public class CropActivity extends AppCompatActivity implements CropOverlay.CropListener {
    public CropSheetController pageView;
    public CropPageOverlay pageOverlay;
    CoreApplication app;
    Song song;
    TextView pageLabel;
    final ArrayList<Rect> originalCrops = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.crop_activity);
        app = (CoreApplication) getApplicationContext();
        song = app.cropSong;
        if (song == null || app.cropSetlist == null) {
            finish();
            return;
        }
        for (PageSettings page : song.pages) {
            originalCrops.add(page.crop == null ? null : new Rect(page.crop));
        }

        pageOverlay = new CropPageOverlay(this);
        ((ViewGroup) findViewById(ViewIds.songRenderLayout).getParent()).addView(pageOverlay, 1,
                new ViewGroup.LayoutParams(-1, -1));
        pageLabel = findViewById(ViewIds.pageNum);
        pageLabel.setOnClickListener(v -> new InputNumberDialog(this, getString(StringResourceIds.enter_page_val),
                pageView.getCurrentPage() + 1, 1, pageView.getPageCount(), new CropPageClickListener(this), pageLabel,
                LayoutIds.input_number_dialog_no_slider).show());

        pageView = new CropSheetController(this, app, this);
        pageView.attach(getWindow().getDecorView(), false);
        CropViewPager pager = new CropViewPager(this);
        pager.cropOverlay = pageOverlay;
        pageOverlay.setPager(pager);
        pageView.attachPageView(pager, new CropPageAdapter(this, pageView, this), true);
        // The editor hands over its one-song setlist; the page is the one it showed.
        pageView.loadSong(app.cropSetlist, 0, getIntent().getIntExtra("com.quabevel.mobilesheetspro.CropPage", 0));
        updatePageDisplay();
    }

    /** Shows the current page and the page count. */
    public void updatePageDisplay() {
        pageLabel.setText((pageView.getCurrentPage() + 1) + " / " + pageView.getPageCount());
    }

    @Override
    public void onCropChanged(PageView cropOverlay, PageSettings newCropData) {
        pageOverlay.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.ab_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.ab_done) {
            finishCrop(true);
        } else if (item.getItemId() == ViewIds.ab_cancel) {
            finishCrop(false);
        } else if (item.getItemId() == ViewIds.ab_reset) {
            PageSettings page = song.getPage(pageView.getCurrentPage());
            if (page != null) {
                page.crop = null;
            }
            pageView.refreshView(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finishCrop(false);
    }

    /** Keeps the crops, or puts back the ones the song had. */
    void finishCrop(boolean keep) {
        if (!keep) {
            for (int i = 0; i < originalCrops.size() && i < song.pages.size(); i++) {
                song.pages.get(i).crop = originalCrops.get(i);
            }
        }
        Intent data = new Intent();
        data.putExtra("CropSongIds", new int[0]);
        setResult(keep ? RESULT_OK : RESULT_CANCELED, data);
        app.cropSong = null;
        app.cropSetlist = null;
        finish();
    }
}
