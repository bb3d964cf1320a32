/*
 * Drives the home tab: it takes an account from a spinner, checks the user id and password, and
 * starts a connection in one of two modes chosen by DebugFlags.isVncAllowed. In one mode it calls
 * MainActivity.connect and disconnect directly and shows only the connect button. In the other
 * mode it shows a "progress" dialog whose ConnectCallback runs a RegisterTask and turns the result
 * code into a result or error dialog. MainActivity reports status through refresh, which opens or
 * closes that dialog only when the status number changes. The password and the last seen status
 * survive recreation through the saved instance state.
 */
package com.garrebex.vapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialog.ConnectErrorDialog;
import app.dialog.ConnectionInfoDialog;
import app.dialog.ErrorDialog;
import app.dialog.PasswordDialog;
import app.dialog.ProgressDialog;
import app.dialog.ResultDialog;

import app.vng.RegisterTask;
import app.vng.ResponseHandler;

import app.vpn.DebugFlags;
import app.vpn.InputValidator;
import app.vpn.LogFiles;
import app.vpn.TaskHandler;
import app.vpn.VpnIntents;
import app.vpn.VpnPreferences;

import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener, PasswordDialog.PasswordCallback, SharedPreferences.OnSharedPreferenceChangeListener, MainActivity.StatusListener {

	private View rootView;

	private VpnPreferences accountStore;

	private Spinner accountSpinner;

	private Button connectButton, enableButton;

	private View infoButton, shortcutButton;

	private TextView statusView;

	/**
	 * Id of the chosen account. validateAndConnect reads it from the spinner selection, and
	 * onResume uses it to reselect the matching entry.
	 */
	private String accountId;

	/**
	 * Last password that attemptConnect accepted. ConnectCallback.onStopTask reads it later, so it
	 * is also kept in the saved instance state.
	 */
	private String password;

	/**
	 * The registration in flight, or null. A non-null value stops onStopTask from launching a
	 * second one.
	 */
	private RegisterTask connectTask;

	/**
	 * Status number seen by the previous refresh, so the progress dialog is shown or dismissed
	 * only on a change.
	 */
	private int lastStatus;

	/**
	 * Receives the RegisterTask result on the main looper. Code 200 shows the result dialog and
	 * any other code goes to showSipError. It clears connectTask first, so a later onStopTask can
	 * start a new registration.
	 */
	private final class ConnectResultHandler extends ResponseHandler {

		ConnectResultHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void onResult(int code) {
			connectTask = null;
			dismissProgress();
			if (code == 200) {
				showResult();
			} else {
				showSipError(code);
			}
		}
	}

	/**
	 * Progress listener used while disconnecting. Only onStopTask acts, and only in the
	 * isVncAllowed mode, where it asks MainActivity to disconnect.
	 */
	private final class DisconnectCallback extends TaskHandler {

		DisconnectCallback(Looper looper) {
			super(looper);
		}

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public void onStartTask() {
		}

		@Override
		public void onStopTask() {
			if (DebugFlags.isVncAllowed(getActivity())) {
				((MainActivity) getActivity()).disconnect();
			}
		}
	}

	/**
	 * Progress listener used for connecting. In the isVncAllowed mode, starting the task
	 * disconnects. In the other mode, starting cancels and dismisses, and stopping launches a
	 * registration.
	 */
	private final class ConnectCallback extends TaskHandler {

		ConnectCallback(Looper looper) {
			super(looper);
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void onStartTask() {
			if (DebugFlags.isVncAllowed(getActivity())) {
				((MainActivity) getActivity()).disconnect();
			} else {
				// Cancels any pending registration before a new run and closes the progress dialog.
				if (connectTask != null) {
					connectTask.cancel(true);
					connectTask = null;
				}
				dismissProgress();
			}
		}

		@Override
		public void onStopTask() {
			if (!DebugFlags.isVncAllowed(getActivity())) {
				if (connectTask == null) {
					ResponseHandler handler = new ConnectResultHandler(Looper.getMainLooper());
					connectTask = new RegisterTask(getActivity(), handler);
					// Sends accountId, the stored password and the device id. The result returns
					// through ConnectResultHandler, which resets connectTask.
					connectTask.execute(accountId, password, accountStore.getDeviceId());
				}
			}
		}
	}

	/**
	 * An invalid password shows an error and stops here. In the isVncAllowed mode an empty
	 * password gets error_empty and any other invalid one gets error_password; the other mode
	 * always uses error_password. A valid password is stored before connecting because
	 * ConnectCallback reads the field, not this argument.
	 */
	private void attemptConnect(String password) {
		if (!InputValidator.isValidPassword(password)) {
			if (DebugFlags.isVncAllowed(getActivity())) {
				ErrorDialog dialog;
				int resId = R.string.error_password;
				if (TextUtils.isEmpty(password)) {
					dialog = new ErrorDialog();
					resId = R.string.error_empty;
				} else {
					dialog = new ErrorDialog();
				}
				dialog.setMessage(getString(resId));
				dialog.show(getParentFragmentManager(), "error");
			} else {
				ConnectErrorDialog dialog = new ConnectErrorDialog();
				dialog.setMessage(getString(R.string.error_password));
				dialog.show(getParentFragmentManager(), "invalid");
			}
		} else {
			this.password = password;
			if (DebugFlags.isVncAllowed(getActivity())) {
				// Old app logs are removed before each direct connect.
				LogFiles.deleteOldLogs(getActivity(), LogFiles.LogType.APPLOG);
				((MainActivity) getActivity()).connect(accountId, this.password, accountStore.getDeviceId());
			} else {
				showProgress(R.string.vpn_connecting,
						new ConnectCallback(Looper.getMainLooper()));
			}
		}
	}

	@Override
	public void submit(CharSequence input) {
		// PasswordDialog calls this with the text the user typed.
		attemptConnect(input.toString());
	}

	// status: 0 = idle, 1 = connecting, 2 = connected
	@Override
	public void refresh() {
		MainActivity act = (MainActivity) getActivity();
		switch (act.status) {
		// Status 0 or 2 closes a progress dialog left from connecting, and status 1 opens one.
		// Both happen only while resumed and only on a change. For example, lastStatus 0 with
		// status 1 shows the dialog once, and a second refresh at status 1 does nothing.
		case 2:
		case 0:
			if (isResumed()) {
				if (lastStatus != act.status) {
					dismissProgress();
				}
			}
			break;
		case 1:
			if (isResumed()) {
				if (lastStatus != act.status) {
					showProgress(R.string.vpn_connecting, new ConnectCallback(Looper.getMainLooper()));
				}
			}
			break;
		default:
			break;
		}
		// Stored whether or not the fragment is resumed, so a change seen while paused does not
		// open or close the dialog later.
		lastStatus = act.status;
		// The label reads connect only at status 0, and disconnect at 1 and 2.
		if (DebugFlags.isVncAllowed(getActivity())) {
			if (lastStatus == 0) {
				connectButton.setText(R.string.vpn_connect);
			} else {
				connectButton.setText(R.string.vpn_disconnect);
			}
		} else {
			// Only this mode has the options menu; its copy item follows the info button below.
			act.invalidateOptionsMenu();
		}
		statusView.setText(MainActivity.getStatusText());
		// Enabled only once getVngTime returns a value.
		infoButton.setEnabled(accountStore.getVngTime() != null);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.vpn_connect:
		case R.id.vpn_enable:
			// Both buttons share this path. In the isVncAllowed mode a non-zero status turns the
			// tap into a disconnect request; in the other mode every tap validates and connects.
			if (DebugFlags.isVncAllowed(getActivity()) && ((MainActivity) getActivity()).status != 0) {
				requestDisconnect();
			} else {
				validateAndConnect();
			}
			break;
		case R.id.vpn_informantion:
			showInformation();
			break;
		case R.id.vpn_shortcut:
			VpnIntents.openVpnSettings(getActivity());
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the dialog by its tag, so it also closes one shown before the fragment was recreated.
	 * With no dialog showing it does nothing.
	 */
	private void dismissProgress() {
		Fragment progress = getParentFragmentManager().findFragmentByTag("progress");
		if (progress != null) {
			((DialogFragment) progress).dismiss();
		}
	}

	private void validateAndConnect() {
		// An open password or progress dialog means a connect is already under way, so a repeated
		// tap returns without opening a second dialog.
		if (getParentFragmentManager().findFragmentByTag("password") != null) {
			return;
		}
		if (getParentFragmentManager().findFragmentByTag("progress") != null) {
			return;
		}
		String password = null;
		// With no accounts the spinner holds only a placeholder, so it is not read. accountId is
		// cleared instead, which leads to the input_userid message.
		if (accountStore.getAccounts().size() != 0) {
			VpnPreferences.VpnAccount account = (VpnPreferences.VpnAccount) accountSpinner.getSelectedItem();
			accountId = account.userId;
			password = account.password;
		} else {
			accountId = null;
		}
		ConnectErrorDialog dialog = null;
		// -1 marks that no message has been chosen. A dialog is shown only when both a dialog and
		// a message id are set.
		int resId = -1;
		if (TextUtils.isEmpty(accountId)) {
			dialog = new ConnectErrorDialog();
			resId = R.string.input_userid;
		} else if (!InputValidator.isValidEmail(accountId)) {
			dialog = new ConnectErrorDialog();
			resId = R.string.error_email;
		} else {
			// A stored password connects at once. Without one, the isVncAllowed mode asks for it
			// with PasswordDialog, whose reply arrives in submit; the other mode reports
			// input_password.
			if (!TextUtils.isEmpty(password)) {
				attemptConnect(password);
			} else if (DebugFlags.isVncAllowed(getActivity())) {
				PasswordDialog dlg = new PasswordDialog();
				dlg.setCallback(this);
				dlg.show(getParentFragmentManager(), "password");
			} else {
				dialog = new ConnectErrorDialog();
				resId = R.string.input_password;
			}
		}
		if (dialog != null && resId != -1) {
			dialog.setMessage(getString(resId));
			dialog.show(getParentFragmentManager(), "invalid");
		}
	}

	private void requestDisconnect() {
		// Only the isVncAllowed mode has a disconnect; in the other mode this does nothing.
		if (DebugFlags.isVncAllowed(getActivity())) {
			showProgress(R.string.vpn_disconnecting,
					new DisconnectCallback(Looper.getMainLooper()));
		}
	}

	/**
	 * Registration result codes mapped to message ids; code 0 maps to error_sip_timeout.
	 */
	private SparseIntArray errorMessages = new SparseIntArray() {
		{
			put(0, R.string.error_sip_timeout);
			put(403, R.string.error_sip_403);
			put(404, R.string.error_sip_404);
			put(407, R.string.error_sip_407);
			put(486, R.string.error_sip_486);
		}
	};

	private void showSipError(int code) {
		// SparseIntArray.get returns 0 for a missing key, so any unlisted code, such as 500, falls
		// back to error_sip_others.
		int resId = errorMessages.get(code);
		if (resId == 0) {
			resId = R.string.error_sip_others;
		}
		ErrorDialog dialog = new ErrorDialog();
		dialog.setMessage(getString(resId));
		dialog.show(getParentFragmentManager(), "error");
	}

	private void showInformation() {
		ConnectionInfoDialog dialog = new ConnectionInfoDialog();
		dialog.show(getParentFragmentManager(), "information");
	}

	private void showProgress(int messageId, TaskHandler listener) {
		ProgressDialog dialog = new ProgressDialog();
		dialog.setProgressListener(listener);
		dialog.setMessageRes(messageId);
		// The "progress" tag is what dismissProgress, validateAndConnect and onResume look up.
		dialog.show(getParentFragmentManager(), "progress");
	}

	private void showResult() {
		ResultDialog dialog = new ResultDialog();
		dialog.show(getParentFragmentManager(), "result");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);
		MenuItem item = menu.findItem(R.id.copy);
		// The copy item uses the same test as the info button: it is enabled only when getVngTime
		// returns a value.
		item.setEnabled(accountStore.getVngTime() != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		int resId = -1;
		switch (id) {
		case R.id.delete:
			accountStore.clearClipboard();
			resId = R.string.clip_clear;
			break;
		case R.id.copy:
			accountStore.copyVngPskToClipboard();
			resId = R.string.clip_copy;
			break;
		default:
			break;
		}
		// Items handled here show a toast and return true. A resId still at -1 means the item is
		// not handled here, so it goes to the superclass.
		if (resId != -1) {
			Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG)
					.show();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		accountStore = new VpnPreferences(getActivity());
		// Both listeners are removed in onDestroyView.
		accountStore.registerPrefsListener(this);
		MainActivity.setStatusListener(this);

		rootView = inflater.inflate(R.layout.home, container, false);
		accountSpinner = rootView.findViewById(R.id.vpn_account);
		connectButton = rootView.findViewById(R.id.vpn_connect);
		enableButton = rootView.findViewById(R.id.vpn_enable);
		infoButton = rootView.findViewById(R.id.vpn_informantion);
		shortcutButton = rootView.findViewById(R.id.vpn_shortcut);
		statusView = rootView.findViewById(R.id.vpn_status);

		connectButton.setOnClickListener(this);
		enableButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		shortcutButton.setOnClickListener(this);

		// The isVncAllowed mode shows only the connect button. The other mode hides it, shows the
		// enable, information and shortcut buttons, and turns on the options menu.
		if (DebugFlags.isVncAllowed(getActivity())) {
			enableButton.setVisibility(View.GONE);
			infoButton.setVisibility(View.GONE);
			shortcutButton.setVisibility(View.GONE);
		} else {
			connectButton.setVisibility(View.GONE);
			setHasOptionsMenu(true);
		}

		// Starting choice for the spinner. onResume falls back to the first account when no entry
		// matches.
		accountId = accountStore.getDefaultAccount();

		// Restores the password for a pending ConnectCallback and the status, so refresh does not
		// reopen a dialog it has already handled.
		if (savedInstanceState != null) {
			password = savedInstanceState.getString("password");
			lastStatus = savedInstanceState.getInt("lastStatus");
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		accountStore.unregisterPrefsListener(this);
		MainActivity.setStatusListener(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Remembers the selected account so onResume can reselect it.
		if (accountStore.getAccounts().size() != 0) {
			VpnPreferences.VpnAccount account = (VpnPreferences.VpnAccount) accountSpinner.getSelectedItem();
			accountId = account.userId;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
		List<VpnPreferences.VpnAccount> accounts = accountStore.getAccounts();
		// The adapter is rebuilt on each resume, so changes to the account list since the last
		// pause show up.
		ArrayAdapter<VpnPreferences.VpnAccount> adapter = new ArrayAdapter<VpnPreferences.VpnAccount>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (accounts.size() != 0) {
			int select = -1;
			for (int i = 0; i < accounts.size(); i++) {
				VpnPreferences.VpnAccount account = accounts.get(i);
				adapter.add(account);
				if (account.userId.equals(accountId)) {
					select = i;
				}
			}
			accountSpinner.setAdapter(adapter);
			accountSpinner.setEnabled(true);
			// With no match the spinner stays at its first position, and accountId is set to that
			// account so the two agree.
			if (select != -1) {
				accountSpinner.setSelection(select);
			} else {
				accountId = accounts.get(0).userId;
			}
		} else {
			// A placeholder entry showing account_nothing, with the spinner disabled.
			// validateAndConnect never reads it because it checks the account count first.
			VpnPreferences.VpnAccount account = new VpnPreferences.VpnAccount();
			account.account = getActivity().getString(R.string.account_nothing);
			adapter.add(account);
			accountSpinner.setAdapter(adapter);
			accountSpinner.setEnabled(false);
		}
		// A progress dialog that outlived a recreation still holds a listener from the previous
		// fragment instance, so it gets a new ConnectCallback bound to this one.
		Fragment progress = getParentFragmentManager().findFragmentByTag("progress");
		if (progress != null) {
			((ProgressDialog) progress).setProgressListener(new ConnectCallback(Looper.getMainLooper()));
		} else {
			// Auto start runs only when no progress dialog is open. consumeAutoStart clears the
			// flag, so it runs at most once per flag set.
			if (MainActivity.consumeAutoStart()) {
				validateAndConnect();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("password", password);
		outState.putInt("lastStatus", lastStatus);
	}
}
