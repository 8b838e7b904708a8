/*
 * Coordinates one library-sync session between a SyncToDeviceActivity and a LibrarySyncSession,
 * which is a BluetoothSyncManager in mode 0 and a SyncConnection otherwise. connect picks the
 * transport and falls back from Wi-Fi to Bluetooth when no network is available, and from
 * Bluetooth to Wi-Fi when there is no adapter; only Bluetooth registers a broadcast receiver.
 * Session callbacks update the shared flags connecting, syncing and discovering, then reach the
 * listener on the UI thread, either directly or through runOnUiThread. start must run before
 * changeMode has any effect, and reset undoes it.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.util.NetworkChecker;

import java.lang.ref.WeakReference;

public class BluetoothSyncController implements SyncEventListener, SyncProgressListener {
    /**
     * Held weakly; every use calls get() and skips the work when the activity has been collected,
     * so UI callbacks can be silently dropped.
     */
    WeakReference<SyncToDeviceActivity> activityRef;
    SyncListener listener;
    CoreApplication owner;
    /**
     * Set only when SD-card URI storage is enabled and a document exists; otherwise it stays null.
     */
    DocumentFileWrapper sharedData;
    boolean connecting = false;
    SyncPeer currentItem;
    /**
     * The merge task currently in progress, kept so that finishTransfer can report which task was
     * cancelled.
     */
    MergeTask pendingItem;
    BroadcastReceiver receiver;
    // 0 = Bluetooth, otherwise Wi-Fi
    int mode = 1;
    SyncSettings syncState = new SyncSettings();
    boolean started = false;
    boolean syncing = false;
    boolean autoStart = true;
    boolean discovering = false;
    /**
     * Starts at SCAN_MODE_NONE so that the first non-discoverable broadcast does not report
     * discoverable mode as turned off.
     */
    int lastScanMode = BluetoothAdapter.SCAN_MODE_NONE;
    String target;
    LibrarySyncSession scanner;

    public interface SyncListener {
        void onItemSynced(SyncPeer peer);
        void onItemPending(MergeTask task);
        void onItemLoaded(SyncPeer peer);
        void onItemDone(MergeTask task);
        void onItemComplete(MergeTask task);
        void onItemFailed(MergeTask task);
        void onMessage(String message);
        void onItemCancelled(MergeTask task);
        void onScanModeOn();
        void onScanModeOff();
        void onDiscoveryFinished();
        void onDiscoveryStarted();
    }

    public BluetoothSyncController(SyncToDeviceActivity activity, CoreApplication owner) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = activity;
        this.owner = owner;
        if(StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null) {
            sharedData = new DocumentFileWrapper(StorageSettings.sdCardDocument);
        }
    }

    /**
     * The mode and target are stored before connect reads them; started is set afterwards, so mode
     * changes are ignored until the first connect has run.
     */
    public void start(final int mode, final String target) {
        this.mode = mode;
        this.target = target;
        connect();
        started = true;
    }

    /**
     * Replaces the session for the current mode without the fallback checks done by connect; true
     * starts the server toward target, false only starts discovery.
     */
    public void setupScanner(boolean connect) {
        if(scanner != null) scanner.close();
        SyncToDeviceActivity activity = activityRef.get();
        if(activity != null) {
            if (mode == 0) {
                scanner = new BluetoothSyncManager(activity, BluetoothSyncController.this);
            } else {
                scanner = new SyncConnection(BluetoothSyncController.this, activity);
            }
        }
        if(connect) beginSync();
        else scanner.startDiscovery();
    }

    /**
     * Does nothing before start or when the mode is unchanged; otherwise it drops both items and
     * the old session and receiver before reconnecting.
     */
    public void changeMode(final int mode) {
        if(started && this.mode != mode) {
            currentItem = null;
            pendingItem = null;
            if(scanner != null){
                scanner.close();
                scanner = null;
            }
            clearReceiver();
            this.mode = mode;
            connect();
        }
    }

    /**
     * Example: mode 1 without a network becomes mode 0; if that device has no Bluetooth adapter it
     * becomes mode 1 again and uses a SyncConnection anyway.
     */
    protected void connect() {
        Activity activity = activityRef.get();
        if(activity == null) return;

        if(mode != 0 && !NetworkChecker.isNetworkAvailable(activity)) {
            AppUtils.showLongToast(activity, activity.getString(StringResourceIds.wifi_not_enabled_title));
            mode = 0;
        }

        if(scanner != null) scanner.close();
        if(mode == 0) {

            BluetoothSyncManager manager = new BluetoothSyncManager(activity, BluetoothSyncController.this);
            scanner = manager;
            if(manager.bluetoothAdapter == null) {
                // Bluetooth is not available
                AppUtils.showLongToast(activity, activity.getString(StringResourceIds.bluetooth_not_supported));
                mode = 1;
                scanner = new SyncConnection(BluetoothSyncController.this, activity);
            }
            else {
                // Only a working Bluetooth adapter gets the broadcast receiver; Wi-Fi sessions do
                // not use it.
                startReceiver();
            }
        }
        else {
            scanner = new SyncConnection(BluetoothSyncController.this, activity);
        }
        // Discovery starts for whichever transport was finally chosen.
        scanner.startDiscovery();
    }

    public int getMode() {
        return mode;
    }

    public void requestDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        Activity activity = activityRef.get();
        if(activity!= null)
            activity.startActivityForResult(discoverableIntent, 301);
    }

    public void startScanner() {
        scanner.startDiscovery();
    }

    /**
     * Called by the receiver on scan-mode broadcasts; runs the listener immediately on the main
     * thread and posts it otherwise.
     */
    public void notifyScanModeEnabled() {
        lastScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        if(listener != null) {
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onScanModeOn();
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onScanModeOn());
            }
        }
    }

    public void notifyScanModeDisabled() {
        lastScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
        if(listener != null){
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onScanModeOff();
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onScanModeOff());
            }
        }
    }

    /**
     * Paired with notifyDiscoveryStarted through the discovering flag, so repeated start or finish
     * events each reach the listener only once.
     */
    public void notifyDiscoveryFinished() {
        if(!discovering) return;
        discovering = false;
        if(listener != null) {
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onDiscoveryFinished();
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onDiscoveryFinished());
            }
        }
    }

    public void notifyDiscoveryStarted() {
        if(discovering) return;
        discovering = true;
        if(listener != null) {
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onDiscoveryStarted();
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onDiscoveryStarted());
            }
        }
    }

    /**
     * Restarts discovery only for Bluetooth sessions.
     */
    public void resumeScan() {
        if(scanner != null && mode == 0) scanner.startDiscovery();
    }

    /**
     * Captures pendingItem before clearing it, so the cancelled callback still receives the task
     * that was running.
     */
    public void finishTransfer() {
        final MergeTask item = pendingItem;
        syncing = false;
        pendingItem = null;
        scanner.cancelled2 = true;
        Activity activity = activityRef.get();
        if(activity != null) activity.runOnUiThread(() -> {
            if(listener != null) listener.onItemCancelled(item);
        });
        // Discovery restarts only while a listener is attached.
        if(listener != null) {
            scanner.startDiscovery();
        }
    }

    /**
     * Exceptions are swallowed because unregistering a receiver that is not registered throws; the
     * session is paused either way.
     */
    public void unregisterReceiver() {
        if(receiver != null && mode == 0)
            try {
                Activity activity = activityRef.get();
                if(activity != null) activity.unregisterReceiver(receiver);
            }catch(Exception ignored){}

        if(scanner != null) {
            scanner.pause();
        }
    }

    /**
     * Registers for exactly the three actions that BluetoothEventReceiver handles, then resumes
     * the session.
     */
    public void registerReceiver() {
        if(receiver != null && mode == 0) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            Activity activity = activityRef.get();
            if(activity != null) activity.registerReceiver(receiver, filter);
        }
        if(scanner != null) {
            scanner.resume();
        }
    }

    /**
     * Copies the activity's settings into syncState; merge behaviors 2 and 3 always force
     * removeSongs off.
     */
    public void refreshState() {
        SyncToDeviceActivity activity = activityRef.get();
        if(activity != null) {
            syncState.copyFrom(activity.settings);
            if(syncState.mergeBehavior == 2 || syncState.mergeBehavior == 3)
                syncState.removeSongs = false;
        }
    }

    /**
     * Clears started, so changeMode stays inert until start is called again.
     */
    public void reset() {
        if(scanner != null) scanner.close();
        scanner = null;
        syncing = false;
        started = false;
        clearReceiver();
    }

    public LibrarySyncSession getScanner() {
        return scanner;
    }

    /**
     * Unregisters before dropping the reference, because unregisterReceiver needs receiver to be
     * non-null.
     */
    public void clearReceiver() {
        unregisterReceiver();
        receiver = null;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Always posted to the UI thread, and any exception from the listener is discarded, so a
     * failing handler cannot break the sync thread.
     */
    public void notifyItemError(final MergeTask task) {
        if(listener != null) {
            Activity activity = activityRef.get();
            if(activity != null) {
                activity.runOnUiThread(() -> {
                    try{
                        listener.onItemFailed(task);
                    }catch(Exception ignored){}
                });
            }
        }
    }

    public void notifyItemComplete(final MergeTask task) {
        if(listener != null) {
            Activity activity = activityRef.get();
            if(activity != null) {
                activity.runOnUiThread(() -> {
                    try{
                        listener.onItemComplete(task);
                    }catch(Exception ignored){}
                });
            }
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Cancels any running Bluetooth discovery and clears discovering without notifying, so a later
     * discovery-finished broadcast is ignored by notifyDiscoveryFinished.
     */
    public void beginSync() {
        cancelDiscovery();
        autoStart = true;
        discovering = false;
        if(this.scanner != null) {
            connecting = true;
            syncing = true;
            // With a null scanner no server starts and the connecting and syncing flags stay
            // unchanged.
            this.scanner.startServer(target);
        }
    }

    /**
     * The receiver is created before registerReceiver, which skips registration while receiver is
     * null.
     */
    public void startReceiver() {
        if(mode == 0) {

            receiver = new BluetoothEventReceiver(this);

            registerReceiver();
        }
    }

    /**
     * With resume the session is only marked cancelled; without it the session is reset. The local
     * state is cleared even if the session throws.
     */
    public void stopSync(boolean resume) {
        try{
            if(scanner != null) {
                scanner.stopSession(resume);
                if(resume) scanner.cancelled2 = true;
                else scanner.reset();
            }
        }catch(Exception ignored){}
        connecting = false;
        syncing = false;
        pendingItem = null;
        currentItem = null;
    }

    // The Wi-Fi server failed while accepting a peer: report it and stop the session.
    public void onServerError(boolean resume) {
        Activity activity = activityRef.get();
        if(activity != null) onMessage(activity.getString(StringResourceIds.conn_err_fail_transfer));
        stopSync(resume);
    }

    // 1: the sync has completed, so the session is no longer connecting or syncing.
    public void setState(int state) {
        if(state == 1) {
            connecting = false;
            syncing = false;
        }
    }

    public void notifyItemLoaded(final SyncPeer peer) {
        Activity activity = activityRef.get();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if(listener != null) listener.onItemLoaded(peer);
            });
        }
    }

    /**
     * Marks the session cancelled and clears syncing before the report is posted to the UI.
     */
    @Override
    public void onSyncReport(final SyncPeer peer) {
        scanner.cancelled2 = true;
        syncing = false;
        Activity activity = activityRef.get();
        if(activity != null) activity.runOnUiThread(() -> {
            if(listener != null) listener.onItemSynced(peer);
        });
    }

    /**
     * Unlike the other callbacks, this calls the listener on the caller's thread.
     */
    @Override
    public void onMessage(final String str) {
        if(listener != null) listener.onMessage(str);
    }

    @Override
    public void onMergeTaskStarted(final MergeTask task) {
        autoStart = true;
        syncing = true;
        pendingItem = task;
        if(listener != null) {
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onItemPending(task);
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onItemPending(task));
            }
        }
    }

    @Override
    public void onMergeTaskFinished(final MergeTask task) {
        syncing = false;
        if(listener != null) {
            if(Looper.getMainLooper() == Looper.myLooper()) listener.onItemDone(task);
            else {
                Activity activity = activityRef.get();
                if(activity != null) activity.runOnUiThread(() -> listener.onItemDone(task));
            }
        }

        // return to the discovery mode
        if(mode == 1 && scanner != null) scanner.startDiscovery();
    }

    /**
     * Only a Bluetooth session that is discovering is cancelled; Wi-Fi discovery is left running.
     */
    public void cancelDiscovery() {
        if(discovering && (scanner instanceof BluetoothSyncManager)) {
            ((BluetoothSyncManager)scanner).bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Expects a SyncConnection session; in Bluetooth mode the cast throws ClassCastException. The
     * created task asks the peer for its settings.
     */
    public void selectDevice(String name) {
        if(scanner == null) return;

        MergeTask task = ((SyncConnection)scanner).createPeer(name);
        task.requestSettings = true;
        sendItem(task);
    }

    public void sendItem(MergeTask peer){
        scanner.connectTo(peer);
    }

    @Override
    public void setTask(SyncMergeDialog dialog) {
        SyncToDeviceActivity activity = activityRef.get();
        if(activity != null) activity.configListener = dialog;
    }

    /**
     * Same thread rule as the notify methods; the lambda holds the activity strongly until it
     * runs.
     */
    @Override
    public void setProgressMax(final int max) {
        SyncToDeviceActivity activity = activityRef.get();
        if(activity == null) return;
        if(Looper.getMainLooper() == Looper.myLooper()) activity.setProgressMax(max);
        else {
            activity.runOnUiThread(() -> activity.setProgressMax(max));
        }
    }

    @Override
    public void addProgress(final int step) {
        SyncToDeviceActivity activity = activityRef.get();
        if(activity == null) return;
        if(Looper.getMainLooper() == Looper.myLooper()) activity.addProgress(step);
        else {
            activity.runOnUiThread(() -> activity.addProgress(step));
        }
    }
}
