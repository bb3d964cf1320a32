/*
 * Tells the user the app was upgraded; however the dialog is closed, onDismiss asks MainActivity
 * to run its license check again.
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
 * アプリがアップグレードされたことを通知するダイアログ
 * このダイアログが閉じられたら再度ライセンスチェックを行う
 */
public class UpgradeDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.upgrade_message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        return alertDialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity() is cast to MainActivity, so this dialog must be shown from that activity.
        super.onDismiss(dialog);
        ((MainActivity)getActivity()).checkLicense();
    }
}
