/*
 * Shows connection progress in an inflated bar with retry and close buttons, and reacts to
 * ConnectionManager.UiListener events by changing its message and showing retry. createView must
 * run before setMessage, setRetryVisible or onClick, because it fills the view fields they use. A
 * join or an added device sets the connected flag and reports onConnected to the
 * ConnectingListener. Once the flag is set, later stop or pause events no longer show failure
 * text. Retry restarts discoverability or the driver, depending on hosting and connection mode.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

public class ConnectingToolbar implements View.OnClickListener, ConnectionManager.UiListener {

    public interface ConnectingListener {
        void onCancel();

        void onConnected();
    }

    /**
     * Nothing in this class sets it back to false, so after the first successful connection the
     * failure messages stay suppressed.
     */
    boolean connected = false;
    ConnectingListener listener;

    TextView messageView;
    TintableImageButton retryButton;
    TintableImageButton closeButton;
    View root;
    ConnectionManager manager;
    String groupName;

    public ConnectingToolbar(ConnectionManager manager, String groupName) {
        this.manager = manager;
        this.groupName = groupName;
    }

    public View getView() {
        return root;
    }

    /**
     * The buttons get click handlers only when a listener is given. That is why onClick can call
     * listener.onCancel without a null check.
     */
    public View createView(Context context, RelativeLayout containerLayout, ConnectingListener listener) {
        root = LayoutInflater.from(context).inflate(LayoutIds.connecting_toolbar, containerLayout, false);
        messageView = (TextView) root.findViewById(ViewIds.message);
        retryButton = root.findViewById(ViewIds.btnRetry);
        closeButton = root.findViewById(ViewIds.btnClose);

        this.listener = listener;
        if (listener != null) {
            retryButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
        }

        return root;
    }

    public void setRetryVisible(boolean vis) {
        retryButton.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Activating closes any active group session before disconnecting. Deactivating only detaches
     * the manager's UI listener; it does not register this toolbar.
     */
    public void setActive(boolean active) {
        if (active) {
            if (manager.isGroupActive()) {
                manager.closeSession();
            }
            manager.disconnect();
        } else {
            manager.setUiListener(null);
        }
    }

    @Override
    public void onGroupDetailEvent(BluetoothDeviceEntry deviceEntry) {

    }

    @Override
    public void onGroupInfoUpdated(BluetoothDeviceEntry deviceEntry) {

    }

    /**
     * Both this and onDeviceAddedEvent count as success: a joined group or an added device.
     */
    @Override
    public void onGroupJoinedEvent(BluetoothDeviceEntry deviceEntry, boolean reconnect) {
        connected = true;
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onGroupLeftEvent(BluetoothDeviceEntry deviceEntry) {
        setMessage(manager.activityHost.getString(StringResourceIds.unable_to_reconnect_title));
        setRetryVisible(true);
    }

    @Override
    public void onGroupDisconnectedEvent(BluetoothDeviceEntry deviceEntry) {

    }

    @Override
    public void onConnectedEvent() {

    }

    @Override
    public void onDeviceAddedEvent(SyncTarget target) {
        connected = true;
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onDeviceRemovedEvent(SyncTarget target) {

    }

    @Override
    public void onStartSession() {

    }

    /**
     * A stop before any connection is shown as a failed reconnect, and the user is offered retry.
     */
    @Override
    public void onStopSession() {
        if (!connected)
        {
            setMessage(manager.activityHost.getString(StringResourceIds.unable_to_reconnect_title));
            setRetryVisible(true);
        }
    }

    @Override
    public void onReconnectPrompt() {

    }

    @Override
    public void onReconnectingEvent() {

    }

    @Override
    public void onResumeSession() {

    }

    @Override
    public void onSessionEnded() {

    }

    /**
     * A pause before any connection means the named group was not found; groupName fills the
     * format argument of the string.
     */
    @Override
    public void onPauseSession() {
        if (!connected) {
            setMessage(manager.activityHost.getString(StringResourceIds.group_not_found, groupName));
            setRetryVisible(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == retryButton) {
            // The button is hidden first, so it only comes back when a later stop, pause or left
            // event reports failure again.
            setRetryVisible(false);

            // When hosting, only connection mode 0 restarts discoverable mode. In other modes
            // nothing restarts and only the button is hidden.
            if (manager.isHosting()) {
                if (manager.getConnectionMode() == 0) {
                    manager.startDiscoverable();
                    setMessage(manager.activityHost.getString(StringResourceIds.waiting_for_client));
                }
            } else {
                // A client restarts its driver. The message depends on the mode: 0 shows
                // connecting to the group, any other mode shows waiting for it.
                manager.driver.start();
                if (manager.getConnectionMode() == 0) {
                    setMessage(manager.activityHost.getString(StringResourceIds.connecting_to_group, groupName));
                } else {
                    setMessage(manager.activityHost.getString(StringResourceIds.waiting_for_group, groupName));
                }
            }
        } else if (v == closeButton) {
            listener.onCancel();
        }
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }
}
