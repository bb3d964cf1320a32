/*
 * An error dialog whose OK button switches the main screen to tab 1; MessageDialog wires the
 * button here because this class implements OnClickListener.
 */
package app.dialog;

import android.content.DialogInterface;

import com.garrebex.vapp.MainActivity;

/** エラー報告ダイアログ（クリック時にタブ1を選択） */
public class ConnectErrorDialog extends ErrorDialog implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity)getActivity()).selectTab(1);
    }
}
