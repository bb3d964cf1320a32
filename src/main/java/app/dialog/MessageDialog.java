/*
 * Base message dialog: the caller sets a message and optionally a title resource before showing.
 * Both are kept in the saved state, and onCreateDialog builds an alert with them and an OK button.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** メッセージダイアログの共通機能 */
public class MessageDialog extends DialogFragment {
    private int titleRes;
    private String message;

    /** デフォルトコンストラクタ */
    public MessageDialog() {
    }

    /** メッセージ設定 */
    public void setMessage(String message) {
        this.message = message;
    }

    /** タイトル設定 */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("message", message);
        // 0 means no title, so the title is saved only when set; getInt returns 0 for the missing
        // key, which gives the same result on restore.
        if (titleRes != 0) {
            bundle.putInt("title", titleRes);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        if (b != null) {
            message = b.getString("message");
            titleRes = b.getInt("title");
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        if (titleRes != 0) {
            alertDialog.setTitle(titleRes);
        }
        alertDialog.setMessage(message);
        // Subclasses that implement OnClickListener, such as ConnectErrorDialog, receive the OK
        // click; otherwise OK only closes the dialog.
        alertDialog.setPositiveButton(android.R.string.ok, this instanceof DialogInterface.OnClickListener ? (DialogInterface.OnClickListener) this : null);
        return alertDialog.create();
    }
}
