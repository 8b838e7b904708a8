/*
 * Collects an IPv4 address in four numeric fields and hands the dotted string to an
 * AddressListener on OK. The dialog is the text watcher for all four fields: it clamps each one to
 * 0 to 255 and enables OK only when every field has text. Field values come from the named
 * SharedPreferences first, with the supplied address or a fixed default as fallback. onOk saves
 * them there again, so the last entered address wins over initialAddress.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class IpAddressDialog extends DialogBase implements TextWatcher {

    EditText ip1Field;
    EditText ip2Field;
    EditText ip3Field;
    EditText ip4Field;

    Button okButton;

    AddressListener listener;

    String initialAddress;
    /**
     * When true, the last octet of initialAddress is replaced with 0 before it is used as a
     * default.
     */
    boolean zeroLastOctet;
    String prefsName;

    public IpAddressDialog(Context context, AddressListener listener, String initialAddress, boolean zeroLastOctet, String prefsName) {
        super(context, LayoutIds.ip_address_dialog);
        this.listener = listener;
        this.initialAddress = initialAddress;
        this.zeroLastOctet = zeroLastOctet;
        this.prefsName = prefsName;
    }

    @Override
    protected void setupContent(View parent, AlertDialog.Builder b) {
        ip1Field = (EditText) parent.findViewById(ViewIds.ipField1);
        ip2Field = (EditText) parent.findViewById(ViewIds.ipField2);
        ip3Field = (EditText) parent.findViewById(ViewIds.ipField3);
        ip4Field = (EditText) parent.findViewById(ViewIds.ipField4);

        ip1Field.addTextChangedListener(this);
        ip2Field.addTextChangedListener(this);
        ip3Field.addTextChangedListener(this);
        ip4Field.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        int val = AppUtils.parseIntOrDefault(s.toString(), 10);
        // A value below 0 becomes 0 and one above 255 becomes 255. Replacing the text calls this
        // watcher again, but the new value is in range, so it stops there.
        if (val < 0) {
            s.replace(0, s.length(), "0");
        } else if (val > 255) {
            s.replace(0, s.length(), "255");
        }

        // All four fields share this watcher, so the OK state is recomputed from every field on
        // each edit.
        okButton.setEnabled(ip1Field.length() > 0 && ip2Field.length() > 0 && ip3Field.length() > 0
            && ip4Field.length() > 0);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.enter_server_ip);
    }

    @Override
    protected void onShown() {
        // okButton must be set before the setText calls below, because each of them fires
        // afterTextChanged, which uses it.
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        String[] octets = null;
        if (initialAddress != null) {
            try {
                EditText[] fields = { ip1Field, ip2Field, ip3Field, ip4Field };
                octets = initialAddress.split("\\.");

                if (zeroLastOctet) {
                    octets[octets.length - 1] = "0";
                }
            } catch (Exception e) {
            }
        }

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // A saved value for the key takes precedence; initialAddress only fills fields that have
        // never been saved.
        ip1Field.setText(prefs.getString("ip1", (octets != null && octets.length > 0) ? octets[0] : "192"));
        ip2Field.setText(prefs.getString("ip2", (octets != null && octets.length > 1) ? octets[1] : "168"));
        ip3Field.setText(prefs.getString("ip3", (octets != null && octets.length > 2) ? octets[2] : "1"));
        ip4Field.setText(prefs.getString("ip4", (octets != null && octets.length > 3) ? octets[3] : "0"));
    }

    @Override
    protected void onOk() {
        if (listener != null) {
            // Fields are joined as typed with dots, e.g. 192, 168, 1 and 20 give 192.168.1.20.
            listener.onAddressChosen(ip1Field.getText().toString() + "." + ip2Field.getText().toString()
                + "." + ip3Field.getText().toString() + "." + ip4Field.getText().toString());
        }

        // Saved after the listener is notified, so the next dialog using the same prefsName opens
        // with this address.
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE).edit();
        editor.putString("ip1", ip1Field.getText().toString());
        editor.putString("ip2", ip2Field.getText().toString());
        editor.putString("ip3", ip3Field.getText().toString());
        editor.putString("ip4", ip4Field.getText().toString());
        AppUtils.applyPreferences(editor);
    }

    public interface AddressListener {
        void onAddressChosen(String address);
    }
}
