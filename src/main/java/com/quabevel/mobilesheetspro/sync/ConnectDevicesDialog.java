/*
 * Runs the dialog for hosting a sync group, joining one, repeating the last connection or
 * disconnecting, and keeps its controls in step with the ConnectionManager. The constructor
 * registers the dialog as the manager's UiListener. setupContent reads the manager's state and the
 * stored "connect_devices_settings" values to fill the list and set each button. The manager's
 * callbacks then edit the list as groups, slave devices and sessions change. The ListView shows
 * itemLabels; row i belongs to devices (groups found or joined) or to slaves (devices connected
 * while hosting) at the same index. Closing the dialog unregisters the listener and disconnects
 * the manager when no group is active.
 */
package com.quabevel.mobilesheetspro.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.SelectableArrayAdapter;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.synclibrary.IpAddressDialog;

import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;

public class ConnectDevicesDialog extends DialogBase implements SpinnerWrapper.SpinnerListener, View.OnClickListener, ConnectionManager.UiListener, AdapterView.OnItemClickListener {
    Button newMasterButton, joinGroupButton, disconnectButton, settingsButton, connectLastButton, directConnectButton;
    CheckBox reconnectCheckBox;
    ListView connectionList;
    TextView listLabel, ipAddressLabel;
    View discoverLayout;
    ProgressBar discoverProgress;
    Switch discoverSwitch;
    SpinnerWrapper spinnerHelper;

    SelectableArrayAdapter listAdapter;
    /**
     * Backs the list adapter directly, so every change must be followed by notifyDataSetChanged.
     * When joining, index i matches devices at i; when hosting, it matches slaves at i.
     */
    ArrayList<String> itemLabels = new ArrayList<>();
    ArrayList<BluetoothDeviceEntry> devices = new ArrayList<>();
    ArrayList<SyncTarget> slaves = new ArrayList<>();

    /**
     * True while the hosting device has been made discoverable. The switch listener compares
     * against it to tell a real toggle from a repeat.
     */
    boolean discovering = false;
    /**
     * Set while the manager reports a resumed search. It stops the switch from restarting the
     * driver during a search that is already running.
     */
    boolean searching = false;
    /**
     * True once a last connection is stored or a group is joined or created. setControlsEnabled
     * uses it to gate the connect-last button.
     */
    boolean connected = false;
    ConnectionManager syncController;

    /**
     * Row whose label onReconnectingEvent swapped to the reconnecting text, so onConnectedEvent
     * can put the connected label back. -1 when no row is pending.
     */
    int reconnectIndex = -1;

    public ConnectDevicesDialog(Context context, ConnectionManager syncController) {
        super(context, LayoutIds.connect_devices_dialog);
        this.syncController = syncController;
        // Routes the manager's callbacks here. The dismiss listener in onDialogCreated sets it
        // back to null.
        this.syncController.setUiListener(this);
    }


    /**
     * Empties the labels and both backing lists together so their indices stay aligned, and drops
     * any pending reconnect row. It uses listAdapter, so it only works after setupContent has run.
     */
    private void clearLists() {
        itemLabels.clear();
        devices.clear();
        slaves.clear();
        reconnectIndex = -1;
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Returns the dialog to idle after a session ends or Disconnect is pressed. It unlocks the
     * connect controls (which locks Disconnect), restores the group-list heading and the search
     * switch text, and hides the address label and the progress wheel.
     */
    void resetState() {
        discovering = false;
        searching = false;
        ipAddressLabel.setText("");
        ipAddressLabel.setVisibility(View.GONE);
        setControlsEnabled(true);
        settingsButton.setEnabled(true);
        listLabel.setText(context.getString(StringResourceIds.device_groups));
        clearLists();
        discoverProgress.setVisibility(View.GONE);
        discoverSwitch.setChecked(false);
        discoverSwitch.setText(context.getString(StringResourceIds.search_switch));
    }

    /**
     * Repeats the stored last connection, and does nothing unless both a group name and an address
     * or name are stored. For a joiner it asks the manager to connect to that group at the stored
     * value. For a host it starts a new session with the stored options; missing options default
     * to turning pages and loading songs on, the other flags off, and page turn mode 1.
     */
    protected void reconnectLast() {
        SharedPreferences preferences = context.getSharedPreferences("connect_devices_settings", 0);
        String groupName = preferences.getString("device_group_name", "");
        String ip = preferences.getString("ip_or_name", "");
        if (groupName.length() > 0 && ip.length() > 0) {
            if (!preferences.getBoolean("is_master", false)) {
                // try to connect to the server
                syncController.sendSongAndStart(groupName, ip);
            } else {
                boolean bookMode = preferences.getBoolean("book_mode", false);
                boolean syncPages = preferences.getBoolean("turn_pages", true);
                boolean syncSongs = preferences.getBoolean("load_songs", true);
                boolean onSamePage = preferences.getBoolean("keep_on_same_page", false);
                boolean syncSongChanges = preferences.getBoolean("sync_song_changes", false);
                boolean useTempSetlist = preferences.getBoolean("create_temp_setlist", false);
                boolean noPageTurnPrompt = preferences.getBoolean("separate_songs", false);
                int pageTurnMode = preferences.getInt("page_turn_mode", 1);

                // In mode 0 the host shows the discover controls, with the switch checked and
                // locked so it can't be turned off while hosting.
                if (syncController.getConnectionMode() == 0) {
                    discoverLayout.setVisibility(View.VISIBLE);
                    discoverSwitch.setChecked(true);
                    discoverSwitch.setEnabled(false);
                    discoverSwitch.setText(context.getString(StringResourceIds.discoverable_label));
                }
                listLabel.setText(context.getString(StringResourceIds.connected_slave_devices));
                // The list changes from found groups to connected slave devices, so old rows are
                // dropped before the session reports devices.
                clearLists();

                syncController.startSession(groupName, syncPages, syncSongs, onSamePage, syncSongChanges, useTempSetlist, bookMode, noPageTurnPrompt, pageTurnMode);
                // Locks the connect controls and enables Disconnect. Settings is locked separately
                // because setControlsEnabled leaves it alone.
                setControlsEnabled(false);
                settingsButton.setEnabled(false);
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        // Binds the views, fills the mode spinner and brings the manager into a usable state. It
        // then sets each control from whether a group is active and whether this device is hosting
        // it.
        spinnerHelper = new SpinnerWrapper((Spinner) contentView.findViewById(ViewIds.spinner_connect_using));

        newMasterButton = contentView.findViewById(ViewIds.btnNewMaster);
        settingsButton =  contentView.findViewById(ViewIds.btnConnectionSettings);
        joinGroupButton =  contentView.findViewById(ViewIds.btnJoinGroup);
        disconnectButton =  contentView.findViewById(ViewIds.btnDisconnect);
        connectionList =  contentView.findViewById(ViewIds.connectionList);
        listLabel = contentView.findViewById(ViewIds.connection_list_label);
        discoverSwitch = contentView.findViewById(ViewIds.switchDiscoverable);
        discoverLayout = contentView.findViewById(ViewIds.discoverLayout);
        discoverProgress = contentView.findViewById(ViewIds.discoverWheel);
        directConnectButton =  contentView.findViewById(ViewIds.btnDirectConnect);
        connectLastButton =  contentView.findViewById(ViewIds.btnConnectUsingLast);
        reconnectCheckBox =  contentView.findViewById(ViewIds.cbReconnectStart);
        ipAddressLabel =  contentView.findViewById(ViewIds.ipAddressLabel);

        String[] connectValues = context.getResources().getStringArray(ResourceIds.connect_using_values);
        ArrayAdapter<String> connectAdapter = new ArrayAdapter<>(spinnerHelper.getSpinner().getContext(), LayoutIds.ms_spinner_item, connectValues);
        connectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHelper.setAdapter(connectAdapter);

        // refresh the current status
        SharedPreferences preferences = context.getSharedPreferences("connect_devices_settings", 0);
        // With an enabled manager and a driver, the driver is restarted only when no group is
        // active. Otherwise the connection flags are rebuilt from stored preferences. The device
        // name joins the build brand and the device with a space, giving a form such as "brand
        // device".
        if (syncController.isEnabled() && syncController.driver != null) {
            if (!syncController.isGroupActive())
                syncController.driver.start();
        } else {
            int mode = preferences.getInt("connection_type", 1);
            int method = preferences.getInt("match_songs_using", 0);
            boolean syncPages = preferences.getBoolean("let_master_turn_pages", true);
            boolean syncSongs = preferences.getBoolean("let_master_load_songs", true);
            boolean syncSongChanges = preferences.getBoolean("let_master_sync_songs", true);
            String devName = Build.BRAND + " " + Build.DEVICE;
            syncController.setConnectionFlags(mode, devName, syncPages, syncSongs, syncSongChanges, method, true);
        }

        // check for discoverable
        if (syncController.getConnectionMode() == 0) {
            discoverLayout.setVisibility(View.VISIBLE);
        }
        spinnerHelper.setSelection(syncController.getConnectionMode(), true);
        spinnerHelper.setListener(this);

        newMasterButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        joinGroupButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        directConnectButton.setOnClickListener(this);
        connectLastButton.setOnClickListener(this);
        // The direct-connect button is only offered in mode 1, which is also the only mode that
        // shows the local address.
        if (syncController.getConnectionMode() != 1) {
            directConnectButton.setVisibility(View.GONE);
        }
        // The adapter wraps the same itemLabels list, so edits to itemLabels show once it is
        // notified.
        listAdapter = new SelectableArrayAdapter(context, LayoutIds.list_item_simple, ViewIds.text, itemLabels);
        listAdapter.setNormalColor(Color.WHITE);

        // Join stays disabled until a row is picked in onItemClick.
        joinGroupButton.setEnabled(false);
        // While a group is active, only Disconnect is usable among the connect controls.
        if (syncController.isGroupActive()) {
            disconnectButton.setEnabled(true);
            newMasterButton.setEnabled(false);
            connectionList.setEnabled(false);
            spinnerHelper.getSpinner().setEnabled(false);
            directConnectButton.setEnabled(false);
            if (syncController.isHosting()) {
                // connected as a master
                if (syncController.getConnectionMode() == 1) {
                    // The address is shown only when the driver is a SyncManager, the type that
                    // exposes localAddress.
                    if (syncController.driver instanceof SyncManager) {
                        ipAddressLabel.setVisibility(View.VISIBLE);
                        ipAddressLabel.setText(context.getString(StringResourceIds.ipAddress) + " " +  ((SyncManager)syncController.driver).localAddress);
                    }
                }
                settingsButton.setEnabled(false);
                listLabel.setText(context.getString(StringResourceIds.connected_slave_devices));
                if (syncController.getConnectionMode() == 0)
                    discoverSwitch.setText(context.getString(StringResourceIds.discoverable_label));

                // As host, the list is filled with the manager's current slave devices, and slaves
                // is filled in the same order.
                for (SyncTarget s : syncController.devices) {
                    itemLabels.add(s.name);
                    slaves.add(s);
                }
                listAdapter.notifyDataSetChanged();
            } else {
                // As a joiner, the single row is the joined group. It is labelled as reconnecting
                // while the manager is busy and as connected otherwise, and devices holds
                // groupInfo at index 0 to match.
                String label;
                if (syncController.isBusy()) {
                    label = context.getString(StringResourceIds.reconnecting_label, syncController.groupInfo.name);
                } else {
                    label = context.getString(StringResourceIds.connected_list_label, syncController.groupInfo.name);
                }
                itemLabels.add(0, label );
                devices.add(syncController.groupInfo);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            disconnectButton.setEnabled(false);

        }

        connectionList.setOnItemClickListener(this);
        connectionList.setAdapter(listAdapter);

        // As host, checking the switch makes the device discoverable once and locks the switch
        // until onStopSession unlocks it; unchecking only records the flag. As a joiner in mode 0,
        // checking it empties the list and starts the driver, unless a search is already running.
        discoverSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (syncController.isHosting()) {
                if (discovering != isChecked) {
                    discovering = isChecked;

                    if (discovering) {
                        discoverSwitch.setEnabled(false);
                        syncController.startDiscoverable();
                    }
                }
            } else {
                if (syncController.getConnectionMode() == 0) {
                    if (isChecked && !searching) {
                        clearLists();
                        syncController.driver.start();
                    }
                }

            }
        });

        // Writes the choice both to the default preferences and to the in-memory AppSettings value
        // so the two agree.
        reconnectCheckBox.setChecked(AppSettings.autoConnectLast);
        reconnectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("auto_connect_last", isChecked);
            editor.apply();

            AppSettings.autoConnectLast = isChecked;
        });

        // Here connected means a previous connection is stored. The connect-last button needs
        // that, and it also needs no group to be active.
        String groupName = preferences.getString("device_group_name", "");
        String ip = preferences.getString("ip_or_name", "");
        connected = groupName.length() > 0 &&  ip.length() > 0;
        connectLastButton.setEnabled(connected && !syncController.isGroupActive());
    }

    @Override
    public void onGroupLeftEvent(BluetoothDeviceEntry deviceEntry) {
        // Only reports the failure; the list is left unchanged.
        AppUtils.showLongToast(context, context.getString(StringResourceIds.failed_to_connect, deviceEntry.name));
    }

    /**
     * Relabels the joined group as connected and saves it as the last connection for
     * reconnectLast. For a new group with a valid selection, the selected row is relabelled: a
     * selection at 2 turns row 2 into the connected label. Otherwise the row whose text equals the
     * plain group name is relabelled. If there is no such row and the group is the current one, a
     * new row is appended together with its entry.
     */
    @Override
    public void onGroupJoinedEvent(BluetoothDeviceEntry deviceEntry, boolean sameAsCurrent) {
        int pos = listAdapter.getSelectedPosition();
        if (!sameAsCurrent && pos >= 0 && pos < itemLabels.size()) {
            itemLabels.set(pos, context.getString(StringResourceIds.connected_list_label, deviceEntry.name));
            listAdapter.notifyDataSetChanged();
        } else {
            int index = itemLabels.indexOf(deviceEntry.name);
            if (index >= 0) {
                itemLabels.set(index, context.getString(StringResourceIds.connected_list_label, deviceEntry.name));
                listAdapter.notifyDataSetChanged();
            } else if (sameAsCurrent) {
                itemLabels.add(context.getString(StringResourceIds.connected_list_label, deviceEntry.name));
                devices.add(deviceEntry);
                listAdapter.notifyDataSetChanged();
            }
        }

        connected = true;
        setControlsEnabled(false);

        SharedPreferences sp = context.getSharedPreferences("connect_devices_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("device_group_name", deviceEntry.name);
        // Saves the device object's name when there is one, else the address. reconnectLast later
        // hands this value back to the manager.
        editor.putString("ip_or_name", deviceEntry.device != null ? deviceEntry.device.getName() : deviceEntry.address);
        // Records the joiner role so reconnectLast reconnects instead of hosting.
        editor.putBoolean("is_master", false);
        editor.apply();
    }

    @Override
    public void onGroupInfoUpdated(BluetoothDeviceEntry deviceEntry) {
        // Appends each reported group without a duplicate check, keeping devices aligned with the
        // labels.
        itemLabels.add(deviceEntry.name);
        devices.add(deviceEntry);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupDisconnectedEvent(BluetoothDeviceEntry deviceEntry) {
        // Removes the disconnected group, matched by identity, and resets every other row to its
        // plain name, which clears any connected or reconnecting text. After a removal, i and len
        // step back so the entry that shifted into slot i is not skipped. devices must be at least
        // as long as itemLabels here.
        int len = itemLabels.size();
        for (int i = 0; i < len; i++) {
            BluetoothDeviceEntry d = devices.get(i);
            if (d == deviceEntry ) {
                itemLabels.remove(i); devices.remove(i); i--; len--;
            } else {
                itemLabels.set(i, d.name);
            }
        }

        listAdapter.notifyDataSetChanged();
        // Unlocks the connect controls and locks Disconnect again.
        setControlsEnabled(true);
    }

    @Override
    public void onStartSession() {
        // discovering is set before the switch is checked, so the switch listener sees no change
        // and does not call startDiscoverable a second time.
        discovering = true;
        discoverProgress.setVisibility(View.VISIBLE);
        discoverSwitch.setEnabled(false);
        discoverSwitch.setChecked(true);
    }

    @Override
    public void onStopSession() {
        // Clearing the flag before unchecking keeps the switch listener from acting on this
        // change.
        discovering = false;
        discoverSwitch.setChecked(false);
        discoverSwitch.setEnabled(true);
        discoverProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPauseSession() {
        // Clearing searching lets a later switch check start a new search.
        searching = false;

        discoverSwitch.setChecked(false);
        discoverSwitch.setEnabled(true);
        discoverProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResumeSession() {
        // searching is set before the switch is checked, so the listener does not restart the
        // driver for a search already under way.
        searching = true;

        discoverSwitch.setChecked(true);
        discoverSwitch.setEnabled(false);
        discoverProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the joined group's row by its connected label, swaps in the reconnecting label and
     * remembers the row. Nothing happens when hosting, when there is no group info, or when no row
     * shows the connected label.
     */
    @Override
    public void onReconnectingEvent() {
        // skip reconnect for server
        if (!syncController.isHosting() && syncController.groupInfo != null) {
            String label = context.getString(StringResourceIds.connected_list_label, syncController.groupInfo.name);
            int index = itemLabels.indexOf(label);
            if (index >= 0) {
                reconnectIndex  = index;
                String reconnectLabel = context.getString(StringResourceIds.reconnecting_label, syncController.groupInfo.name);
                itemLabels.set(reconnectIndex, reconnectLabel);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onReconnectPrompt() {

    }

    /**
     * Puts the connected label back on the row marked by onReconnectingEvent and clears the mark.
     * Without a mark nothing changes.
     */
    @Override
    public void onConnectedEvent() {
        // skip reconnect for server
        if (!syncController.isHosting() && syncController.groupInfo != null && reconnectIndex >= 0) {
            String label = context.getString(StringResourceIds.connected_list_label, syncController.groupInfo.name);
            itemLabels.set(reconnectIndex, label);
            listAdapter.notifyDataSetChanged();
            reconnectIndex = -1;
        }
    }

    @Override
    public void onSessionEnded() {
        // Manager callbacks may arrive off the main thread, and views may only be changed on it.
        // In that case the reset is posted through a view's message queue.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            resetState();
        } else {
            disconnectButton.post(() -> resetState());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == newMasterButton) {
            // Runs when the user confirms the new group's options. It follows the host path of
            // reconnectLast, and also sets connected, locks direct-connect and connect-last, and
            // shows the local address in mode 1.
            final NewMasterDialog dialog = new NewMasterDialog(context, (groupType, syncPages, syncSongs, onSamePage, syncSongChanges, useTempSetlist, bookMode, noPageTurnPrompt, pageTurnMode) -> {
                if (syncController.getConnectionMode() == 0) {
                    discoverLayout.setVisibility(View.VISIBLE);
                    discoverSwitch.setChecked(true);
                    discoverSwitch.setEnabled(false);
                    discoverSwitch.setText(context.getString(StringResourceIds.discoverable_label));
                }
                listLabel.setText(context.getString(StringResourceIds.connected_slave_devices));
                clearLists();

                connected = true;

                syncController.startSession(groupType, syncPages, syncSongs, onSamePage, syncSongChanges, useTempSetlist, bookMode, noPageTurnPrompt, pageTurnMode);
                setControlsEnabled(false);
                settingsButton.setEnabled(false);
                directConnectButton.setEnabled(false);
                connectLastButton.setEnabled(false);

                if (syncController.getConnectionMode() == 1) {
                    if (syncController.driver instanceof SyncManager) {
                        ipAddressLabel.setVisibility(View.VISIBLE);
                        ipAddressLabel.setText(context.getString(StringResourceIds.ipAddress) + " "  + ((SyncManager)syncController.driver).localAddress);
                    }
                }

            });

            dialog.show();
        } else if (v == settingsButton) {
            final ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(context, syncController);
            dialog.show();
        } else if (v == disconnectButton) {
            // Only acts while a group is active. The dialog is reset straight after closeSession
            // instead of waiting for onSessionEnded.
            if (syncController.isGroupActive()) {
                syncController.closeSession();
                resetState();
            }
        } else if (v == joinGroupButton) {
            // With no valid selection, such as -1, the lookup throws and the exception is
            // swallowed, so the click does nothing.
            try {
                BluetoothDeviceEntry selected = devices.get(listAdapter.getSelectedPosition());
                syncController.sendGroupInfo(selected);
            } catch (Exception e) {
            }
        } else if (v == connectLastButton) {
            reconnectLast();
        } else if (v == directConnectButton) {
            // The entered name or address is passed to sendDeviceName. The dialog gets the local
            // IP and the settings file name to work with.
            IpAddressDialog dialog = new IpAddressDialog(context, devName -> syncController.sendDeviceName(devName), SyncManager.getLocalIpAddress(), true, "connect_devices_settings");
            dialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only a joiner can pick a row. Click positions are not negative, so a pick enables Join.
        if (!syncController.isHosting()) {
            listAdapter.setSelectedPosition(i, true);
            joinGroupButton.setEnabled(i >= 0);
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.connect_devices_title);
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected String getOkText() {
        return context.getString(StringResourceIds.closeText);
    }

    @Override
    protected void onOk() {
        // do nothing
    }

    /**
     * Removes a group matched by equals, unlike onGroupDisconnectedEvent, which matches by
     * identity.
     */
    @Override
    public void onGroupDetailEvent(BluetoothDeviceEntry deviceEntry) {
        int index = devices.indexOf(deviceEntry);
        if (index >= 0) {
            devices.remove(index);
            itemLabels.remove(index);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceAddedEvent(SyncTarget syncTarget) {
        // Skips slaves already listed (by equals), so each slave gets one row.
        if (!slaves.contains(syncTarget)) {
            slaves.add(syncTarget);
            itemLabels.add(syncTarget.name);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceRemovedEvent(SyncTarget syncTarget) {
        // Removes the slave and its label at the same index so the two lists stay aligned.
        int index = slaves.indexOf(syncTarget);
        if (index >= 0) {
            slaves.remove(index);
            itemLabels.remove(index);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        // The listener is cleared first so later manager callbacks don't touch the closed dialog's
        // views. An idle manager is disconnected, while an active group keeps running after the
        // dialog closes. The event is still passed on to dismissListener when one is set.
        dialog.setOnDismissListener(dialogInterface -> {
            syncController.setUiListener((ConnectionManager.UiListener) null);

            if (!syncController.isGroupActive()) {
                syncController.disconnect();
            }

            if (dismissListener != null) {
                dismissListener.onDismiss(dialogInterface);
            }
        });
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onSpinnerItemSelected(SpinnerWrapper helper, Spinner spinner, int value) {
        // Changing mode empties the list and asks the manager to switch. If the manager keeps
        // another mode, the spinner snaps back to it. The mode actually in effect is saved as
        // connection_type, which setupContent reads when the manager is not enabled. Mode 0 shows
        // the discover controls and hides the address and direct connect; other modes do the
        // reverse for discover and direct connect.
        if (helper == spinnerHelper) {
            clearLists();
            syncController.setConnectionMode(value);
            if (syncController.getConnectionMode() != value) {
                spinnerHelper.setSelection(syncController.getConnectionMode(), true);
            }

            SharedPreferences preferences = context.getSharedPreferences("connect_devices_settings", 0);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("connection_type", syncController.getConnectionMode());
            AppUtils.applyPreferences(edit);

            if (syncController.getConnectionMode() == 0) {
                discoverLayout.setVisibility(View.VISIBLE);
                ipAddressLabel.setVisibility(View.GONE);
                directConnectButton.setVisibility(View.GONE);
            } else {
                discoverLayout.setVisibility(View.GONE);
                directConnectButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles the connect controls as a group, with Disconnect always the opposite. Connect-last
     * also needs a stored connection. For example, false leaves only Disconnect usable. The
     * settings button is not touched, so callers set it themselves.
     */
    protected void setControlsEnabled(boolean enabled) {
        joinGroupButton.setEnabled(enabled);
        disconnectButton.setEnabled(!enabled);
        newMasterButton.setEnabled(enabled);
        connectionList.setEnabled(enabled);
        spinnerHelper.getSpinner().setEnabled(enabled);
        connectLastButton.setEnabled(enabled && connected);
        directConnectButton.setEnabled(enabled);
    }
}
