/*
 * Ties an account settings screen to VpnPreferences. onCreateView inflates the layout and creates
 * the preferences object. onResume fills the account spinner and check boxes from stored values
 * and only then attaches listeners, and onPause detaches them and saves the debug host. Widget
 * callbacks write each choice straight back to the preferences, while the preference-change
 * callback keeps the device-ID box in step with changes made elsewhere during the resumed period.
 * A static helper separately turns an incoming account link into a start of AccountActivity.
 */
package app.settingsui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.DeviceIdDialog;
import app.vpn.DebugFlags;
import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;

import com.garrebex.vapp.AccountActivity;
import com.garrebex.vapp.R;

import java.util.List;

/**
 * The fragment is its own listener for four callback kinds, so the shared handlers tell sources
 * apart by view ID.
 */
public class AccountSettingsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private Spinner accountSpinner;
    private CheckBox deviceIdCheckBox;
    private CheckBox autostartCheckBox;
    private CheckBox loggingCheckBox;
    private VpnPreferences appSettings;
    /**
     * Used only when debug mode is on; otherwise it stays hidden and its text is never saved.
     */
    private EditText editDebugHost;

    /**
     * Returns true only when it has started AccountActivity. The link needs the expected
     * authority, a first path segment of vapp, a second segment that is absent, empty or set, and
     * a non-empty userid query parameter. For example, /vapp/set?userid=abc and /vapp?userid=abc
     * both start AccountActivity with abc, while /vapp/delete?userid=abc returns false.
     */
    public static boolean handleAccountLink(Context context, Intent intent) {
        // アカウント設定用のリンクならユーザーIDを登録する
        Uri uri = intent.getData();
        if (uri != null && "accounts.service.example".equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            String service = segments.size() > 0 ? segments.get(0) : null;
            if (!TextUtils.isEmpty(service) && service.equals("vapp")) {
                String command = segments.size() > 1 ? segments.get(1) : null;
                if (TextUtils.isEmpty(command) || command.equals("set")) {
                    String userId = uri.getQueryParameter("userid");
                    if (!TextUtils.isEmpty(userId)) {
                        AccountActivity.start(context, userId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes every registration onResume makes, so widget and preference callbacks stop reaching
        // this fragment until onResume runs again.
        appSettings.unregisterPrefsListener(this);
        accountSpinner.setOnItemSelectedListener(null);
        deviceIdCheckBox.setOnClickListener(null);
        autostartCheckBox.setOnCheckedChangeListener(null);
        loggingCheckBox.setOnCheckedChangeListener(null);

        // The debug host is saved from whatever the field holds, and only in debug mode, matching
        // onResume, which shows the field only then.
        if(DebugFlags.isDebugMode(getActivity())) {
            appSettings.setDebugHost(editDebugHost.getText().toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is rebuilt from stored accounts on every onResume, so accounts added in
        // AccountActivity appear on return.
        List<VpnAccount> accounts = appSettings.getAccounts();

        ArrayAdapter<VpnAccount> adapter = new ArrayAdapter<VpnAccount>(
                getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With no stored accounts, the else branch shows a single label-only placeholder and
        // disables the spinner so it cannot be chosen.
        if (accounts.size() != 0) {
            String defaultUser = appSettings.getDefaultAccount();
            int defaultAccount = -1;
            for (int i = 0; i < accounts.size(); ++i) {
                VpnAccount account = accounts.get(i);
                adapter.add(account);
                // A null or unknown stored default matches nothing. If several accounts share the
                // same userId, the last match wins.
                if (account.userId.equals(defaultUser)) {
                    defaultAccount = i;
                }
            }
            accountSpinner.setAdapter(adapter);
            accountSpinner.setEnabled(true);
            // With no match, the spinner stays on position 0, and the first account is stored as
            // the default so the preference agrees with what is shown.
            if (defaultAccount != -1) {
                accountSpinner.setSelection(defaultAccount);
            } else {
                appSettings.setDefaultAccount(accounts.get(0).userId);
            }
        } else {
            VpnAccount nothing = new VpnAccount();
            nothing.account = getActivity().getString(R.string.account_nothing);
            adapter.add(nothing);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setEnabled(false);
        }
        // Attached only after the adapter and selection are set, matching the detach in onPause.
        accountSpinner.setOnItemSelectedListener(this);

        // Each box is set before its listener is attached, so loading the stored value does not
        // write it straight back.
        deviceIdCheckBox.setChecked(appSettings.hasDeviceId());
        deviceIdCheckBox.setOnClickListener(this);

        autostartCheckBox.setChecked(appSettings.isAutoStart());
        autostartCheckBox.setOnCheckedChangeListener(this);

        loggingCheckBox.setChecked(appSettings.isSaveLog());
        loggingCheckBox.setOnCheckedChangeListener(this);

        if(DebugFlags.isDebugMode(getActivity())) {
            editDebugHost.setVisibility(View.VISIBLE);
            editDebugHost.setText(appSettings.getDebugHost());
        } else {
            editDebugHost.setVisibility(View.GONE);
        }

        // Registered last, so preference changes reach this fragment only once all the views hold
        // current values.
        appSettings.registerPrefsListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean isChecked) {
        // Only the autostart and logging boxes use this path. The device-ID box uses a click
        // listener so a click can be undone.
        switch (box.getId()) {
            case R.id.opt_autostart:
                appSettings.setAutoStart(isChecked);
                break;
            case R.id.opt_logging:
                appSettings.setSaveLog(isChecked);
                break;
        }
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_edit:
                AccountActivity.start(getActivity(), null);
                break;
            case R.id.opt_device_id:
                // A CheckBox has already toggled itself when onClick runs. Clearing an existing ID
                // fires the preference listener, which unchecks the box to match.
                if (appSettings.hasDeviceId()) {
                    // ユーザーはデバイス固有IDを無効にしようとしている
                    appSettings.setDeviceId(null);
                } else {
                    // デバイス固有IDがないのでチェックを戻してダイアログを表示する
                    deviceIdCheckBox.setChecked(false);
                    // The box stays unchecked until a device ID is stored; the preference listener
                    // then checks it.
                    DeviceIdDialog dialog = new DeviceIdDialog();
                    FragmentManager manager = getParentFragmentManager();
                    dialog.show(manager, "device");
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // デフォルトのアカウントIDをクリックされたアカウントIDにする
        VpnAccount account = (VpnAccount) parent.getItemAtPosition(position);
        // Also fires for the placeholder row when there are no accounts, passing that row's
        // userId, which was never set.
        appSettings.setDefaultAccount(account.userId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // SharedPreferencesのキーと値が変更されたときに呼び出される
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored, so any preference change re-reads the device-ID state. Setting the
        // box here does not loop back, because it has no checked-change listener.
        deviceIdCheckBox.setChecked(appSettings.hasDeviceId());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.configuration, container, false);
        view.findViewById(R.id.account_edit).setOnClickListener(this);
        accountSpinner = view.findViewById(R.id.account_list);
        deviceIdCheckBox = view.findViewById(R.id.opt_device_id);
        autostartCheckBox = view.findViewById(R.id.opt_autostart);
        loggingCheckBox = view.findViewById(R.id.opt_logging);
        editDebugHost = view.findViewById(R.id.opt_debug_host);

        // onPause and onResume use appSettings and the views, so they rely on this having run first.
        appSettings = new VpnPreferences(getActivity());
		return view;
	}
}
