/*
 * Shows a progress message in a custom layout and ties it to a TaskHandler. The caller sets the
 * message resource and the handler before showing. When the dialog window appears, onShow calls
 * requestStop on the handler, and the optional cancel button calls requestStart. Whether that
 * button appears depends on the handler's isReady at creation time.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.vpn.TaskHandler;
import com.garrebex.vapp.R;

/** 前面プログレスダイアログ */
public class ProgressDialog extends DialogFragment implements DialogInterface.OnShowListener {
    /**
     * Not saved with the instance state. After recreation it is null, so isCancelable() falls back to the
     * superclass and the cancel button is not made visible.
     */
    private TaskHandler progressListener;
    /**
     * String resource shown as the message; it is kept in the saved state and passed straight to
     * setText, so it must name a string before the dialog is created.
     */
    private int messageRes;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("message", messageRes);
    }

    @Override
    public boolean isCancelable() {
        if (progressListener != null) {
            // With a handler, cancellability follows its isReady state rather than the fragment's
            // own flag.
            return progressListener.isReady();
        }
        return super.isCancelable();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle b) {
        if (b != null) {
            messageRes = b.getInt("message");
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View connectView = inflater.inflate(R.layout.progress_dialog_connect_and_disconnect, null);
        TextView messageView = connectView.findViewById(R.id.progress_connect_message);
        messageView.setText(messageRes);
        // The cancel button is made visible only when isCancelable() returns true.
        if (isCancelable()) {
            Button cancelButton = connectView.findViewById(R.id.progress_connect_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelConnect();
                }
            });
        }
        alertDialog.setView(connectView);
        Dialog connectDialog = alertDialog.create();
        connectDialog.setOnShowListener(this);
        return connectDialog;
    }

    /** 接続キャンセル */
    public void cancelConnect() {
        if (progressListener != null) {
            // Forwards the button press to the handler; with no handler, as after recreation, the
            // press does nothing.
            progressListener.requestStart();
        }
    }

    /** プログレスイベントの設定 */
    public void setProgressListener(TaskHandler progressListener) {
        this.progressListener = progressListener;
    }

    /** メッセージの設定 */
    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (progressListener != null) {
            // Runs each time the window is shown, after the view built in onCreateDialog is in
            // place.
            progressListener.requestStop();
        }
    }
}
