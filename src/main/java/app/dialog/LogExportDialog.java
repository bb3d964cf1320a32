/*
 * Lets the user pick log files from the app's files directory and mails the chosen ones.
 * onCreateDialog lists and sorts the file names and creates a matching all-false checked array,
 * which the multi-choice callback keeps in step with the list. On OK, sendLogs joins each checked,
 * readable file under a header line into one mail body. With no files there is only a message and
 * an OK button that does nothing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import app.vpn.LogFiles;
import com.garrebex.vapp.R;

/** ログ送信確認ダイアログ */
public class LogExportDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    /** 対象ログの送信 */
    private void sendLogs() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < fileNames.length; i ++) {
            if (checked[i]) {
                String fileContent = LogFiles.readLogFile(getActivity(), fileNames[i]);
                if (fileContent != null) {
                    // Example: with a.log and c.log checked, the body is a newline, "----- a.log",
                    // a newline, a.log's contents, then the same for c.log; a file whose read
                    // returns null gets no header either.
                    stringBuffer.append(String.format("\n----- %1$s\n", fileNames[i]));
                    stringBuffer.append(fileContent);
                }
            }
        }
        // Nothing checked, or nothing readable, means no mail is started.
        if (stringBuffer.length() == 0) {
            return;
        }
        String body = stringBuffer.toString();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(getString(R.string.support_mail)));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(intent);
    }

    /**
     * Both arrays are rebuilt on every onCreateDialog and not saved, so the selection starts empty
     * after recreation.
     */
    private String [] fileNames;
    private boolean [] checked;

    @Override
    public Dialog onCreateDialog(Bundle b) {
        Context context = getActivity();
        fileNames = context.getFilesDir().list();
        AlertDialog.Builder alertDialog;
        if (fileNames == null || fileNames.length == 0) {
            alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(R.string.log_nothing);
            alertDialog.setPositiveButton(android.R.string.ok, null);
        } else {
            Arrays.sort(fileNames);
            checked = new boolean[fileNames.length];
            Arrays.fill(checked, false);
            alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.log_select);
            alertDialog.setMultiChoiceItems(fileNames, checked, this);
            alertDialog.setPositiveButton(android.R.string.ok, this);
            alertDialog.setNegativeButton(android.R.string.cancel, null);
        }
        return alertDialog.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendLogs();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
