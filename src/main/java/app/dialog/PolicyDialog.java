/*
 * Shows the privacy policy from a raw HTML resource and records acceptance, and cannot be
 * dismissed by back or outside touch. When opened at start-up (markFromBoot, kept in the saved
 * state), it clears the accepted flag and adds a cancel button. OK then sets the flag and asks
 * MainActivity to check the license, while cancel ends in onCancel, which asks MainActivity to
 * show the license dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import java.io.InputStream;

import app.vpn.StreamUtils;
import app.vpn.VpnPreferences;
import com.garrebex.vapp.MainActivity;
import com.garrebex.vapp.R;

/** プライバシーポリシー確認ダイアログ */
public class PolicyDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private boolean fromBoot = false;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("isBoot", fromBoot);
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        if (b != null) {
            fromBoot = b.getBoolean("isBoot");
        }
        // Repeated on recreation, so acceptance stays cleared until OK is pressed again.
        if (fromBoot) {
            VpnPreferences prefs = new VpnPreferences(getActivity());
            prefs.setPolicyAccepted(false);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Blocks back and outside touch only; the negative button still cancels through
        // dialog.cancel() below.
        setCancelable(false);
        alertDialog.setTitle(R.string.policy_title);
        InputStream stream = getActivity().getResources().openRawResource(R.raw.policy);
        String policy = StreamUtils.readStream(stream);
        if (policy != null) {
            alertDialog.setMessage(HtmlCompat.fromHtml(policy, 0));
        }
        alertDialog.setPositiveButton(android.R.string.ok, this);
        if (fromBoot) {
            alertDialog.setNegativeButton(android.R.string.cancel, this);
        }
        return alertDialog.create();
    }

    /** 起動時かどうかのフラグをONにする */
    public void markFromBoot() {
        fromBoot = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((MainActivity)getActivity()).showLicenseDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (fromBoot) {
                VpnPreferences prefs = new VpnPreferences(getActivity());
                prefs.setPolicyAccepted(true);
                ((MainActivity)getActivity()).checkLicense();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // cancel() goes through the cancel listener that DialogFragment installs, so onCancel
            // runs next.
            dialog.cancel();
        }
    }
}
