/*
 * Shows the stored device ID and, on OK, starts a send-to activity whose body is that ID. The
 * target URI comes from the support_mail string resource. The ID is read again from VpnPreferences
 * when sending, not carried over from the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.vpn.VpnPreferences;
import com.garrebex.vapp.R;

/** サポート窓口連絡専用ダイアログ */
public class SupportMailDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /** サポートへの連絡を実行 */
    private void sendSupportMail() {
        VpnPreferences prefs = new VpnPreferences(getActivity());
        String deviceId = prefs.getDeviceId();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(getString(R.string.support_mail)));
        // With ACTION_SENDTO, only apps that handle the support_mail URI are offered; the ID goes
        // in as plain text.
        intent.putExtra(Intent.EXTRA_TEXT, deviceId);
        startActivity(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        VpnPreferences prefs = new VpnPreferences(getActivity());
        String deviceId = prefs.getDeviceId();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.devid_message, deviceId));
        alertDialog.setPositiveButton(android.R.string.ok, this);
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        return alertDialog.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendSupportMail();
        }
    }
}
