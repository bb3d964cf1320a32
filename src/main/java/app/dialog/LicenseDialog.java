/*
 * Shows the license text from a raw HTML resource and records acceptance. When opened at start-up
 * (markFromBoot before showing, kept in the saved state), it clears the licensed flag and adds a
 * cancel button. OK then sets the flag and asks MainActivity to check the license again, and
 * cancelling by back or outside touch finishes the activity. Opened otherwise, OK just closes it.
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

/** ライセンス確認ダイアログ */
public class LicenseDialog extends DialogFragment implements DialogInterface.OnClickListener {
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
        // Runs again on recreation, so the flag stays cleared until OK is pressed.
        if (fromBoot) {
            VpnPreferences prefs = new VpnPreferences(getActivity());
            prefs.setLicensed(false);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.license_title);
        InputStream stream = getActivity().getResources().openRawResource(R.raw.license);
        String license = StreamUtils.readStream(stream);
        if (license != null) {
            // Flag 0 is HtmlCompat's legacy mode; when readStream returns null the dialog shows
            // only the title and buttons.
            alertDialog.setMessage(HtmlCompat.fromHtml(license, 0));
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
        if (fromBoot) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (fromBoot) {
                VpnPreferences prefs = new VpnPreferences(getActivity());
                prefs.setLicensed(true);
                ((MainActivity)getActivity()).checkLicense();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            ((MainActivity)getActivity()).showLicenseInfo();
        }
    }
}
