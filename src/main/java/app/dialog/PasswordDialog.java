/*
 * Prompts for a password in a single text field and hands it to a PasswordCallback on OK. The soft
 * keyboard is shown from onShow once the dialog window is up, and hidden on OK, on Cancel and on
 * every dismissal. The callback is set with setCallback before showing and is not kept in the
 * saved state, so a recreated dialog submits nothing.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garrebex.vapp.R;

/** パスワード入力ダイアログ */
public class PasswordDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /** コールバックインターフェイス */
    public interface PasswordCallback {
        /** パスワードが入力された */
        void submit(CharSequence password);
    }

    /** キーボードを隠す */
    private void hideKeyboard() {
        Context context = getActivity();
        if (context != null) {
            // Both keyboard helpers stop quietly when the fragment has no activity, the dialog
            // does not exist yet, or no view has focus, since the input method works from a
            // focused view or its window token.
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            Dialog dialog = getDialog();
            if (dialog != null) {
                View focus = dialog.getCurrentFocus();
                if (focus != null) {
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
    }

    /** キーボードを表示 */
    private void showKeyboard() {
        Context context = getActivity();
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            Dialog dialog = getDialog();
            if (dialog != null) {
                View focus = dialog.getCurrentFocus();
                if (focus != null) {
                    inputMethodManager.showSoftInput(focus, 0);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle b) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout's root is the EditText itself, so it is cast directly and used as the whole
        // dialog view.
        passwordField = (EditText)inflater.inflate(R.layout.password, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.input_password);
        alertDialog.setView(passwordField);
        alertDialog.setPositiveButton(android.R.string.ok, this);
        alertDialog.setNegativeButton(android.R.string.cancel, this);
        Dialog dialog = alertDialog.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    private EditText passwordField;
    private PasswordCallback callback;

    /** コールバック設定 */
    public void setCallback(PasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            hideKeyboard();
            if (callback != null) {
                // The text is passed as the field's CharSequence; an empty field still submits an
                // empty value.
                callback.submit(passwordField.getText());
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            hideKeyboard();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        hideKeyboard();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Runs once the window is shown, when the dialog can report a focused view for
        // showSoftInput.
        showKeyboard();
    }
}
