/*
 * Shows a license warning with one OK button; however it is closed, onDismiss asks MainActivity to
 * show the license dialog again.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrebex.vapp.MainActivity;
import com.garrebex.vapp.R;

/**
 * ライセンスに関する警告ダイアログ
 * このダイアログが閉じられたら再度ライセンスダイアログを表示する
 */
public class LicenseWarningDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.license_warning);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        return alertDialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, including back and outside touch, lands here; getActivity() is cast to
        // MainActivity, so the host must be that activity.
        super.onDismiss(dialog);
        ((MainActivity)getActivity()).showLicenseDialog();
    }
}
