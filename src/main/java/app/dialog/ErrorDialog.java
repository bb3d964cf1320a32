/*
 * A MessageDialog whose title is preset to the error_title string in the constructor.
 */
package app.dialog;

import com.garrebex.vapp.R;

/** エラー報告専用ダイアログ */
public class ErrorDialog extends MessageDialog {
    public ErrorDialog() {
        setTitleRes(R.string.error_title);
    }
}
