/*
 * Hosts the sync screen. onCreate wires the views, builds a ConnectionPanel from SyncConnection's
 * retained state and picks a mode from the saved sync_mode preference, where 0 is the Wi-Fi
 * button's mode and 1 the USB button's. While in front, the activity holds a partial wake lock and
 * keeps the panel listening. It drops both in onPause and restores them in onResume, unless a
 * folder picker result is pending. Changing mode saves the choice, closes this instance and
 * relaunches it with the same intent. The other methods are the ConnectionPanel.Host callbacks,
 * through which the panel reports connection state, closes or restarts the screen and reaches the
 * app's database.
 */
package com.quabevel.mobilesheetspro.sync;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AudioFileScanner;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

public class SyncActivity extends AppCompatActivity implements ConnectionPanel.Host, View.OnClickListener {

    public ConnectionPanel syncController = null;
    TextView syncTextView;
    TextView ipTextView;
    EditText statusLogView;
    TintableImageButton wifiModeButton = null;
    TintableImageButton usbModeButton = null;
    WifiManager wifiManager = null;

    public PowerManager.WakeLock wakeLock;
    /**
     * True while the folder picker launched from GrantAccessCallback is open; it stops onPause and
     * onResume from touching the wake lock and connection.
     */
    public boolean awaitingResult = false;
    CoreApplication app;

    @SuppressLint("WakelockTimeout")
    protected void startSyncMode()
    {
        PowerManager pman = (PowerManager)getSystemService(POWER_SERVICE);
        if ( pman != null ) {
            // A new wake lock is made on each call and starts unheld, so it is acquired here and
            // released later by onPause or onCancelled.
            wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncActivityWakeLock");
            if (!wakeLock.isHeld()) {
                AppUtils.acquireWakeLock(wakeLock);
            }
        }

        // Both modes start connecting the same way; the value only picks which mode button is
        // highlighted.
        if(AppSettings.renderOption == 0)
        {
            syncController.startConnecting();
            wifiModeButton.setHighlightColorFilter();
        }
        else
        {
            syncController.startConnecting();
            usbModeButton.setHighlightColorFilter();
        }
    }

    /**
     * Saves the current mode, then closes this instance through onCancelled and starts it again
     * through onReconnect, so onCreate rereads sync_mode and connects in that mode.
     */
    void applySyncMode()
    {
        SharedPreferences settings = getSharedPreferences("connection_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("sync_mode", AppSettings.renderOption);
        AppUtils.applyPreferences(editor);

        syncController.session.setEnabled(true);
        onCancelled();
        onReconnect();
    }

    protected void showUsbDebugDialog()
    {
        final AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(this);

        String errorText = getString(StringResourceIds.usb_debug_msg);
        String errorTitle = getString(StringResourceIds.usb_debug_title);
        dlg.setMessage(errorText);
        dlg.setTitle(errorTitle);

        // Switching to Wi-Fi reruns the mode change, while cancel closes the screen through
        // onBackPressed.
        dlg.setPositiveButton(getString(StringResourceIds.use_wifi), (dialog, which) -> {
            AppSettings.renderOption = 0;
            applySyncMode();
        });

        dlg.setNegativeButton(getString(StringResourceIds.cancelText), (dialog, which) -> onBackPressed());

        dlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 882 is the request code GrantAccessCallback uses for the folder picker; the returned
        // data is passed to the session.
        if(requestCode == 882)
        {
            if(syncController.session != null)
                syncController.session.onActivityResult(this, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen through onCancelled instead of the default handling, so the wake
        // lock is released and RESULT_OK is set.
        syncController.session.setEnabled(true);
        onCancelled();
    }

    @Override
    public void onClick(View v) {
        if(v == usbModeButton || v == wifiModeButton)
        {
            if(v == usbModeButton )
            {
                // Tapping the button of the mode already in use does nothing, which avoids a
                // needless restart.
                if(AppSettings.renderOption == 1)
                    return;

                AppSettings.renderOption = 1;
            }
            else
            {
                if(AppSettings.renderOption == 0)
                    return;

                // check whether the wifi is enabled or not
                if(!wifiManager.isWifiEnabled())
                {
                    final AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(this);

                    String errorText = getString(StringResourceIds.wifi_not_enabled);
                    String errorTitle = getString(StringResourceIds.wifi_not_enabled_title);
                    dlg.setTitle(errorTitle);
                    dlg.setMessage(errorText);
                    dlg.setPositiveButton(getString(StringResourceIds.okText), null);

                    dlg.show();

                    return;
                }

                // check whether there is a connection
                WifiInfo info = wifiManager.getConnectionInfo();
                // A network id of -1 means Wi-Fi is on but not joined to a network, so Wi-Fi mode
                // is refused with a dialog and the mode stays as it was.
                if(info.getNetworkId() == -1)
                {
                    final AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(this);

                    String errorText = getString(StringResourceIds.no_conn);
                    String errorTitle = getString(StringResourceIds.no_conn_title);
                    dlg.setTitle(errorTitle);
                    dlg.setMessage(errorText);
                    dlg.setPositiveButton(getString(StringResourceIds.okText), null);

                    dlg.show();

                    return;
                }
                else
                {
                    AppSettings.renderOption = 0;
                }
            }
            // Reached only after renderOption has changed, either to 1 for USB or to 0 for Wi-Fi.
            applySyncMode();
        }
    }

    @Override
    public void onConnected() {
        syncTextView.setText(getString(StringResourceIds.conn_pc_good));
    }

    @Override
    protected void onCreate(Bundle instanceState)
    {
    	super.onCreate(instanceState);
        AppSettings.applyLocale(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ScoreSettings.applyOrientation(this);

		setContentView(LayoutIds.sync_screen);

        syncTextView = (TextView) findViewById(ViewIds.syncText);
        ipTextView = (TextView) findViewById(ViewIds.ipText);
        statusLogView = (EditText) findViewById(ViewIds.statusLog);
        wifiModeButton = (TintableImageButton) findViewById(ViewIds.btnWifiMode);
        usbModeButton = (TintableImageButton) findViewById(ViewIds.btnUsbMode);
        wifiManager = (WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE);

        androidx.appcompat.app.ActionBar ab;
        try {
            ab = getSupportActionBar();

            if (ab != null) {
                ab.hide();
            }
        } catch (Exception ex) {
        }


		// used to manage the sync connection
		this.syncController = new ConnectionPanel(
		        this,
                (Button) findViewById(ViewIds.syncCancelButton),
				statusLogView,
				SyncConnection.retainedState, SyncConnection.retainedPrimary, SyncConnection.retainedSecondary);
		app = (CoreApplication)getApplicationContext();

        wifiModeButton.setOnClickListener(this);
        usbModeButton.setOnClickListener(this);

        statusLogView.setClickable(false);
        statusLogView.setLongClickable(false);
        statusLogView.setScroller(new Scroller(this));
        statusLogView.setVerticalScrollBarEnabled(true);
        statusLogView.setMovementMethod(new ScrollingMovementMethod());
        statusLogView.setFocusable(false);

        // A long press on the read-only log copies its whole text to the clipboard.
        statusLogView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            if(clipboard != null) {
                ClipData clip = ClipData.newPlainText("Sync Status Log", statusLogView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toaster.makeText(syncController.getContext(), "Copied status log to clipboard", 0).show();
            }
            return true;
        });

        syncTextView.setText(getString(StringResourceIds.waiting_pc_conn));

		// force the keyboard to stay hidden
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SharedPreferences settings = getSharedPreferences("connection_settings", MODE_PRIVATE);
		// Falls back to 0 (Wi-Fi) when no mode has been saved.
		AppSettings.renderOption = settings.getInt("sync_mode", 0);

        // check whether wifi is turned off or not connected to a network
        if(!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getNetworkId() == -1)
        {
            // For example, a saved 0 with Wi-Fi off or not joined to a network becomes 1, so the
            // screen opens in USB mode; the saved preference itself is not changed.
            AppSettings.renderOption = 1;
        }

		if(AppSettings.renderOption == 0)
		{
            startSyncMode();
        }
        else
		{
		    // ADB_ENABLED reads 1 when USB debugging is on; for 0, or when the setting is absent,
		    // the dialog is shown and no connection starts.
		    int isUsbDebugOn = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		    if(isUsbDebugOn == 1)
            {
                startSyncMode();
            }
		    else
            {
                // show dialog
                showUsbDebugDialog();
            }
		}

	    // Shows the address line only when the started session reports a status. Otherwise the
	    // text view keeps its layout text.
	    if ( syncController.getStatus() != null ) {
	    	String msg = getString(StringResourceIds.ipAddress) + " " + syncController.getStatus();
	    	ipTextView.setText(msg);
        }
	}

	@Override
	protected void onPause() {
        // Skipped while a picker result is pending, so leaving for the system picker keeps the
        // wake lock and the connection.
        if(!awaitingResult) {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            if(syncController != null)
                syncController.stopConnecting();
        }
		super.onPause();
	}
	
    @SuppressLint("WakelockTimeout")
    @Override
	protected void onResume() {
		super.onResume();
        if(!awaitingResult) {
            if (wakeLock != null && !wakeLock.isHeld())
                AppUtils.acquireWakeLock(wakeLock);

            // Listens again only where a session was started (it has a status), not behind the
            // USB debugging dialog.
            if (syncController != null && syncController.getStatus() != null)
                syncController.startConnecting();
        }
        // Cleared after the check, so only the single pause and resume around the picker are
        // skipped.
        awaitingResult = false;
	}

    @Override
    public void restartSession()
    {
        // When called from another thread, it reposts itself to the main thread, where
        // onBackPressed closes the screen.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::restartSession);
        } else {
            onBackPressed();
        }
    }

    @Override
    public SongDatabase getSyncSettings() {
        return app.database;
    }

    @Override
    public boolean isMaster() {
        // Reports true only once this activity is finishing.
        return isFinishing();
    }

    @Override
    public void onReconnect() {
        Intent intent = getIntent();
        // overridePendingTransition around both finish and start, together with
        // FLAG_ACTIVITY_NO_ANIMATION on the reused launch intent, makes the relaunch appear
        // without a transition.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void onCancelled()
    {
        // Does nothing when the activity is already finishing or destroyed, so a repeated call has
        // no effect; isDestroyed exists only from API 17, so older devices check only isFinishing.
        if(!isFinishing()) {
            if(!DeviceCapabilities.isApiAtLeast(17) || !isDestroyed()) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        // Errors from release are ignored so that finishing still goes ahead.
                        wakeLock.release();
                    } catch (Exception ex) {
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onRetry() {
        // Reloads the app's database, with this activity passed as the context.
        app.reloadDatabaseFrom(this, true);
    }

    @Override
    public AudioFileScanner getSongLoader() {
        return app.mediaScanner;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
