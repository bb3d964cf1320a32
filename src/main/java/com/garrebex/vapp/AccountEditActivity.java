/*
 * Form to add or edit one VPN account; the INDEX extra picks the mode, with -1 for add and
 * otherwise an index into the store's account list. The save button runs validateInput, which
 * returns the string resource of the first problem or 0. On 0, saveAccount writes the account and
 * the activity finishes; otherwise an ErrorDialog shows and the form stays open. Fields, index and
 * checkbox survive recreation through onSaveInstanceState and onCreate, and `filled` keeps
 * onResume from overwriting them with stored values. In passwordless debug mode the password field
 * is hidden, and the password is then neither checked nor stored.
 */
package com.garrebex.vapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialog.ErrorDialog;
import app.vpn.DebugFlags;
import app.vpn.InputValidator;
import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;

import java.util.List;

public class AccountEditActivity extends AppCompatActivity
implements View.OnClickListener {
	/**
	 * INDEX and USERID serve both as intent extras and as saved-state keys; ACCOUNT, PASSWORD and
	 * DEFAULT are saved-state keys only.
	 */
	public static final String INDEX = "com.garrebex.vapp.extra.INDEX";
	public static final String USERID = "com.garrebex.vapp.extra.USERID";
	private static final String ACCOUNT = "com.garrebex.vapp.extra.ACCOUNT";
	private static final String PASSWORD = "com.garrebex.vapp.extra.PASSWORD";
	private static final String DEFAULT = "com.garrebex.vapp.extra.DEFAULT";

	private EditText accountInput;
	private EditText userIdInput;
	private EditText passwordInput;
	private CheckBox defaultCheckBox;

	/**
	 * -1 for a new account, otherwise the position of the edited account in the store's list.
	 */
	private int index;
	private VpnPreferences accountStore;
	/** True once the fields hold the account, restored or read from the store. */
	private boolean filled;

	/**
	 * The index is passed to the store as it is, including -1 for a new account; the password is
	 * null when its field is hidden. An unchecked box does not clear an existing default.
	 */
	private void saveAccount() {
		String account = accountInput.getText().toString();
		String userId = userIdInput.getText().toString();
		String password = null;

		if (passwordInput.getVisibility() == View.VISIBLE)
			password = passwordInput.getText().toString();

		VpnAccount vpnAccount = new VpnAccount(account, userId, password);
		accountStore.saveAccount(index, vpnAccount);

		if (defaultCheckBox.isChecked())
			accountStore.setDefaultAccount(userId);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: empty name, empty user id,
	 * invalid e-mail, clash with another account, then the password. For example, an empty name
	 * with a bad e-mail reports only input_account.
	 */
	private int validateInput() {
		String account = accountInput.getText().toString();
		String userId = userIdInput.getText().toString();

		if (TextUtils.isEmpty(account))
			return R.string.input_account;

		if (TextUtils.isEmpty(userId))
			return R.string.input_userid;

		if (!InputValidator.isValidEmail(userId))
			return R.string.error_email;

		List<VpnAccount> accounts = accountStore.getAccounts();
		// The entry at index is skipped so an edited account does not clash with itself; in add
		// mode index is -1, so every stored account is compared. For each entry the name is
		// checked before the user id.
		for (int i = 0; i < accounts.size(); i++) {
			if (i == index)
				continue;

			VpnAccount listItem = accounts.get(i);
			if (listItem.account.equals(account))
				return R.string.already_account;

			if (listItem.userId.equals(userId))
				return R.string.already_userid;
		}

		// Password rules apply only when the field is shown.
		if (passwordInput.getVisibility() == View.VISIBLE) {
			String password = passwordInput.getText().toString();

			if (TextUtils.isEmpty(password))
				return R.string.input_password;

			if (!InputValidator.isValidPassword(password))
				return R.string.error_password;
		}

		return 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button1:
			int error = validateInput();
			// On success there is no break, so control falls into button2's case and finish closes
			// the form; on error the break keeps the form open.
			if (error == 0) {
				saveAccount();
			} else {
				ErrorDialog dialog = new ErrorDialog();
				dialog.setMessage(getString(error));
				dialog.show(getSupportFragmentManager(), "error");
				break;
			}
		case R.id.button2:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_account_edit);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		accountInput = findViewById(R.id.account);
		userIdInput = findViewById(R.id.userid);
		passwordInput = findViewById(R.id.password);
		defaultCheckBox = findViewById(R.id.defaults);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);

		// With the field GONE, both validateInput and saveAccount skip the password.
		if (DebugFlags.isPasswordless(this))
			passwordInput.setVisibility(View.GONE);

		accountStore = new VpnPreferences(this);

		if (state != null) {
			// recover
			filled = true;
			index = state.getInt(INDEX);
			accountInput.setText(state.getString(ACCOUNT));
			userIdInput.setText(state.getString(USERID));
			passwordInput.setText(state.getString(PASSWORD));
			defaultCheckBox.setChecked(state.getBoolean(DEFAULT));
		} else {
			// start
			Intent intent = getIntent();
			// Without the extra the default of -1 selects add mode.
			index = intent.getIntExtra(INDEX, -1);
			String userId = intent.getStringExtra(USERID);
			if (userId != null)
				userIdInput.setText(userId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// In add mode with no stored accounts, the new account will be the only one, so the box is
		// forced checked and locked; otherwise the early return leaves the box as the user set it.
		if (index < 0) {
			// add account
			setTitle(R.string.account_add);
			List<VpnAccount> accounts = accountStore.getAccounts();
			if (accounts.size() != 0)
				return;
		} else {
			// edit account
			setTitle(R.string.account_edit);
			// In edit mode the fields are filled from the store once, so later resumes keep the
			// user's edits.
			VpnAccount account = accountStore.getAccount(index);
			if (!filled) {
				accountInput.setText(account.account);
				userIdInput.setText(account.userId);
				if (passwordInput.getVisibility() == View.VISIBLE)
					passwordInput.setText(account.password);
				filled = true;
			}
			// In edit mode the box is locked checked only when this account is already the
			// default, so the default cannot be unset here.
			String defaults = accountStore.getDefaultAccount();
			if (!defaults.equals(account.userId))
				return;
		}

		defaultCheckBox.setChecked(true);
		defaultCheckBox.setEnabled(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(INDEX, index);
		outState.putString(ACCOUNT, accountInput.getText().toString());
		outState.putString(USERID, userIdInput.getText().toString());
		// The password text is saved even when its field is hidden.
		outState.putString(PASSWORD, passwordInput.getText().toString());
		outState.putBoolean(DEFAULT, defaultCheckBox.isChecked());
	}
}
