/*
 * Runs a screen that syncs the song library with another device. It loads saved choices from the
 * "sync_devices_settings" preferences and binds one of two layouts: one has the settings
 * checkboxes inline, the other has a settings button that opens a dialog. It then passes the
 * chosen connect-as direction and connect-using mode to a BluetoothSyncController. The controller
 * reports back through the SyncListener callbacks, and the activity mirrors that state in the
 * device list, progress bar, discoverable switch and the enabled or visible controls. A wake lock
 * and the keep-screen-on window flag are taken when a sync starts and cleared on the end paths.
 * onCreate calls bindViews, then initControls, then creates the controller, so the adapter and
 * views exist before the controller can report anything.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.adapter.SelectableArrayAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.util.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Implements the controller's SyncListener callbacks plus click, item-click, spinner and
 * settings-dialog listeners. Most of its UI state is switched by the callbacks below.
 */
public class SyncToDeviceActivity extends SyncBaseActivity implements SpinnerWrapper.SpinnerListener, BluetoothSyncController.SyncListener, View.OnClickListener, AdapterView.OnItemClickListener, SyncDeviceSettingsDialog.DeviceSettingsListener {

    // interface elements
    Spinner syncTypeSpinner;
    /**
     * Bound only in the layout without inline settings, so it stays null otherwise.
     * setControlsEnabled checks for that before using it.
     */
    Button settingsButton;
    Spinner connectAsSpinner;
    Spinner connectUsingSpinner;
    ListView devicesList;
    Button createServerButton;
    Button connectButton;
    Button directConnectButton;
    Switch discoverableSwitch;
    ProgressBar discoverWheel;
    View discoverLayout;
    View settingsLayout;
    /**
     * Created in initControls over statusItems. Its selected position is the index onClick uses
     * into devices.
     */
    SelectableArrayAdapter deviceAdapter;
    // spinners
    SpinnerWrapper connectAsBinder;
    SpinnerWrapper syncTypeBinder;
    SpinnerWrapper connectUsingBinder;
    /**
     * Non-null only while the folder mappings dialog is open. The dismiss listener clears it, and
     * onActivityResult delivers a picked path only while it is set.
     */
    DeviceFolderMappingsDialog folderDialog;

    // containers
    ArrayList<String> statusItems = new ArrayList<String>();
    ArrayList<MergeTask> devices = new ArrayList<MergeTask>();
    /**
     * The peer whose transfer onItemLoaded is showing. onItemLoaded and onItemSynced compare
     * against it by reference, so a repeated report for the same instance is not added twice.
     */
    SyncPeer currentPeer = null;
    BluetoothSyncController syncManager;
    /**
     * Set before the exit teardown paths run. It stops resetConnectionState and onItemSynced from
     * setting up the scanner again, and onItemDone skips its toast while it is set.
     */
    boolean exiting = false;

    // preferences
    boolean keepScreenOn = true;
    public SyncSettings settings = new SyncSettings();

    /**
     * Also drops currentPeer, so the next onItemLoaded is treated as a new peer and gets its own
     * row.
     */
    private void clearDevices()
    {
        statusItems.clear();
        devices.clear();
        currentPeer = null;
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Shared teardown for the success dialog buttons and the exit confirmations. It releases the
     * wake lock and screen flag, hides the progress area and marks the scanner as not running. If
     * the controller is still connecting, it ends the current peer through onItemSynced. Otherwise
     * it cancels the pending item, stops the sync, and sets up the scanner again unless the screen
     * is exiting.
     */
    private void resetConnectionState()
    {
        AppUtils.releaseWakeLock(wakeLock);
        if(keepScreenOn) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        contentView.setVisibility(View.GONE);
        syncManager.scanner.running = false;
        if(syncManager.isConnecting()) {
            onItemSynced(currentPeer);
        }
        else {
            onItemCancelled(syncManager.pendingItem);
            syncManager.stopSync(true);
            if(!exiting) syncManager.setupScanner(false);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.sync_to_device_activity;
    }

    /**
     * The presence of the sync-type spinner decides which layout was inflated. With it, the inline
     * checkboxes and merge spinner are bound. Without it, only the settings button is bound. The
     * log, progress and content views are assigned into fields declared outside this class.
     */
    void bindViews()
    {
        connectAsSpinner = (Spinner)findViewById(ViewIds.spinnerConnectAs);
        syncTypeSpinner = (Spinner)findViewById(ViewIds.spinnerType);
        if(syncTypeSpinner != null)
        {
            rootView = findViewById(ViewIds.topCbLayout);
            addNewSongsCheck = (CheckBox) findViewById(ViewIds.cbAddNewSongs);
            removeSongsCheck = (CheckBox) findViewById(ViewIds.cbRemoveSongs);
            metadataCheck = (CheckBox) findViewById(ViewIds.cbSyncSongMetadata);
            annotationsCheck = (CheckBox) findViewById(ViewIds.cbSyncAnnotations);
            midiCheck = (CheckBox) findViewById(ViewIds.cbSyncMidiCommands);
            groupsCheck = (CheckBox) findViewById(ViewIds.cbSyncGroups);
            notesCheck = (CheckBox)findViewById(ViewIds.cbSyncNotes);
            textDisplayCheck = (CheckBox)findViewById(ViewIds.cbSyncTextDisplaySettings);
            displayCheck = (CheckBox)findViewById(ViewIds.cbSyncDisplaySettings);
            extraCheck = (CheckBox)findViewById(ViewIds.cbKeepScreenOn);
            spinner = (Spinner)findViewById(ViewIds.spinnerMergeBehavior);
            settingsLayout = findViewById(ViewIds.settingsLayout);
        }
        else settingsButton = (Button)findViewById(ViewIds.btnSettings);
        connectUsingSpinner = (Spinner)findViewById(ViewIds.spinnerConnectUsing);
        devicesList = (ListView)findViewById(ViewIds.lvDevices);
        createServerButton = (Button)findViewById(ViewIds.btnCreateServer);
        connectButton = (Button)findViewById(ViewIds.btnConnect);
        directConnectButton = (Button)findViewById(ViewIds.btnDirectConnect);
        logView = (EditText)findViewById(ViewIds.statusLog);
        discoverableSwitch = (Switch)findViewById(ViewIds.switchDiscoverable);
        discoverWheel = (ProgressBar)findViewById(ViewIds.discoverWheel);
        discoverLayout = findViewById(ViewIds.discoverLayout);
        contentView = findViewById(ViewIds.layoutOverallProg);
        progressBar = (ProgressBar)findViewById(ViewIds.pbOverall);
        progressText = (TextView)findViewById(ViewIds.lblOverallValue);
    }

    /**
     * Does nothing until closeItem exists. The work is posted with runOnUiThread, so this can be
     * called from any thread.
     */
    @SuppressLint("SetTextI18n")
    public void showSyncSuccessDialog()
    {
        // Progress is forced to its maximum and the label to "100" before the dialog opens, so the
        // screen shows completion whatever the last reported value was.
        if(closeItem != null) {
            runOnUiThread(() -> {
                progressBar.setProgress(progressBar.getMax());
                progressText.setText("100");
                closeItem.setVisible(true);
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(SyncToDeviceActivity.this);
                try {
                        // Continue only tears down the connection and stays on the screen. Exit
                        // and cancelling the dialog set exiting first, so the teardown does not
                        // set up the scanner again, then fully reset the controller and close.
                        builder
                                .setMessage(getString(StringResourceIds.library_sync_successful))
                                .setPositiveButton(getString(StringResourceIds.continueBtn), (dialog, which) -> resetConnectionState())
                                .setNegativeButton(getString(StringResourceIds.exit), (dialog, which) -> {
                                    exiting = true;
                                    resetConnectionState();
                                    syncManager.reset();
                                    finish();
                                })
                                .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> {
                                    exiting = true;
                                    resetConnectionState();
                                    syncManager.reset();
                                    finish();
                                })
                                .show();
                    }
                    catch(Exception e)
                    {
                        // Any exception while building or showing the dialog is printed and
                        // dropped. The progress stays at 100 and the close item stays visible.
                        e.printStackTrace();
                    }
                });
        }
    }

    /**
     * Writes one boolean into the same preferences file that onCreate reads, so the choice
     * survives the next launch.
     */
    @Override
    void setOption(String option, boolean value)
    {
        // set to private mode
        SharedPreferences.Editor editor = getSharedPreferences("sync_devices_settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(option, value);
        AppUtils.applyPreferences(editor);
    }

    /**
     * Int counterpart of setOption, using the same preferences file. It persists spinner positions
     * under keys such as "connect_as", "connect_using", "sync_type" and "merge_behavior".
     */
    void saveIntPref(String name, int value)
    {
        // set to private mode
        SharedPreferences.Editor editor = getSharedPreferences("sync_devices_settings", Context.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        AppUtils.applyPreferences(editor);
    }

    /**
     * Clears both lists, but not currentPeer, and puts the controls back in their idle state. The
     * connect button's enabled test runs after the lists are emptied. Create-server is left
     * disabled.
     */
    @Override
    public void onItemCancelled(MergeTask item)
    {
        statusItems.clear();
        devices.clear();
        deviceAdapter.notifyDataSetChanged();

        setControlsEnabled(true);
        devicesList.setEnabled(true);
        connectButton.setEnabled(deviceAdapter.getSelectedPosition() >= 0 && deviceAdapter.getCount() > 0);
        directConnectButton.setEnabled(true);
        createServerButton.setEnabled(false);
        connectAsSpinner.setEnabled(true);
        connectUsingSpinner.setEnabled(true);
        discoverableSwitch.setEnabled(true);

        AppUtils.releaseWakeLock(wakeLock);
        if(keepScreenOn) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(closeItem != null) closeItem.setVisible(true);
    }

    /**
     * discovering is set to true before the switch is checked. The switch listener then sees
     * discovering already equal to isChecked and does not request discoverability a second time.
     */
    @Override
    public void onScanModeOn()
    {
        this.discovering = true;
        discoverWheel.setVisibility(View.VISIBLE);
        discoverableSwitch.setEnabled(false);
        discoverableSwitch.setChecked(true);
    }

    @Override
    public void onScanModeOff()
    {
        // Cleared before unchecking the switch, for the same reason as in onScanModeOn: the
        // listener then sees no change and does nothing.
        this.discovering = false;
        discoverableSwitch.setChecked(false);
        discoverableSwitch.setEnabled(true);
        discoverWheel.setVisibility(View.GONE);
    }

    @Override
    public void onDiscoveryFinished()
    {
        // Clearing connecting lets the switch listener start a new discovery when the user checks
        // the switch again in mode 0.
        this.connecting = false;
        discoverableSwitch.setChecked(false);
        discoverableSwitch.setEnabled(true);
        discoverWheel.setVisibility(View.GONE);
    }

    /**
     * discovering follows the discoverable state driven by onScanModeOn and onScanModeOff.
     * connecting is true between onDiscoveryStarted and onDiscoveryFinished.
     */
    boolean discovering = false;
    boolean connecting = false;

    /**
     * connectUsing is the saved connect-using position from onCreate. The spinners get their saved
     * selections before any listener is attached. If those selections reached
     * onSpinnerItemSelected, it would use syncManager, which onCreate creates only after this
     * method.
     */
    void initControls(int connectUsing)
    {
        // initialize the connection spinners
        ViewUtils.populateSpinner(this, connectAsSpinner, ResourceIds.connect_as_types);
        ViewUtils.populateSpinner(this, connectUsingSpinner, ResourceIds.connect_using_values);

        this.connectAsBinder = new SpinnerWrapper(connectAsSpinner);
        this.connectUsingBinder = new SpinnerWrapper(connectUsingSpinner);
        connectAsBinder.setSelection(settings.syncDirection, true);
        connectUsingBinder.setSelection(connectUsing, true);
        connectAsBinder.setListener(this);
        connectUsingBinder.setListener(this);

        // set up the sync preferences if the layout includes them
        if(syncTypeSpinner != null)
        {
            ViewUtils.populateSpinner(this, syncTypeSpinner, ResourceIds.sync_types);
            ViewUtils.populateSpinner(this, spinner, ResourceIds.merge_behaviors);

            this.syncTypeBinder = new SpinnerWrapper(syncTypeSpinner);
            this.syncItem = new SpinnerWrapper(spinner);
            syncTypeBinder.setSelection(settings.syncType, true);
            addNewSongsCheck.setChecked(settings.addNewSongs);
            removeSongsCheck.setChecked(settings.removeSongs);
            metadataCheck.setChecked(settings.syncSongMetadata);
            annotationsCheck.setChecked(settings.syncAnnotations);
            midiCheck.setChecked(settings.syncMidiCommands);
            groupsCheck.setChecked(settings.syncGroups);
            notesCheck.setChecked(settings.syncNotes);
            textDisplayCheck.setChecked(settings.syncTextDisplaySettings);
            displayCheck.setChecked(settings.syncDisplaySettings);
            extraCheck.setChecked(keepScreenOn);

            syncItem.setSelection(settings.mergeBehavior, true);

            // Merge behaviours 1 and 3 hide the whole checkbox area under rootView. No else branch
            // is needed here, because the views start in their layout state.
            if (settings.mergeBehavior == 1 || settings.mergeBehavior == 3)
                rootView.setVisibility(View.GONE);

            // Remove-songs is hidden if either the merge behaviour is 2 or the sync type is 2. For
            // example, sync type 2 with merge behaviour 0 still hides it.
            removeSongsCheck.setVisibility(settings.mergeBehavior == 2 ||
                    settings.syncType == 2 ? View.GONE : View.VISIBLE);

            // make sure we update the merge options
            syncTypeBinder.setListener(this);
            syncItem.setListener(this);

            // Every checkbox routes to onCheckedChanged, which updates settings and saves the
            // matching preference key straight away.
            addNewSongsCheck.setOnCheckedChangeListener(this);
            removeSongsCheck.setOnCheckedChangeListener(this);
            metadataCheck.setOnCheckedChangeListener(this);
            annotationsCheck.setOnCheckedChangeListener(this);
            midiCheck.setOnCheckedChangeListener(this);
            groupsCheck.setOnCheckedChangeListener(this);
            notesCheck.setOnCheckedChangeListener(this);
            textDisplayCheck.setOnCheckedChangeListener(this);
            displayCheck.setOnCheckedChangeListener(this);
            extraCheck.setOnCheckedChangeListener(this);
        }
        else settingsButton.setOnClickListener(view -> new SyncDeviceSettingsDialog(SyncToDeviceActivity.this, settings, SyncToDeviceActivity.this, keepScreenOn).show());

        connectButton.setOnClickListener(this);
        createServerButton.setOnClickListener(this);
        directConnectButton.setOnClickListener(this);
        // The adapter wraps statusItems, so changing that list and calling notifyDataSetChanged is
        // how rows are added, relabelled or removed.
        deviceAdapter = new SelectableArrayAdapter(this,
                LayoutIds.list_item_simple, ViewIds.text, statusItems);
        deviceAdapter.setNormalColor(Color.WHITE);

        // Connect starts disabled and is enabled by onItemClick once a row is chosen.
        connectButton.setEnabled(false);
        // Buttons follow the direction. Direction 1 shows connect, and shows direct connect only
        // when connectUsing is also 1. Direction 0 shows create server. So direction 1 with
        // connectUsing 0 shows only connect.
        connectButton.setVisibility(settings.syncDirection == 1 ? View.VISIBLE : View.GONE);
        directConnectButton.setVisibility(settings.syncDirection == 1 && connectUsing == 1 ? View.VISIBLE : View.GONE);
        createServerButton.setEnabled(true);
        createServerButton.setVisibility(settings.syncDirection == 0 ? View.VISIBLE : View.GONE);
        // In direction 1 the sync settings are hidden and their inputs disabled: the whole inline
        // layout, or just the settings button.
        if(settings.syncDirection == 1)
        {
            if(settingsLayout != null) {
                settingsLayout.setVisibility(View.GONE);

                addNewSongsCheck.setEnabled(false);
                removeSongsCheck.setEnabled(false);
                metadataCheck.setEnabled(false);
                annotationsCheck.setEnabled(false);
                midiCheck.setEnabled(false);
                groupsCheck.setEnabled(false);
                notesCheck.setEnabled(false);
                textDisplayCheck.setEnabled(false);
                displayCheck.setEnabled(false);
                extraCheck.setEnabled(false);

                syncTypeSpinner.setEnabled(false);
                spinner.setEnabled(false);
            }
            else settingsButton.setVisibility(View.GONE);
        }

        devicesList.setOnItemClickListener(this);
        devicesList.setAdapter(deviceAdapter);

        // While the controller is connecting, checking the switch requests discoverability and
        // locks the switch until onScanModeOff. Unchecking it there only records the flag. When
        // not connecting, checking it in mode 0 clears the list and starts a new discovery, unless
        // a discovery is already running. Unchecking it in that state does nothing.
        discoverableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(syncManager.isConnecting())
            {
                if(discovering != isChecked) {
                    discovering = isChecked;
                    if(discovering) {
                        discoverableSwitch.setEnabled(false);
                        syncManager.requestDiscoverable();
                    }
                }
            }
            else if(syncManager.getMode() == 0 && isChecked && !connecting)
            {
                clearDevices();
                syncManager.getScanner().startDiscovery();
            }
        });

        logView.setScroller(new Scroller(this));
        logView.setVerticalScrollBarEnabled(true);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // A single LengthFilter caps the log at 9999999 characters. setFilters replaces any
        // filters the view already had.
        InputFilter[] filters = new InputFilter[1];
        int maxLength = 9999999;
        filters[0] = new InputFilter.LengthFilter(maxLength);
        logView.setFilters(filters);
        // A long press copies the whole log text to the clipboard. Returning true consumes the
        // long click even when no clipboard service is available.
        logView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Sync Status Log", logView.getText().toString()));
                Toaster.makeText(SyncToDeviceActivity.this, "Copied status log to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining closes the screen unless a network is available, in which case connect-using falls
        // back to option 1.
        if (requestCode == 300)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                if(syncManager != null)
                    syncManager.startScanner();
            }
            else if(!NetworkChecker.isNetworkAvailable(this))
            {
                finish();
            }
            else
            {
                connectUsingSpinner.setSelection(1, true);
            }
        }
        else if (requestCode == 301)
        {
            // Any result other than cancelled counts as enabled, so the controller is told the
            // scan mode changed either way.
            if(resultCode == Activity.RESULT_CANCELED)
            {
                if(syncManager != null)
                    syncManager.notifyScanModeDisabled();
            }
            else
            {
                if(syncManager != null)
                    syncManager.notifyScanModeEnabled();
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 999 && folderDialog != null)
        {
            List<ChooserFile> res = (List<ChooserFile>) data.getSerializableExtra(
                    FileChooserActivity.EXTRA_RESULTS);
            String path = res.get(0).getAbsolutePath();
            folderDialog.setPath(path);
        }
    }

    /**
     * A confirmation appears only while a sync is in progress and the scanner exists, is not
     * cancelled and is running. Confirming tears down, resets the controller and finishes. The
     * cancel action is null, so declining leaves the sync running.
     */
    @Override
    public void onBackPressed() {
        if(syncManager != null && syncManager.isSyncing())
        {
            if(syncManager.scanner == null || syncManager.scanner.cancelled || !syncManager.scanner.isRunning()) super.onBackPressed();
            else AppUtils.showOkCancelDialog(this, getString(StringResourceIds.warn_merge_in_progress), (dialog, which) -> {
                exiting = true;
                resetConnectionState();
                syncManager.reset();
                finish();
            }, null);
        }
        else super.onBackPressed();
    }

    /**
     * Each checkbox updates its field in settings and saves it at once under its key. extraCheck
     * instead drives keepScreenOn, which is not part of settings.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // check to see what was changed and save the change
        if (buttonView == addNewSongsCheck) {
            settings.addNewSongs = isChecked;
            setOption("add_new_songs", isChecked);
        } else if (buttonView == removeSongsCheck) {
            settings.removeSongs = isChecked;
            setOption("remove_songs", isChecked);
        } else if (buttonView == metadataCheck) {
            settings.syncSongMetadata = isChecked;
            setOption("sync_song_metadata", isChecked);
        } else if (buttonView == annotationsCheck) {
            settings.syncAnnotations = isChecked;
            setOption("sync_annotations", isChecked);
        } else if (buttonView == midiCheck) {
            settings.syncMidiCommands = isChecked;
            setOption("sync_midi", isChecked);
        } else if (buttonView == groupsCheck) {
            settings.syncGroups = isChecked;
            setOption("sync_groups", isChecked);
        } else if (buttonView == notesCheck) {
            settings.syncNotes = isChecked;
            setOption("sync_notes", isChecked);
        }
        else if (buttonView == textDisplayCheck) {
            settings.syncTextDisplaySettings = isChecked;
            setOption("sync_text_display_settings", isChecked);
        }
        else if(buttonView == displayCheck) {
            settings.syncDisplaySettings = isChecked;
            setOption("sync_display_settings", isChecked);
        }
        else if(buttonView == extraCheck) {
            keepScreenOn = isChecked;
            setOption("keep_screen_on", isChecked);
        }
    }

    // intercept all of the button click actions related to synchronizing the devices
    @Override
    public void onClick(View v)
    {
        if(v == connectButton)
        {
            if(devices.size() == 0)
                return;

            // make sure we have a valid device selected
            int pos = deviceAdapter.getSelectedPosition();
            if(pos < 0)
                return;
            // The selection can point past devices, because statusItems may hold extra rows.
            // Clamping then picks the last device: with two devices and row 3 selected, devices[1]
            // is sent.
            if(pos >= devices.size())
                pos = devices.size()-1;
            MergeTask device = devices.get(pos);
            syncManager.sendItem(device);
        }
        else if (v == directConnectButton) {
            // The dialog is prefilled with this device's local IP and passes the entered address
            // to the controller's selectDevice. It is given the same preferences file name.
            new IpAddressDialog(SyncToDeviceActivity.this, address -> syncManager.selectDevice(address),
                    SyncConnection.getLocalIpAddress(), true, "sync_devices_settings").show();
        }
        else if(v == createServerButton)
        {
            // In mode 0 the discover area is shown and the switch is locked checked, because
            // hosting in that mode starts as discoverable.
            if(syncManager.getMode() == 0)
            {
                discoverLayout.setVisibility(View.VISIBLE);
                discoverableSwitch.setChecked(true);
                discoverableSwitch.setEnabled(false);
                discoverableSwitch.setText(getString(StringResourceIds.discoverable_label));
            }
            // The list is cleared before refreshState and beginSync, so rows from an earlier scan
            // are not mixed with the new session.
            clearDevices();

            syncManager.refreshState();
            syncManager.beginSync();

            setControlsEnabled(false);
            devicesList.setEnabled(false);
            createServerButton.setEnabled(false);
            connectAsSpinner.setEnabled(false);
            connectUsingSpinner.setEnabled(false);

            // Held until an end callback such as onItemCancelled or onItemDone, or teardown,
            // releases it.
            AppUtils.acquireWakeLock(wakeLock);
            if(keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load previous settings
        SharedPreferences prefs = getSharedPreferences("sync_devices_settings", Context.MODE_PRIVATE);
        // connect_using defaults to 1. connect_as defaults to whatever syncDirection the
        // SyncSettings instance already holds, and is read before settings.load.
        int connectUsing = prefs.getInt("connect_using", 1);
        settings.syncDirection = prefs.getInt("connect_as", settings.syncDirection);
        settings.load(prefs, true);
        keepScreenOn = prefs.getBoolean("keep_screen_on", keepScreenOn);

        // initialize the view
        bindViews();
        initControls(connectUsing);

        syncManager = new BluetoothSyncController(this, this.appContext);
        // Direction and folder mappings are copied into the controller's sync state before start,
        // so the first session uses the saved values. The device is announced as brand, a space,
        // then device name.
        syncManager.syncState.syncDirection = settings.syncDirection;
        syncManager.syncState.folderMappings = settings.folderMappings;
        syncManager.start(connectUsing, Build.BRAND + " " + Build.DEVICE);

        // initialize the state
        if(syncManager.getMode() != connectUsingBinder.getSelectedPosition())
        {
            connectUsingBinder.setSelection(syncManager.getMode(), true);
            directConnectButton.setVisibility(syncManager.getMode() == 1
                    && settings.syncDirection == 1 ? View.VISIBLE : View.GONE);
            // save changes
            saveIntPref("connect_using", syncManager.getMode());
        }

        if(syncManager.getMode() == 0) discoverLayout.setVisibility(View.VISIBLE);
        else discoverLayout.setVisibility(View.GONE);
    }

    /**
     * A real click gives i of 0 or more, so this enables connect for any chosen row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        deviceAdapter.setSelectedPosition(i, true);
        connectButton.setEnabled(i >= 0);
    }

    /**
     * Close mirrors onBackPressed but calls finish directly. Folder settings are ignored while a
     * sync runs. Returning false for other items leaves them to default menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // shortcut the current action if we're exiting
        if (id == ViewIds.ab_close)
        {
            if(syncManager != null && syncManager.isSyncing())
            {
                if(syncManager.scanner == null || syncManager.scanner.cancelled || !syncManager.scanner.isRunning()) finish();
                else AppUtils.showOkCancelDialog(this, getString(StringResourceIds.warn_merge_in_progress), (dialog, which) -> {
                    exiting = true;
                    resetConnectionState();
                    syncManager.reset();
                    finish();
                }, null);
            }
            else finish();

            return true;
        }
        else if (id == ViewIds.ab_folder_settings)
        {
            if(syncManager != null && syncManager.isSyncing()) return true;

            // The dialog edits settings.folderMappings. Its callback saves those mappings to the
            // same preferences file.
            folderDialog = new DeviceFolderMappingsDialog(this, settings.folderMappings, () -> settings.saveFolderMappings(settings.folderMappings,
                    getSharedPreferences("sync_devices_settings", Context.MODE_PRIVATE)));
            folderDialog.setOnDismissListener(dialog -> folderDialog = null);
            folderDialog.show();
            return true;
        }

        return false;
    }

    /**
     * The wake lock is released on every pause. A finishing screen resets the controller.
     * Otherwise only the receiver is unregistered, matching the registerReceiver call in onResume.
     */
    @Override
    public void onPause()
    {
        if(syncManager != null)
        {
            AppUtils.releaseWakeLock(wakeLock);
            if(isFinishing()) syncManager.reset();
            else syncManager.unregisterReceiver();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request 129 resumes scanning only when the first result is granted. Denial or an empty
        // result leaves scanning stopped.
        if(requestCode == 129 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if(syncManager != null) syncManager.resumeScan();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(syncManager != null) {
            syncManager.registerReceiver();

            // The wake lock is taken back only when work is ongoing, undoing the release made in
            // onPause.
            if(syncManager.isConnecting() || syncManager.isSyncing()) {
                AppUtils.acquireWakeLock(wakeLock);
            }
        }
    }

    /**
     * Reports a failed connection unless the screen is exiting. Discovered items are simply
     * dropped through onItemFailed. Other items restore the idle controls as onItemCancelled does,
     * except that the lists are kept and connect is enabled without checking the selection.
     */
    @Override
    public void onItemDone(MergeTask item)
    {
        if(!exiting)
            AppUtils.showLongToast(SyncToDeviceActivity.this, getString(StringResourceIds.failed_to_connect, item.name));

        if(item.discovered)
            onItemFailed(item);
        else
        {
            setControlsEnabled(true);
            devicesList.setEnabled(true);
            connectButton.setEnabled(true);
            directConnectButton.setEnabled(true);
            createServerButton.setEnabled(false);
            connectAsSpinner.setEnabled(true);
            connectUsingSpinner.setEnabled(true);
            discoverableSwitch.setEnabled(true);

            AppUtils.releaseWakeLock(wakeLock);
            if(keepScreenOn) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(closeItem != null) closeItem.setVisible(true);
        }
    }

    /**
     * Appends the item to statusItems and devices together, keeping their positions aligned for
     * onClick and onItemFailed.
     */
    @Override
    public void onItemComplete(MergeTask item)
    {
        statusItems.add(item.name);
        devices.add(item);
        deviceAdapter.notifyDataSetChanged();

        AppUtils.acquireWakeLock(wakeLock);
        if(keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Works for both layouts. The inline inputs are toggled if present. The settings button is
     * toggled and dimmed to 30% alpha when disabled.
     */
    protected void setControlsEnabled(boolean enabled)
    {
        if (syncTypeSpinner != null) {
            addNewSongsCheck.setEnabled(enabled);
            removeSongsCheck.setEnabled(enabled);
            metadataCheck.setEnabled(enabled);
            annotationsCheck.setEnabled(enabled);
            midiCheck.setEnabled(enabled);
            groupsCheck.setEnabled(enabled);
            notesCheck.setEnabled(enabled);
            textDisplayCheck.setEnabled(enabled);
            displayCheck.setEnabled(enabled);
            extraCheck.setEnabled(enabled);

            syncTypeSpinner.setEnabled(enabled);
            spinner.setEnabled(enabled);
        }

        if(settingsButton != null) {
            settingsButton.setEnabled(enabled);
            settingsButton.setAlpha(enabled ? 1.f : 0.3f);
        }
    }

    /**
     * Called back by the settings dialog. It writes every sync setting plus keep-screen-on in one
     * editor, so the values settings holds at that moment are saved together.
     */
    @Override
    public void onKeepScreenOnChanged(boolean keepScreenOn)
    {
        SharedPreferences.Editor editor = getSharedPreferences("sync_devices_settings", Context.MODE_PRIVATE).edit();
        editor.putInt("sync_type", settings.syncType);
        editor.putBoolean("add_new_songs", settings.addNewSongs);
        editor.putBoolean("remove_songs", settings.removeSongs);
        editor.putBoolean("sync_song_metadata", settings.syncSongMetadata);
        editor.putBoolean("sync_annotations", settings.syncAnnotations);
        editor.putBoolean("sync_midi", settings.syncMidiCommands);
        editor.putBoolean("sync_groups", settings.syncGroups);
        editor.putBoolean("sync_notes", settings.syncNotes);
        editor.putBoolean("sync_text_display_settings", settings.syncTextDisplaySettings);
        editor.putBoolean("sync_display_settings", settings.syncDisplaySettings);
        editor.putInt("merge_behavior", settings.mergeBehavior);
        editor.putBoolean("keep_screen_on", keepScreenOn);
        this.keepScreenOn = keepScreenOn;
        AppUtils.applyPreferences(editor);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper binder, Spinner spinner, int position)
    {
        // Connect-as updates both settings and the controller's sync state, so the next session
        // uses the new direction. The device list is cleared because it belongs to the old
        // direction.
        if(binder == connectAsBinder)
        {
            settings.syncDirection = position;
            syncManager.syncState.syncDirection = position;
            statusItems.clear();
            devices.clear();
            deviceAdapter.notifyDataSetChanged();

            // Direction 1 stops any connect in progress with stopSync(false), shows connect
            // (disabled until a row is picked) and hides the sync settings. Direction 0 shows
            // create server and the settings, and in mode 0 starts the receiver.
            if(position == 1)
            {
                if(syncManager.isConnecting())
                    syncManager.stopSync(false);
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setEnabled(false);
                directConnectButton.setVisibility(syncManager.getMode() == 1 ? View.VISIBLE : View.GONE);
                createServerButton.setVisibility(View.GONE);

                setControlsEnabled(false);
                if(settingsLayout != null)
                    settingsLayout.setVisibility(View.GONE);
                else settingsButton.setVisibility(View.GONE);
            }
            else
            {
                connectButton.setVisibility(View.GONE);
                directConnectButton.setVisibility(View.GONE);
                createServerButton.setVisibility(View.VISIBLE);
                createServerButton.setEnabled(true);

                setControlsEnabled(true);
                if(settingsLayout != null)
                    settingsLayout.setVisibility(View.VISIBLE);
                else settingsButton.setVisibility(View.VISIBLE);

                // start up the listener if necessary
                if (syncManager.getMode() == 0)
                    syncManager.startReceiver();
            }
            // save changes
            saveIntPref("connect_as", position);
        }
        else if(binder == syncTypeBinder)
        {
            settings.syncType = position;
            // save changes
            saveIntPref("sync_type", position);
            removeSongsCheck.setVisibility(settings.mergeBehavior == 2
                    || settings.syncType == 2 ? View.GONE : View.VISIBLE);
            // With sync type 2, removeSongs is set to false in memory only, while the checkbox and
            // the saved "remove_songs" value keep their state. Otherwise it follows the checkbox.
            settings.removeSongs = settings.syncType == 2 ? false : removeSongsCheck.isChecked();
        }
        else if(binder == connectUsingBinder)
        {
            // The controller may refuse the change. The spinner is then moved back to the actual
            // mode, and that mode is what gets saved. For example, picking 0 while the controller
            // stays in 1 leaves the spinner on 1 and saves 1.
            syncManager.changeMode(position);

            if(syncManager.getMode() != position) {
                connectUsingBinder.setSelection(syncManager.getMode(), true);
            }
            directConnectButton.setVisibility(syncManager.getMode() == 1
                    && settings.syncDirection == 1 ? View.VISIBLE : View.GONE);
            // save changes
            saveIntPref("connect_using", syncManager.getMode());

            if(syncManager.getMode() == 0)
                discoverLayout.setVisibility(View.VISIBLE);
            else discoverLayout.setVisibility(View.GONE);
        }
        else if(binder == syncItem)
        {
            settings.mergeBehavior = position;
            // save changes
            saveIntPref("merge_behavior", position);
            // Unlike initControls, this branch also makes rootView visible again for the other
            // behaviours. Remove-songs uses the same rule as in initControls.
            if(settings.mergeBehavior == 1 || settings.mergeBehavior == 3)
                rootView.setVisibility(View.GONE);
            else rootView.setVisibility(View.VISIBLE);
            removeSongsCheck.setVisibility(settings.mergeBehavior == 2
                    || settings.syncType == 2 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only the first report for a given peer adds a row and hides the close item. Every call shows
     * the progress area with 0 and runs onScanModeOff to unlock the discoverable switch.
     */
    @Override
    public void onItemLoaded(SyncPeer file)
    {
        if(currentPeer != file)
        {
            currentPeer = file;
            statusItems.add(file.name);
            deviceAdapter.notifyDataSetChanged();
            if(closeItem != null) closeItem.setVisible(false);
        }
        // show the progress bar
        contentView.setVisibility(View.VISIBLE);
        progressText.setText("0");

        this.onScanModeOff();
    }

    /**
     * The item is found with indexOf in devices. The same index is removed from statusItems only
     * when it is in range, because the two lists can differ in length.
     */
    @Override
    public void onItemFailed(MergeTask item)
    {
        int position = devices.indexOf(item);
        if(position >= 0) {
            devices.remove(position);
            if (position < statusItems.size()) statusItems.remove(position);
            deviceAdapter.notifyDataSetChanged();
        }
        // hide the progress bar
        contentView.setVisibility(View.GONE);
    }

    /**
     * Relabels only the selected row as connected, then locks every control for the transfer.
     * Hiding the close item removes the menu exit until a later callback shows it again.
     */
    @Override
    public void onItemPending(MergeTask item)
    {
        // only change the device that is connected
        int pos = deviceAdapter.getSelectedPosition();
        if(pos >= 0 && pos < statusItems.size()) {
            statusItems.set(pos, getString(StringResourceIds.connected_list_label, item.name));
            deviceAdapter.notifyDataSetChanged();
        }

        setControlsEnabled(false);
        devicesList.setEnabled(false);
        connectButton.setEnabled(false);
        directConnectButton.setEnabled(false);
        createServerButton.setEnabled(false);
        connectAsSpinner.setEnabled(false);
        connectUsingSpinner.setEnabled(false);
        discoverableSwitch.setEnabled(false);
        discoverWheel.setVisibility(View.GONE);

        AppUtils.acquireWakeLock(wakeLock);

        if(keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(closeItem != null) closeItem.setVisible(false);
    }

    /**
     * Setting connecting blocks the switch listener from starting a second discovery while this
     * one runs.
     */
    @Override
    public void onDiscoveryStarted()
    {
        this.connecting = true;
        discoverableSwitch.setChecked(true);
        discoverableSwitch.setEnabled(false);
        discoverWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only for the peer onItemLoaded recorded. It clears the rows (devices itself is not
     * cleared), stops the sync if it is still running, and sets up the scanner again when not
     * exiting and none is running.
     */
    @Override
    public void onItemSynced(SyncPeer peer)
    {
        if(peer == currentPeer)
        {
            currentPeer = null;
            statusItems.clear();
            deviceAdapter.notifyDataSetChanged();

            if(syncManager.isSyncing()) syncManager.stopSync(true);
            if(closeItem != null) closeItem.setVisible(true);

            if(!exiting && (syncManager.scanner == null || !syncManager.scanner.isRunning()))
                syncManager.setupScanner(true);
        }
    }
}
