/*
 * Asks the user to confirm deleting one stored VPN account and deletes it on OK. The caller sets
 * the account index with setSelectedIndex before showing, and the index survives recreation
 * through the saved state. onCreateDialog reads the account at that index to fill the title and to
 * note whether it is the current default, which deleteAccount uses later.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.vpn.VpnPreferences;
import com.garrebex.vapp.R;

/** アカウント削除確認ダイアログ */
public class AccountDeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /** アカウント削除 */
    private void deleteAccount() {
        // Relies on the isDefault flag worked out in onCreateDialog. If the deleted account was the
        // default, the first remaining account becomes the default, or null when none is left.
        VpnPreferences prefs = new VpnPreferences(getActivity());
        // Removal runs first so that the size check and getAccount(0) below see the list as it is
        // after the deletion.
        prefs.removeAccountsFrom(selectedIndex);
        if (isDefault) {
            prefs.setDefaultAccount(prefs.getAccounts().size() > 0 ? prefs.getAccount(0).userId : null);
        }
    }

    /**
     * Index into the stored account list; -1 until setSelectedIndex or the saved state supplies
     * one.
     */
    private int selectedIndex = -1;
    /**
     * Worked out again each time the dialog is created, so it is not saved.
     */
    private boolean isDefault = false;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("index", selectedIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        if (b != null) {
            selectedIndex = b.getInt("index");
        }
        VpnPreferences prefs = new VpnPreferences(getActivity());
        VpnPreferences.VpnAccount account = prefs.getAccount(selectedIndex);
        isDefault = prefs.getDefaultAccount().equals(account.userId);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(account.account);
        alertDialog.setMessage(R.string.account_delete_confirm);
        alertDialog.setPositiveButton(android.R.string.ok, this);
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        return alertDialog.create();
    }

    /** 削除するアカウントのインデックス設定 */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteAccount();
        }
    }
}
