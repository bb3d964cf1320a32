package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrebex.vapp.R;

/** バージョン情報ダイアログ */
public class VersionInfoDialog extends DialogFragment {
    /** バージョン取得 */
    private String getVersionName() {
        try {
            String packageName = getActivity().getPackageName();
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo info;
            // Android 13 and later take the flags as a PackageInfoFlags object; older versions use
            // the int overload, and 0 asks for no extra data in both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags pkgInfoFlags = PackageManager.PackageInfoFlags.of(0);
                info = packageManager.getPackageInfo(packageName, pkgInfoFlags);
            } else {
                info = packageManager.getPackageInfo(packageName, 0);
            }
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after NameNotFoundException, so the version text is formatted with an empty
        // string.
        return "";
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(R.string.info_application);
        alertDialog.setMessage(getString(R.string.info_version, getVersionName()) + "\n" + getString(R.string.copyright));
        alertDialog.setPositiveButton(android.R.string.ok, null);
        return alertDialog.create();
    }
}
