/*
 * Links a SyncConnection to the screen that shows it. The request and post methods can be called
 * from any thread. They queue numbered messages on SyncHandler, which then runs the dialogs,
 * toasts and log updates on the handler's looper thread. The Host supplies the context and
 * receives the outcome: connected, cancelled, reconnect or retry. The session's aborted flag is
 * shared between the cancel button and the connection-lost dialog, so a user cancel suppresses
 * that dialog.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.AudioFileScanner;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

public class ConnectionPanel implements View.OnClickListener {

    /**
     * Message codes: 0 connection lost, 1 connected, 2 cancel, 3 toast text under "Message", 4
     * out-of-date dialog, 5 log line under "Text". Any other code is ignored.
     */
    private static class SyncHandler extends Handler {
        ConnectionPanel owner;

        public SyncHandler(ConnectionPanel owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    owner.showConnectionLostDialog();
                    break;
                case 1:
                    owner.notifyConnected();
                    break;
                case 2:
                    owner.cancel();
                    break;
                case 3:
                    owner.showToast(AppUtils.getStringOrDefault(msg.getData(), "Message", ""));
                    break;
                case 4:
                    owner.showOutOfDateDialog();
                    break;
                case 5:
                    owner.appendLog(AppUtils.getStringOrDefault(msg.getData(), "Text", ""));
                    break;
            }
        }
    }

    public interface Host {
        Context getContext();

        SongDatabase getSyncSettings();

        AudioFileScanner getSongLoader();

        boolean isMaster();

        void restartSession();

        void onReconnect();

        void onRetry();

        void onConnected();

        void onCancelled();
    }

    Button actionButton;
    Host host;
    public SyncConnection session;
    /**
     * Created with the no-argument Handler constructor, it binds to the looper of the thread that
     * builds the panel, so that thread must have one.
     */
    SyncHandler handler = new SyncHandler(this);
    EditText logView;

    public ConnectionPanel(Host host, Button actionButton, EditText logView, int smallDeviceSize, int smallDevicePadding, int minDialogSize) {
        this.host = host;
        this.actionButton = actionButton;
        actionButton.setOnClickListener(this);
        // The three sizes go in as one array in this order: small device size, small device
        // padding, minimum dialog size.
        session = new SyncConnection(this, new int[]{smallDeviceSize, smallDevicePadding, minDialogSize});
        this.logView = logView;
    }

    public void resetSession() {
        session.reset();
    }

    public void startConnecting() {
        session.start();
    }

    public void stopConnecting() {
        session.stop();
    }

    public void stopSession() {
        session.finish();
    }

    public void notifyConnected() {
        host.onConnected();
    }

    public void restart() {
        host.restartSession();
    }

    public void retry() {
        host.onRetry();
    }

    /**
     * The session is marked aborted before the host is told, so a connection-lost report that
     * arrives later shows no dialog.
     */
    @Override
    public void onClick(View v) {
        session.setAborted(true);
        host.onCancelled();
    }

    public void showToast(String text) {
        Toaster.makeText(host.getContext(), text, Toast.LENGTH_LONG).show();
    }

    public void showOutOfDateDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(host.getContext());
        builder.setCancelable(false);
        // The version text is passed as the format argument of the out-of-date string.
        builder.setMessage(host.getContext().getString(StringResourceIds.pc_out_of_date, "2.8.4"));
        builder.setPositiveButton(host.getContext().getString(StringResourceIds.okText), (dialog, which) -> host.onCancelled());
        builder.show();
    }

    public void requestOutOfDateDialog() {
        handler.sendEmptyMessage(4);
    }

    public void showConnectionLostDialog() {
        // The aborted check and set let the dialog appear at most once until the session clears
        // the flag. A user cancel also blocks it.
        if (session.aborted)
            return;

        session.setAborted(true);
        try {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(host.getContext());

            Resources r = host.getContext().getResources();
            builder.setTitle(r.getString(StringResourceIds.conn_lost_title));
            builder.setMessage(r.getString(StringResourceIds.conn_lost_msg));
            // Reply asks the host to reconnect. The cancel button and back-press both end in
            // cancel.
            builder.setPositiveButton(r.getString(StringResourceIds.reply), (dlg, id) -> host.onReconnect());
            builder.setNegativeButton(r.getString(StringResourceIds.cancelText), (dlg, id) -> cancel());

            builder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> cancel());
            builder.show();
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the host is still told the connection was
            // cancelled.
            cancel();
        }
    }

    public void requestConnectionLostDialog() {
        handler.sendEmptyMessage(0);
    }

    public void requestConnected() {
        handler.sendEmptyMessage(1);
    }

    public void requestCancel() {
        handler.sendEmptyMessage(2);
    }

    public void postErrorMessage(String message) {
        Message msg = Message.obtain();
        msg.what = 3;
        // The key must match the "Message" read in case 3.
        msg.getData().putString("Message", message);
        handler.sendMessage(msg);
    }


    public void cancel() {
        host.onCancelled();
    }

    public void appendLog(String text) {
        int length = logView.length();
        // Drop the oldest text once the log grows too large
        if (length + text.length() >= 40000) {
            // This keeps any text from 39000 on, minus the partial first line. For example, length
            // 39990 plus 20 new characters reaches 40010, so about 990 characters survive and the
            // log starts on a whole line.
            String contents = logView.getText().subSequence(Math.min(39000, length), length).toString();
            int idx = contents.indexOf('\n');
            if (idx >= 0)
                contents = contents.substring(idx + 1);
            logView.getText().clear();
            // The kept tail is re-appended after clearing, and the new timestamped line follows
            // it.
            logView.append(contents);
        }

        // Prefix the line with the current time
        Time time = new Time();
        time.setToNow();
        logView.append(time.format("%I:%M:%S %p - "));
        logView.append(text);
        logView.append("\n");
    }

    public void postLogText(String text) {
        Message msg = Message.obtain();
        msg.what = 5;
        // The key must match the "Text" read in case 5.
        msg.getData().putString("Text", text);
        handler.sendMessage(msg);
    }

    public String getStatus() {
        return session.status;
    }

    public Context getContext() {
        return host.getContext();
    }

    public Host getHost() {
        return host;
    }
}
