/*
 * Base screen for sync runs: it owns the log view, the progress bar and the option checkboxes, and
 * subclasses supply the layout and option storage through getLayoutId and setOption. Progress and
 * log calls may come from worker threads. addProgress and setProgressMax re-post themselves to the
 * UI thread, and onMessage always posts appendLog. setProgressMax resets the count for a run, and
 * addProgress computes its percentage against that maximum. Each checkbox change updates the
 * shared options object and passes the same value to setOption under a fixed key.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

public abstract class SyncBaseActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    protected EditText logView;
    protected PowerManager.WakeLock wakeLock;
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected SpinnerWrapper syncItem;
    /**
     * When null, orientation changes are not forwarded to any merge dialog.
     */
    protected SyncMergeDialog configListener;
    protected Spinner spinner;
    protected MenuItem closeItem;

    protected View rootView;
    protected View contentView;

    protected CheckBox addNewSongsCheck;
    protected CheckBox removeSongsCheck;
    protected CheckBox metadataCheck;
    protected CheckBox annotationsCheck;
    protected CheckBox midiCheck;
    protected CheckBox groupsCheck;
    protected CheckBox notesCheck;
    protected CheckBox textDisplayCheck;
    protected CheckBox displayCheck;
    protected CheckBox extraCheck;

    protected CoreApplication appContext;

    /**
     * Current option values, kept in step with the checkboxes by onCheckedChanged.
     */
    public SyncSettings options = new SyncSettings();

    @SuppressLint("SetTextI18n")
    public void addProgress(int progress) {
        // Views may only be touched on the main thread, so a call from another thread re-runs this
        // method there with the same delta.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int newProgress = progressBar.getProgress() + progress;
            progressBar.setProgress(newProgress);

            // Rounded to the nearest percent: 50 of 200 gives 25, while 199 of 200 rounds to 100
            // and is then shown as 99.
            int percentage = (int) (0.5f + newProgress / (float) progressBar.getMax() * 100.0f);
            if (percentage >= 100) {
                // never show 100 percent from here
                percentage = 99;
            }

            progressText.setText("" + percentage);
        } else {
            runOnUiThread(() -> addProgress(progress));
        }
    }

    public void setProgressMax(int max) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Resets the count as well as the maximum, so deltas from an earlier run do not carry
            // over.
            progressBar.setProgress(0);
            progressBar.setMax(max);
            progressText.setText("" + 0);
        } else {
            runOnUiThread(() -> setProgressMax(max));
        }
    }

    public void onMessage(String s) {
        // Always posted, even from the main thread, so the line is appended after the current UI
        // work.
        runOnUiThread(() -> appendLog(s));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each listed checkbox sets its field and persists the same value; a button not listed
        // here changes nothing.
        if (buttonView == addNewSongsCheck) {
            options.addNewSongs = isChecked;
            setOption("add_new_songs", isChecked);
        } else if (buttonView == removeSongsCheck) {
            options.removeSongs = isChecked;
            setOption("remove_songs", isChecked);
        } else if (buttonView == metadataCheck) {
            options.syncSongMetadata = isChecked;
            setOption("sync_song_metadata", isChecked);
        } else if (buttonView == annotationsCheck) {
            options.syncAnnotations = isChecked;
            setOption("sync_annotations", isChecked);
        } else if (buttonView == midiCheck) {
            options.syncMidiCommands = isChecked;
            setOption("sync_midi", isChecked);
        } else if (buttonView == groupsCheck) {
            options.syncGroups = isChecked;
            setOption("sync_groups", isChecked);
        } else if (buttonView == notesCheck) {
            options.syncNotes = isChecked;
            setOption("sync_notes", isChecked);
        } else if (buttonView == textDisplayCheck) {
            options.syncTextDisplaySettings = isChecked;
            setOption("sync_text_display_settings", isChecked);
        } else if (buttonView == displayCheck) {
            options.syncDisplaySettings = isChecked;
            setOption("sync_display_settings", isChecked);
        }
    }

    /**
     * Receives the key and new value for each checkbox change; storage is up to the subclass.
     */
    abstract void setOption(String option, boolean value);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.configListener != null) {
            // Only landscape versus anything else is passed on, so any other orientation is
            // treated the same as portrait.
            boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            this.configListener.resizeWindow(landscape);
        }
    }

    protected int getMenuResource() {
        return MenuResources.ab_sync_menu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppSettings.fullScreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Orientation and locale are applied before setContentView so the layout inflates with
        // them.
        ScoreSettings.applyOrientation(this);
        AppSettings.applyLocale(this);

        appContext = (CoreApplication) getApplicationContext();

        setContentView(getLayoutId());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // The lock is only created here, not acquired; it stays null if no PowerManager is
            // available.
            this.wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "mbspro:SyncToDeviceWakeLock");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inf = getMenuInflater();
        inf.inflate(getMenuResource(), menu);
        // findItem returns null if the inflated menu has no close item.
        closeItem = menu.findItem(ViewIds.ab_close);
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract int getLayoutId();

    public void appendLog(String s) {
        Time time = new Time();
        time.setToNow();
        int length = logView.length();

        // keep the log from growing without bound
        if (s.length() + length > 40000) {
            // Keeps the text from offset 39000 onward, e.g. a 39990-character log keeps its last
            // 990 characters, then drops everything up to the first newline so the log starts on a
            // whole line.
            String tempString = logView.getText().subSequence(39000, length).toString();
            int index = tempString.indexOf('\n');
            if (index >= 0) {
                tempString = tempString.substring(index + 1);
            }
            logView.getText().clear();
            logView.append(tempString);
        }

        // Prefixes a 12-hour timestamp such as 03:07:09 PM, followed by a dash.
        logView.append(time.format("%I:%M:%S %p" + " - "));
        logView.append(s);
        logView.append("\n");
        // Moves the cursor to the end so the newest line stays in view.
        logView.setSelection(logView.length());
    }
}
