/*
 * Asks for confirmation and, on OK, reads the Android ID through DeviceIdHelper and stores it as
 * the device ID in VpnPreferences. When no ID can be read, nothing is stored and an ErrorDialog
 * with the error_device_id message is shown instead.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import app.vpn.DeviceIdHelper;
import app.vpn.VpnPreferences;
import com.garrebex.vapp.R;

/** デバイスID生成確認ダイアログ */
public class DeviceIdDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /** デバイスID生成 */
    private void generateDeviceId() {
        VpnPreferences prefs = new VpnPreferences(getActivity());
        String deviceId = DeviceIdHelper.getAndroidId(getActivity());
        // TextUtils.isEmpty treats both null and an empty string as a failure to obtain an ID.
        if (!TextUtils.isEmpty(deviceId)) {
            prefs.setDeviceId(deviceId);
        } else {
            ErrorDialog errorDialog = new ErrorDialog();
            errorDialog.setMessage(getString(R.string.error_device_id));
            // Shown through the parent fragment manager, the one hosting this dialog, under the
            // tag "dialog".
            errorDialog.show(getParentFragmentManager(), "dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.devid_generate);
        alertDialog.setPositiveButton(android.R.string.ok, this);
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        return alertDialog.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            generateDeviceId();
        }
    }
}
