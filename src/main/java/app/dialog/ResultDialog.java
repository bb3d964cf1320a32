/*
 * Reports a connection result naming the current VPN gateway from VpnPreferences. OK only closes
 * it; the neutral button opens VPN settings through VpnIntents.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.vpn.VpnIntents;
import app.vpn.VpnPreferences;
import com.garrebex.vapp.R;

/** 接続結果通知ダイアログ */
public class ResultDialog extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle b) {
        VpnPreferences prefs = new VpnPreferences(getActivity());
        String vngName = prefs.getVngName();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.result_title);
        alertDialog.setMessage(getString(R.string.result_message, vngName));
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.setNeutralButton(R.string.result_vpn, this);
        return alertDialog.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the neutral button is wired to this listener; the positive button has a null
        // listener.
        if (which == AlertDialog.BUTTON_NEUTRAL) {
            VpnIntents.openVpnSettings(getActivity());
        }
    }
}
