/*
 * Shows the name and host of the current VPN gateway, read from VpnPreferences, with a single OK
 * button that only closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.vpn.VpnPreferences;
import com.garrebex.vapp.R;

/** 現在の接続先サーバ情報を表示するダイアログ */
public class ConnectionInfoDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle b) {
        VpnPreferences prefs = new VpnPreferences(getActivity());
        String vngName = prefs.getVngName();
        String vngHost = prefs.getVngHost();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.info_title);
        // The name and host fill the first and second format arguments of the info_message string.
        alertDialog.setMessage(getString(R.string.info_message, vngName, vngHost));
        alertDialog.setPositiveButton(android.R.string.ok, null);
        return alertDialog.create();
    }
}
