/*
 * Coordinates a device-to-device sync group for the sheet viewer. It picks a Bluetooth or Wi-Fi
 * SyncSession driver, sends local page, song, setlist and playback actions out through that
 * driver, and applies what the driver reports back through the SyncListener callbacks. Outgoing
 * send methods check the enabled, hosting, groupActive and leader flags before calling the driver,
 * and hand the call to sessionHost.executeTask when invoked on the main thread. Most incoming
 * callbacks hop onto the UI thread, refresh the Refreshable callback, and then move the
 * SheetViewController or audio player, or look songs up in the database. setConnectionFlags must
 * run first to build the driver and set enabled; startSession or queueFileWithOverwrite then make
 * a group active, and closeSession, finishSync or disconnect tear it down.
 */
package com.quabevel.mobilesheetspro.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.util.ArrayList;

public class ConnectionManager implements SyncListener {
    /**
     * Assigned in the constructor. When it is null, queueFileWithOverwrite and setConnection skip
     * their delayed resetConnection posts.
     */
    final Handler handler;
    // 0 = Bluetooth, 1 = Wi-Fi
    int mode = 1;
    /**
     * Set true only by setConnectionFlags, after the driver has been assigned, and cleared by
     * disconnect. Every outgoing send method returns early while it is false.
     */
    boolean enabled = false;
    /**
     * Gates the incoming page, playback, pedal and auto-scroll callbacks: onDisconnected,
     * setConnected, showProgressDialog, setProgress and notifyReady. setTransferState also runs
     * when leader is true. It is filled from the aLeader argument of setConnectionFlags.
     */
    boolean pageEventsEnabled = true;
    /**
     * Gates reportFileInfo, sendPageData and showMessage, which load songs or setlists named by
     * the group.
     */
    boolean songEventsEnabled = true;
    /**
     * Gates only updateProgress, the incoming page range event.
     */
    boolean rangeEventsEnabled = true;
    /**
     * Selects which field findCandidates searches. It is filled from the turnMode argument of
     * setConnectionFlags.
     */
    int matchMode = 0;
    /**
     * Decides which send methods may run. Most hosting senders return when it is true, while
     * requestNextPage, requestLastPage and sendPageSelection require it together with hosting
     * being false. It is written by startSession, queueFileWithOverwrite and setServerState.
     */
    boolean leader = false;
    /**
     * Passed to sessionHost.setSyncMode together with pageTurnMode when this device is leader and
     * the first device connects.
     */
    boolean autoSync = false;
    /**
     * startSession sets canSync, canForward and pauseEnabled true and autoJoin false for a leader,
     * and copies them from its arguments otherwise. canSync gates the non-leader host sends such
     * as sendSyncRequest and sendPageRange.
     */
    boolean canSync = true;
    /**
     * Gates sendSongSelection and setPageData.
     */
    boolean canForward = true;
    boolean autoJoin = false;
    /**
     * Gates sendPageIndexPair, and isPaused reports it.
     */
    boolean pauseEnabled = false;
    /**
     * Makes setPageData choose between sending the whole setlist (driver.setPageData) and sending
     * only its id, name, index and count (driver.addDevice). It is filled from the pause argument
     * of startSession.
     */
    boolean forcePage = false;
    /**
     * Compared against incoming setStatus values and persisted by setPageTurnMode.
     * queueFileWithOverwrite and setServerState overwrite it from the group's entry.
     */
    int pageTurnMode = 1;
    /**
     * Set by startSession and queueFileWithOverwrite. Cleared by closeSession, disconnect,
     * sendFile and finishSync.
     */
    boolean groupActive = false;
    /**
     * Becomes true only when startSession runs with a driver present. closeSession clears it and
     * deactivates the connect button.
     */
    boolean hosting = false;
    /**
     * Peers added by setConnection and removed by clearConnection. For a leader, the transition
     * from empty to one device turns sessionHost's sync mode on, and the transition back to empty
     * turns it off.
     */
    ArrayList<SyncTarget> devices = new ArrayList<>();
    /**
     * Toggled by startWaiting and stopWaiting. While it is set, sendSongAndStart and startSession
     * first stop Bluetooth discovery.
     */
    boolean waiting = false;
    UiListener uiListener;
    /**
     * Group joined through queueFileWithOverwrite and updated by setServerState; it is null while
     * no group is joined. The connect and reconnect toasts read its name.
     */
    BluetoothDeviceEntry groupInfo;
    /**
     * Created by createConnection; it is null before setConnectionFlags and after disconnect.
     * startScan, sendSongAndStart and finishSync call it without a null check, so they need a
     * driver built by setConnectionFlags.
     */
    SyncSession driver;
    /**
     * Created only in mode 0, by startReceiver, and nulled by stopReceiver.
     */
    BroadcastReceiver receiver;
    MainScreenController host;
    SheetViewController sessionHost;
    CoreApplication activityHost;
    Refreshable callback;
    String groupName;
    int timeoutSeconds = 20;
    /**
     * Time in milliseconds of the last updateProgress. setConnected ignores events that arrive
     * within 200 ms of it.
     */
    long lastSyncTime = 0;
    /**
     * When it is false, cancelTransfer disconnects without asking. startSession and
     * queueFileWithOverwrite reset it to true, and the reconnect dialog's checkbox can clear it.
     */
    boolean promptReconnect = true;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed
     * resetConnection calls run there. handler is left null when AppSettings.hasFullAccess() is
     * true and isUnlocked() is false.
     */
    public ConnectionManager(MainScreenController host, CoreApplication aHost, SheetViewController sessionHost) {
        this.host = host;
        activityHost = aHost;
        this.sessionHost = sessionHost;
        if (!AppSettings.hasFullAccess() || AppSettings.isUnlocked()) {
            handler = new Handler();
        } else {
            handler = null;
        }
    }

    /**
     * The system's answer arrives in the current activity's onActivityResult with request code
     * 301.
     */
    public void startDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        activityHost.currentActivity.startActivityForResult(discoverableIntent, 301);
    }

    /**
     * Needs a driver that setConnectionFlags has already created.
     */
    public void startScan() {
        driver.start();
    }

    /**
     * This method and the next three call the listener directly when already on the main looper,
     * and otherwise post the call through runOnUiThread, so the listener runs on the UI thread
     * either way.
     */
    public void notifyGroupFormingStarted() {
        timeoutSeconds = 23;
        if (uiListener != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                uiListener.onStartSession();
            } else {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onStartSession());
            }
        }
    }

    public void notifyGroupFormingDone() {
        timeoutSeconds = 21;
        if (uiListener != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                uiListener.onStopSession();
            } else {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onStopSession());
            }
        }
    }

    /**
     * The early return makes repeated calls harmless: the listener hears onPauseSession only on
     * the change from waiting to not waiting, and startWaiting mirrors this with onResumeSession.
     */
    public void stopWaiting() {
        if (!waiting) return;

        waiting = false;

        if (uiListener != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                uiListener.onPauseSession();
            } else {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onPauseSession());
            }
        }
    }

    public void startWaiting() {
        if (waiting) return;

        waiting = true;

        if (uiListener != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                uiListener.onResumeSession();
            } else {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onResumeSession());
            }
        }
    }

    /**
     * Run by the delayed handler posts. It clears the group state through closeSession and then
     * tells the listener, on the handler's thread rather than through runOnUiThread.
     */
    void resetConnection() {
        closeSession();

        if (uiListener != null) {
            uiListener.onSessionEnded();
        }
    }

    /**
     * Does nothing in Wi-Fi mode or before a driver exists.
     */
    public void resumeScan() {
        if (driver != null && mode == 0) {
            driver.start();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, and the catch absorbs that, so
     * stopScan can be called twice. The driver is paused in either mode.
     */
    public void stopScan() {
        if (receiver != null && mode == 0) {
            try {
                sessionHost.getActivity().unregisterReceiver(receiver);
            } catch (Exception e) {
                // already unregistered
            }
        }
        if (driver != null) {
            driver.pause();
        }
    }

    /**
     * Listens for found devices, scan mode changes and discovery completion. Registration happens
     * only after startReceiver has created a receiver in mode 0; the driver's stopSync runs in
     * either mode.
     */
    public void registerScanReceiver() {
        if (receiver != null && mode == 0) {
            IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            sessionHost.getActivity().registerReceiver(receiver, intent);
        }
        if (driver != null) {
            driver.stopSync();
        }
    }

    /**
     * Only a hosting non-leader with canSync may send. On the main thread the driver call is
     * handed to sessionHost.executeTask so the transport work runs off the UI thread; from any
     * other thread it runs directly. The other send methods repeat this pattern.
     */
    public void sendSyncRequest() {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!canSync) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.sendUpdate());
        } else {
            driver.sendUpdate();
        }
    }

    /**
     * Uses the opposite guard from the hosting senders: it needs a leader that joined a group and
     * is not hosting.
     */
    public void requestNextPage() {
        if (!enabled || hosting || !groupActive || !leader) return;

        //send a request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.finish());
        } else {
            driver.finish();
        }
    }

    /**
     * Same guard as requestNextPage, but calls driver.notifyChange.
     */
    public void requestLastPage() {
        if (!enabled || hosting || !groupActive || !leader) return;

        //send a request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.notifyChange());
        } else {
            driver.notifyChange();
        }
    }

    /**
     * Same guards as sendSyncRequest, but calls driver.connect.
     */
    public void requestFirstPage() {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!canSync) return;

        //send a request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.connect());
        } else {
            driver.connect();
        }
    }

    /**
     * Clearing enabled turns every guarded send into a no-op. Nulling the driver means
     * setConnectionFlags must run again before scanning.
     */
    public void disconnect() {
        if (driver != null) {
            driver.close();
        }
        sessionHost.setSyncMode(false, false, 0);
        driver = null;
        groupActive = false;
        enabled = false;

        stopReceiver();
    }

    public void setCallback(Refreshable callback) {
        this.callback = callback;
    }

    /**
     * Chooses the transport through two fallbacks. For example, with mode 1 and no network it
     * toasts and switches to mode 0; if the BluetoothSyncSession then has a null bluetoothAdapter,
     * it toasts again and goes back to mode 1 with a SyncManager. A device with neither ends in
     * Wi-Fi mode.
     */
    protected void createConnection(boolean startScan) {
        //fall back to Bluetooth if wifi isn't enabled
        if (mode != 0) {
            Context ctx = sessionHost.getActivity();
            if (!AppUtils.isNetworkConnected(ctx)) {
                AppUtils.showLongToast(ctx, ctx.getString(StringResourceIds.wifi_not_enabled_title));
                mode = 0;
            }
        }

        if (mode == 0) {
            driver = new BluetoothSyncSession(sessionHost.getActivity(), this, sessionHost.getExecutor());
            //make sure Bluetooth is actually available
            if (((BluetoothSyncSession) driver).bluetoothAdapter == null) {
                AppUtils.showLongToast(activityHost.currentActivity, activityHost.currentActivity.getString(StringResourceIds.bluetooth_not_supported));
                mode = 1;
                driver = new SyncManager(this, sessionHost.getActivity(), sessionHost.getExecutor());
            } else {
                // Only the Bluetooth session needs the discovery broadcasts.
                startReceiver();
            }

        } else {
            driver = new SyncManager(this, sessionHost.getActivity(), sessionHost.getExecutor());
        }

        if (startScan) {
            driver.start();
        }
    }

    /**
     * Ignored until enabled, and when the mode is unchanged. It drops the known peers and group
     * and closes the old driver and its receiver before building and starting the new one.
     */
    public void setConnectionMode(int connMode) {
        if (!enabled || mode == connMode) return;

        devices.clear();
        groupInfo = null;
        mode = connMode;

        if (driver != null) {
            driver.close();
        }
        stopReceiver();
        createConnection(true);
    }

    /**
     * Runs addPeer and the connect button update on the UI thread. It returns early while there is
     * no driver.
     */
    public void sendGroupInfo(final BluetoothDeviceEntry info) {
        if (driver == null) return;

        if (Looper.getMainLooper() == Looper.myLooper()) {
            driver.addPeer(info);
            host.setConnectButtonActive();
        } else {
            sessionHost.getActivity().runOnUiThread(() -> {
                driver.addPeer(info);
                host.setConnectButtonActive();
            });
        }
    }

    /**
     * Needs a leader that is not hosting, like requestNextPage.
     */
    public void sendPageSelection(int index, boolean userRequested) {
        if (!enabled || hosting || !groupActive || !leader) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setFlag(index, userRequested));
        } else {
            driver.setFlag(index, userRequested);
        }
    }

    public int getConnectionMode() {
        return mode;
    }

    /**
     * Hosting non-leader with canSync; the offset is passed to driver.removePeer.
     */
    public void sendPageOffset(int offset) {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!canSync) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.removePeer(offset));
        } else {
            driver.removePeer(offset);
        }
    }

    /**
     * Shows the reconnecting toast only while the screen is on, using isInteractive where
     * DeviceCapabilities reports it and isScreenOn otherwise. An exception in the toast step is
     * swallowed, so the listener still receives onReconnectingEvent.
     */
    @Override
    public void onPermissionNeeded() {
        Activity activity = activityHost.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (groupInfo != null) {
                        PowerManager pm = (PowerManager) activityHost.currentActivity.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            boolean isScreenOn;
                            if (DeviceCapabilities.isInteractiveSupported()) {
                                isScreenOn = pm.isInteractive();
                            } else {
                                isScreenOn = pm.isScreenOn();
                            }

                            if (isScreenOn) {
                                Toast toast = Toaster.makeText(activityHost.currentActivity, activityHost.currentActivity.getString(StringResourceIds.reconnecting_to_group, groupInfo.name), Toast.LENGTH_LONG);
                                // Placed at the bottom of the screen, offset 25 pixels upward.
                                toast.setGravity(Gravity.BOTTOM, 0, 25);
                                toast.show();
                            }
                        }
                    }
                } catch (Exception e) {

                }

                if (uiListener != null) {
                    uiListener.onReconnectingEvent();
                }
            });
        }
    }

    /**
     * Same screen-on check as onPermissionNeeded, but with the connected message and
     * onConnectedEvent.
     */
    @Override
    public void refreshView() {
        Activity activity = activityHost.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (groupInfo != null) {
                        PowerManager pm = (PowerManager) activityHost.currentActivity.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            boolean isScreenOn;
                            if (DeviceCapabilities.isInteractiveSupported()) {
                                isScreenOn = pm.isInteractive();
                            } else {
                                isScreenOn = pm.isScreenOn();
                            }

                            if (isScreenOn) {
                                Toast toast = Toaster.makeText(activityHost.currentActivity, activityHost.currentActivity.getString(StringResourceIds.connected_to_group, groupInfo.name), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.BOTTOM, 0, 25);
                                toast.show();
                            }
                        }
                    }
                } catch (Exception e) {

                }

                if (uiListener != null) {
                    uiListener.onConnectedEvent();
                }
            });

        }
    }

    public boolean isGroupActive() {
        return groupActive;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHosting() {
        return hosting;
    }

    /**
     * True only when a driver exists and it reports running.
     */
    public boolean isBusy() {
        return driver != null && driver.isRunning();
    }

    public boolean isPaused() {
        return pauseEnabled;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }

    public void setUiListener(UiListener listener) {
        uiListener = listener;
    }

    /**
     * Unlike disconnect, this resets the driver and the group state but keeps both the driver and
     * the enabled flag, so a new session can start on the same transport.
     */
    public void closeSession() {
        if (driver != null) {
            driver.reset();
        }
        if (hosting) {
            host.setConnectButtonInactive();
            hosting = false;
        }
        groupActive = false;
        groupInfo = null;

        devices.clear();
        sessionHost.setSyncMode(false, false, 0);
    }

    /**
     * Needs a leader, but unlike the other senders accepts either value of hosting.
     * setPageTurnMode uses it to broadcast a new mode, which driver.setMode receives.
     */
    public void sendPageIndex(int index) {
        if (!enabled || !groupActive || !leader) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setMode(index));
        } else {
            driver.setMode(index);
        }
    }

    /**
     * Arguments are applied by position rather than by name: turnMode goes to matchMode, and
     * aLeader, aAutoSync and sync go to the page, song and range event gates. enabled is set only
     * after createConnection has assigned driver, so a send that passes the enabled check finds a
     * driver.
     */
    public void setConnectionFlags(int pref, String name, boolean aLeader, boolean aAutoSync, boolean sync, int turnMode, boolean force) {
        mode = pref;
        groupName = name;
        matchMode = turnMode;
        pageEventsEnabled = aLeader;
        songEventsEnabled = aAutoSync;
        rangeEventsEnabled = sync;
        createConnection(force);
        enabled = true;

    }

    /**
     * Hosting non-leader with canSync; the playing flag is passed to driver.setEnabled.
     */
    public void sendPlaybackState(boolean playing) {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!canSync) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setEnabled(playing));
        } else {
            driver.setEnabled(playing);
        }
    }

    /**
     * Nulling receiver after unregistering it makes later registerScanReceiver calls skip
     * registration until startReceiver creates a new receiver.
     */
    public void stopReceiver() {
        stopScan();
        receiver = null;
    }

    public int getPageTurnMode() {
        return pageTurnMode;
    }

    /**
     * Hosting non-leader with canSync; min, max and memorized go to driver.setPageFlags.
     */
    public void sendPageRange(int min, int max, boolean memorized) {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!canSync) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setPageFlags(min, max, memorized));
        } else {
            driver.setPageFlags(min, max, memorized);
        }
    }

    /**
     * Allowed for a hosting leader, or for a hosting device with canSync; it returns only when
     * both leader and canSync are false.
     */
    public void sendPageTurnUnit(int pageTurnUnit, boolean memorized) {
        if (!enabled || !hosting || !groupActive) return;

        if (!canSync && !leader) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setPeerFlag(pageTurnUnit, memorized));
        } else {
            driver.setPeerFlag(pageTurnUnit, memorized);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void cancelTransfer() {
        // With prompting off, the driver is disconnected at once. Otherwise a dialog built on the
        // UI thread offers two answers. Yes disconnects the driver and stores the inverse of the
        // checkbox in promptReconnect. No and cancel both call driver.refresh and turn sync mode
        // off. If building the dialog throws, nothing is shown and the listener is not told.
        if (!promptReconnect) {
            if (driver != null) {
                driver.disconnect();
            }
            return;
        }
        //ask whether to reconnect
        Activity activity = activityHost.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Context ctx = activityHost.currentActivity;
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(ctx);
                try {
                    // Inflated in the dialog's theme, so the prompt reads on the dialog's background.
                    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                    final View view = inflater.inflate(LayoutIds.reconnect_dialog, null);
                    final CheckBox cb = view.findViewById(ViewIds.cbDoNotAsk);
                    builder.setView(view);

                    builder.setPositiveButton(ctx.getString(StringResourceIds.yesText), (d, w) -> {
                        promptReconnect = !cb.isChecked();
                        if (driver != null) {
                            driver.disconnect();
                        }
                    });

                    builder.setNegativeButton(ctx.getString(StringResourceIds.noText), (d, w) -> {
                        if (driver != null) {
                            driver.refresh();
                        }
                        if (sessionHost != null) {
                            sessionHost.setSyncMode(false, false, 0);

                        }
                    });

                    builder.setTitle(ctx.getString(StringResourceIds.unable_to_reconnect_title));
                    builder.setCancelable(true);
                    builder.setOnCancelListener(dialog -> {
                        if (driver != null) {
                            driver.refresh();
                        }
                        if (sessionHost != null) {
                            sessionHost.setSyncMode(false, false, 0);
                        }
                    });

                } catch (Exception e) {
                    return;
                }

                final Dialog d = builder.create();
                // Outside touches do not dismiss the dialog, but setCancelable(true) still lets
                // the back key cancel it, which runs the cancel listener.
                d.setCanceledOnTouchOutside(false);
                d.show();

                //notify the ui listener that we are in a dialog prompt
                if (uiListener != null) {
                    uiListener.onReconnectPrompt();
                }
            });

        }
    }

    /**
     * When waiting, Bluetooth discovery is stopped first. The file path and title are then handed
     * to the driver, which is started; driver must be non-null here.
     */
    public void sendSongAndStart(String filePath, String title) {
        if (waiting) {
            if (driver instanceof BluetoothSyncSession) {
                ((BluetoothSyncSession) driver).stopDiscovery();
            }
        }
        driver.setGroupInfo(filePath, title);
        driver.start();
    }

    /**
     * Requires pauseEnabled instead of canSync.
     */
    public void sendPageIndexPair(int index, int offset) {
        if (!enabled || !hosting || !groupActive || leader) return;

        if (!pauseEnabled) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.setPage(index, offset));
        } else {
            driver.setPage(index, offset);
        }
    }

    /**
     * Marks the group as left and notifies the listener on the UI thread. In Wi-Fi mode the driver
     * is started again.
     */
    @Override
    public void sendFile(BluetoothDeviceEntry entry) {
        groupActive = false;
        if (uiListener != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                uiListener.onGroupLeftEvent(entry);
            } else {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onGroupLeftEvent(entry));
            }
        }
        if (mode == 1) {
            if (driver != null) {
                driver.start();
            }

        }
    }

    /**
     * Only Bluetooth mode gets a receiver; in Wi-Fi mode this does nothing.
     */
    public void startReceiver() {
        if (mode == 0) {
            receiver = new BluetoothReceiver(this);
            registerScanReceiver();
        }
    }

    @Override
    public void finishSync() {
        // groupInfo is copied before being cleared so the UI-thread runnable can still report
        // which group was lost.
        final BluetoothDeviceEntry finalInfo = groupInfo;
        groupActive = false;
        groupInfo = null;
        sessionHost.getActivity().runOnUiThread(() -> {
            if (uiListener != null) {
                uiListener.onGroupDisconnectedEvent(finalInfo);
            }
            host.setConnectButtonInactive();
            sessionHost.setSyncMode(false, false, 0);
        });

        // With a listener present the driver is restarted. Without one, the manager disconnects
        // and, if it is the application's current syncManager, removes itself from there.
        if (uiListener != null) {
            driver.start();
        } else {
            disconnect();
            if (this == activityHost.syncManager) {
                activityHost.syncManager = null;
            }
        }
    }

    /**
     * Needs hosting and canForward, and does not check leader.
     */
    public void sendSongSelection(int setlistIndex, String setlistPath, String pagePath, int songIndex, String title, int songId, String genre, String author) {
        if (!enabled || !hosting || !groupActive) return;

        if (!canForward) return;

        //send the request
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sessionHost.executeTask(() -> driver.updateDevice(setlistIndex, setlistPath, pagePath, songIndex, title, songId, genre, author));
        } else {
            driver.updateDevice(setlistIndex, setlistPath, pagePath, songIndex, title, songId, genre, author);
        }
    }

    /**
     * Parameters are applied by position rather than by name: leader comes from aAutoJoin and
     * autoSync from aHosting. The driver receives the resolved permissions plus aAutoJoin and
     * aHosting. When driver is null, only promptReconnect and waiting change.
     */
    public void startSession(String name, boolean isLeader, boolean isAutoSync, boolean aCanSync, boolean canForward, boolean pause, boolean aAutoJoin, boolean aHosting, int pageTurnMode) {
        if (waiting) {
            if (driver instanceof BluetoothSyncSession) {
                ((BluetoothSyncSession) driver).bluetoothAdapter.cancelDiscovery();
            }
        }
        //reset any prompt settings
        promptReconnect = true;
        waiting = false;

        if (driver != null) {
            leader = aAutoJoin;
            autoSync = aHosting;
            this.pageTurnMode = pageTurnMode;
            // A leader gets every permission and never auto-joins. Otherwise the permissions come
            // from isLeader, isAutoSync, the canForward parameter and aCanSync.
            if (leader) {
                canSync = true;
                this.canForward = true;
                pauseEnabled = true;
                autoJoin = false;
            } else {
                canSync = isLeader;
                this.canForward = isAutoSync;
                // canForward here is the parameter, which shadows the field. pauseEnabled
                // therefore follows the argument, not this.canForward, which the previous line set
                // from isAutoSync.
                pauseEnabled = canForward;
                autoJoin = aCanSync;
            }
            forcePage = pause;
            hosting = true;
            groupActive = true;
            host.setConnectButtonActive();
            driver.applySettings(name, canSync, this.canForward, autoJoin, pauseEnabled, aAutoJoin, aHosting, pageTurnMode);
        }
    }

    @Override
    public void removeFile(final BluetoothDeviceEntry entry) {
        // Any exception thrown by the listener is swallowed on the UI thread.
        if (uiListener != null) {
            sessionHost.getActivity().runOnUiThread(() -> {
                try {
                    uiListener.onGroupDetailEvent(entry);
                } catch (Exception e) {

                }

            });
        }
    }

    @Override
    public void clearConnection(SyncTarget ctd) {
        // Removing a target that is not in the list leaves the list unchanged, but the checks
        // below still run.
        devices.remove(ctd);

        if (sessionHost != null) {
            // The check runs after the removal, so for a leader it fires when the last device
            // leaves and turns sync mode off.
            if (devices.size() == 0 && leader) {
                //we need to reset the session host
                sessionHost.getActivity().runOnUiThread(() -> {
                    SheetViewController vc = sessionHost;
                    if (vc != null) {
                        vc.setSyncMode(false, false, 0);
                    }
                });
            }
            if (uiListener != null) {
                sessionHost.getActivity().runOnUiThread(() -> uiListener.onDeviceRemovedEvent(ctd));
            }
        }
    }

    public void setPageData(Setlist setlist, int index, int count) {
        if (!enabled || !hosting || !groupActive) return;

        if (!canForward) return;

        // forcePage picks which of the two driver calls carries the setlist.
        if (forcePage) {
            //send the request
            if (Looper.getMainLooper() == Looper.myLooper()) {
                sessionHost.executeTask(() -> driver.setPageData(setlist, index, count));
            } else {
                driver.setPageData(setlist, index, count);
            }
        } else {
            //send the request
            if (Looper.getMainLooper() == Looper.myLooper()) {
                sessionHost.executeTask(() -> driver.addDevice(setlist.id, setlist.name, index, count));
            } else {
                driver.addDevice(setlist.id, setlist.name, index, count);
            }
        }
    }

    @Override
    public void onDisconnected() {
        // Refreshes the callback and stops auto-scrolling on the UI thread; exceptions from the
        // scroller are ignored.
        if (!pageEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }
            try {
                sessionHost.getAutoScroller().stopScrolling();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Joins the group at a typed address (the direct-connect dialog); only the Wi-Fi driver can.
     */
    public void sendDeviceName(String address) {
        if (driver instanceof SyncManager) {
            ((SyncManager) driver).connectToAddress(address);
        }
    }

    public void removeFile(String absPath) {
        // Only the Wi-Fi driver takes this call; in mode 0 nothing happens.
        if (mode == 1 && driver instanceof SyncManager) {
            SyncManager syncManager = (SyncManager) driver;
            syncManager.removeFile(absPath);
        }
    }

    @Override
    public void queueFileWithOverwrite(final BluetoothDeviceEntry entry, final boolean overwrite) {
        //reset any prompt settings
        promptReconnect = true;

        // leader, page turn mode and auto sync are taken from the joined group's entry. When the
        // group is leader, sync mode is turned on with its settings.
        groupActive = true;
        groupInfo = entry;
        leader = entry.leader;
        pageTurnMode = entry.pageTurnMode;
        autoSync = entry.autoSync;
        // Nothing is posted to the UI when there is neither a listener nor a leader group.
        if (uiListener != null || groupInfo.leader) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (uiListener != null) {
                    uiListener.onGroupJoinedEvent(entry, overwrite);
                }
                if (sessionHost != null && groupInfo.leader) {
                    sessionHost.setSyncMode(true, entry.autoSync, entry.pageTurnMode);
                }
            } else {
                sessionHost.getActivity().runOnUiThread(() -> {
                    if (uiListener != null) {
                        uiListener.onGroupJoinedEvent(entry, overwrite);
                    }
                    // groupInfo is checked again because finishSync or closeSession can clear it
                    // before this runnable runs.
                    if (sessionHost != null && groupInfo != null && groupInfo.leader) {
                        sessionHost.setSyncMode(true, entry.autoSync, entry.pageTurnMode);
                    }
                });
            }
        }

        // Schedules resetConnection 90000 ms (90 seconds) later. Each call queues its own post.
        if (handler != null) {
            handler.postDelayed(this::resetConnection, 90000L);
        }
    }

    @Override
    public void queueFile(final BluetoothDeviceEntry entry) {
        // Any exception thrown by the listener is swallowed.
        if (uiListener != null) {
            sessionHost.getActivity().runOnUiThread(() -> {
                try {
                    uiListener.onGroupInfoUpdated(entry);
                } catch (Exception e) {

                }
            });
        }
    }

    @Override
    public void setStatus(int status) {
        // Only a status that differs from pageTurnMode reaches sessionHost, passed with false as
        // the second argument. pageTurnMode itself is not updated here.
        if (status != pageTurnMode) {

            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (sessionHost != null)
                    sessionHost.setPageTurnMode(status, false);
            } else {
                sessionHost.getActivity().runOnUiThread(() -> {
                    if (sessionHost != null) {
                        sessionHost.setPageTurnMode(status, false);
                    }
                });
            }
        }
    }

    @Override
    public void setConnection(final SyncTarget ctd) {
        // The check runs before the add, so for a leader it fires only when the list was empty,
        // that is, on the first device.
        if (devices.size() == 0 && leader) {
            sessionHost.getActivity().runOnUiThread(() -> sessionHost.setSyncMode(true, autoSync, pageTurnMode));
        }
        // A duplicate is neither added nor announced. Every call, duplicate or not, still
        // schedules the 90-second reset when a handler exists.
        if (!devices.contains(ctd)) {
            devices.add(ctd);
            if (uiListener != null) {
                sessionHost.getActivity().runOnUiThread(() -> {
                    if (uiListener != null) {
                        uiListener.onDeviceAddedEvent(ctd);
                    }
                });
            }
        }
        if (handler != null) {
            handler.postDelayed(this::resetConnection, 90000L);
        }
    }

    @Override
    public void setTransferOptions(final int unit, final boolean newPage, final boolean autoJoin, final boolean connected) {
        // Only a leader acts. On the UI thread, autoJoin starts playback; otherwise connected
        // pauses playback; otherwise the view jumps to page unit using newPage.
        if (!leader) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) callback.refresh();
            if (autoJoin) {
                sessionHost.getAudioPlayer().startPlayback();
            } else {
                if (connected) {
                    sessionHost.getAudioPlayer().pausePlayback();
                } else {
                    sessionHost.goToPage(unit, newPage);
                }
            }
        });
    }

    @Override
    public void setConnected(boolean connected) {
        // Example: updateProgress at t=1000 ms and setConnected at t=1150 gives 150, which is not
        // over 200, so playback is left alone; at t=1250 the event starts or pauses playback. Both
        // runnables run on the UI thread in the order they were posted.
        if (!pageEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }

            // ignore this event shortly after a page range update
            if (System.currentTimeMillis() - lastSyncTime > 200) {
                if (connected) {
                    sessionHost.getAudioPlayer().startPlayback();
                } else {
                    sessionHost.getAudioPlayer().pausePlayback();
                }
            }
        });
    }

    @Override
    public void setTransferState(final int unit, final boolean newPage) {
        // Runs when page events are on or this device is leader. A leader uses moveToPage, and
        // others use goToPage with the newPage flag.
        if (!pageEventsEnabled && !leader) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }
            try {
                if (leader) {
                    sessionHost.moveToPage(unit);
                } else {
                    sessionHost.goToPage(unit, newPage);
                }
            } catch (Exception e) {

            }
        });
    }

    @Override
    public void showProgressDialog(final int index, final int count, final boolean incremental) {
        // Moves to the song page on the UI thread; exceptions from goToSongPage are ignored.
        if (!pageEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }
            try {
                sessionHost.goToSongPage(index, count, incremental);
            } catch (Exception e) {

            }
        });
    }

    @Override
    public void updateProgress(final int increment, final int max) {
        // lastSyncTime is stamped before moving, which lets setConnected suppress its event for
        // the next 200 ms.
        if (!rangeEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) callback.refresh();
            lastSyncTime = System.currentTimeMillis();
            sessionHost.goToSongPage(increment, max, true);
        });
    }

    @Override
    public void setProgress(final int progress) {
        // The progress value is passed to the pedal controller as a command; exceptions are
        // ignored.
        if (!pageEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) callback.refresh();
            try {
                activityHost.pedalController.handleCommand(progress);
            } catch (Exception e) {

            }
        });
    }

    @Override
    public void notifyReady() {
        // Queues pages on the auto-scroller on the UI thread; exceptions are ignored.
        if (!pageEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) callback.refresh();
            try {
                sessionHost.getAutoScroller().queuePages();
            } catch (Exception e) {

            }
        });
    }

    ArrayList<Song> findCandidates(String title, String filePath, int songId, String custom, String custom2) {
        // matchMode picks the one field searched: 0 title, 1 file path, 2 song id, 3 the Custom
        // field, 4 the Custom2 field. Any other value yields an empty list. An empty string or a
        // zero song id returns an empty list without querying.
        // String arguments must not be null, since length() is called on them.
        if (matchMode == 0) {
            if (title.length() == 0) {
                return new ArrayList<>();
            }
            return activityHost.database.findSongsByTitle(title);

        } else if (matchMode == 1) {
            if (filePath.length() == 0) {
                return new ArrayList<>();
            }
            return activityHost.database.getSongsByFilePath(filePath);

        } else if (matchMode == 2) {
            if (songId == 0) {
                return new ArrayList<>();
            }
            return activityHost.database.findSongsByColumn(String.valueOf(songId), "SongId", false);

        } else if (matchMode == 3) {
            if (custom.length() == 0) {
                return new ArrayList<>();
            }
            return activityHost.database.findSongsByCustom(custom);

        } else if (matchMode == 4) {
            if (custom2.length() == 0) {
                return new ArrayList<>();
            }
            return activityHost.database.findSongsByCustom2(custom2);

        }

        return new ArrayList<>();
    }

    /**
     * Returns null only for an empty list. The first loop takes the first candidate whose first
     * page file name equals filename and whose index equals checksum; failing that, it keeps the
     * first candidate with that file name. Example: with filename "a.pdf" and checksum 7,
     * A("a.pdf", 3) becomes the tentative match, then B("a.pdf", 7) replaces it and ends the loop.
     */
    Song pickBestMatch(ArrayList<Song> candidates, String finder, int checksum, String filename) {
        //grab the first result from the list and attempt to use that
        Song match = null;
        int size = candidates.size();
        if (size > 0) {
            //pick a "better" candidate
            //First, see if filename and checksum match
            for (Song song : candidates) {
                // Reads songs.get(0), so every candidate needs at least one entry in songs.
                if (song.songs.get(0).getFileName().equals(filename)) {
                    if (match == null) {
                        if (song.index != checksum) {
                            match = song;
                            continue;
                        }
                    } else if (song.index != checksum) {
                        continue;
                    }

                    match = song;
                    break;
                }
            }

            //try the matching title if there is no exact match
            if (match == null && matchMode != 0) {
                for (Song song : candidates) {
                    if (song.title.equals(finder)) {
                        match = song;
                        break;
                    }
                }
            }
            // With no file name or title hit, the first candidate is used.
            if (match == null) {
                match = candidates.get(0);
            }
        }
        return match;
    }

    @Override
    public void reportFileInfo(final int index, final String title, final String fileName, final int startPage, final String filePath, final int songId, final String custom, final String custom2) {
        // The song is looked up through findCandidates, narrowed with pickBestMatch using index as
        // the checksum, and shown at startPage. If nothing matches, a toast names the title and
        // file name. Any exception ends the runnable without a message.
        if (!songEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }
            try {

                //let's try to find this song
                ArrayList<Song> candidates = findCandidates(title, filePath, songId, custom, custom2);

                if (candidates.size() > 0) {
                    Song match = pickBestMatch(candidates, title, index, fileName);

                    if (match != null) {
                        host.displaySong(match, startPage);
                        return;
                    }
                }

                AppUtils.showLongToast(sessionHost.getActivity(), sessionHost.getActivity().getString(StringResourceIds.cvd_no_songs_found, title, fileName));

            } catch (Exception e) {
                return;
            }
        });
    }


    @Override
    public void sendPageData(final PageData data, final int page, final int count) {
        // Builds a local Setlist named data.name, matching each entry the same way as
        // reportFileInfo, and then loads it at page with count.
        if (!songEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }

            Setlist setlist = new Setlist(data.name);
            for (PageData.SongEntry entry : data.songs) {
                //First search by song path
                ArrayList<Song> candidates = findCandidates(entry.title, entry.titleSort, entry.rotation, entry.subtitle, entry.filePath);
                if (candidates.size() > 0) {
                    Song match = pickBestMatch(candidates, entry.title, entry.index, entry.fileName);
                    if (match != null) {
                        setlist.addSong(match);
                    } else {
                        Song song = new Song();
                        song.title = entry.title;
                        // The placeholder page range is "1-" followed by totalPages; for example,
                        // 12 pages gives "1-12". This song is locked before it is added.
                        PdfHandle pdf = new PdfHandle("", -1, 5, "1-" + entry.totalPages, 0L, 0L);

                        song.addPendingPage(pdf);
                        song.locked = true;
                        setlist.addSong(song);
                    }

                } else {
                    // When no candidate exists, an unlocked placeholder song is added, whose page
                    // comes from addSong rather than addPendingPage.
                    Song song = new Song();
                    song.title = entry.title;
                    PdfHandle pdf = new PdfHandle("", -1, 5, "1-" + entry.totalPages);
                    song.addSong(pdf, false);
                    setlist.addSong(song);
                }
            }

            sessionHost.loadSong(setlist, page, count);
        });
    }

    @Override
    public void showMessage(int setlistListIndex, String name, final int initialSong, int path) {
        // Loads a setlist by name from the local database at initialSong and path, or shows a
        // toast naming the setlist when none is found.
        if (!songEventsEnabled) return;

        sessionHost.getActivity().runOnUiThread(() -> {
            if (callback != null) {
                callback.refresh();
            }
            Setlist set = activityHost.database.findSetlistByName(name);
            if (set != null) {
                sessionHost.loadSong(set, initialSong, path);
            } else {
                AppUtils.showLongToast(sessionHost.getActivity(), sessionHost.getActivity().getString(StringResourceIds.cvd_no_setlist_found, name));
            }
        });
    }

    @Override
    public void setServerState(boolean canSync, boolean autoSync, int pageTurnUnit) {
        // Ignored while no group is joined. Both the group entry and the mirrored fields are
        // updated, so later callbacks and sends see the new leader state.
        if (groupInfo == null) return;

        groupInfo.leader = canSync;
        groupInfo.autoSync = autoSync;
        groupInfo.pageTurnMode = pageTurnUnit;

        leader = canSync;
        this.autoSync = autoSync;
        this.pageTurnMode = pageTurnUnit;

        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (sessionHost != null && groupInfo.leader) {
                sessionHost.setSyncMode(true, groupInfo.autoSync, groupInfo.pageTurnMode);
            }
        } else {
            sessionHost.getActivity().runOnUiThread(() -> {
                // groupInfo is checked again because it can be cleared before the runnable runs.
                if (sessionHost != null && groupInfo != null && groupInfo.leader) {
                    sessionHost.setSyncMode(true, groupInfo.autoSync, groupInfo.pageTurnMode);
                }
            });

        }
    }

    public void setPageTurnMode(Context c, int mode, boolean sendMode) {
        // An unchanged mode returns before touching the preferences or the group.
        if (mode == pageTurnMode) return;


        pageTurnMode = mode;

        //save the page turning mode
        SharedPreferences settingsPrefs = c.getSharedPreferences("connect_devices_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putInt("page_turn_mode", pageTurnMode);
        // Stored under "page_turn_mode" in the "connect_devices_settings" preferences.
        AppUtils.applyPreferences(editor);

        //send this to the group
        if (sendMode) {
            // sendPageIndex only sends when enabled, in a group and leader.
            sendPageIndex(mode);
        }
    }

    /**
     * Screen-level callbacks. This class routes most calls to the UI thread; onSessionEnded runs
     * on the handler's thread from resetConnection.
     */
    public interface UiListener {
        void onStartSession();

        void onStopSession();

        void onPauseSession();

        void onGroupJoinedEvent(BluetoothDeviceEntry entry, boolean overwrite);

        void onGroupDetailEvent(BluetoothDeviceEntry entry);

        void onGroupLeftEvent(BluetoothDeviceEntry entry);

        void onGroupDisconnectedEvent(BluetoothDeviceEntry info);

        void onGroupInfoUpdated(BluetoothDeviceEntry entry);

        void onDeviceAddedEvent(SyncTarget ctd);

        void onDeviceRemovedEvent(SyncTarget ctd);

        void onResumeSession();

        void onReconnectPrompt();

        void onReconnectingEvent();

        void onConnectedEvent();

        void onSessionEnded();
    }

    /**
     * Called at the start of most incoming event handlers, before the event is applied.
     */
    public interface Refreshable {
        void refresh();
    }

}
