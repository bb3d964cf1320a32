/*
 * Lists the stored VPN accounts from VpnPreferences in a RecyclerView. Each row has a menu to make
 * the account the default, edit it or delete it, and tapping a row or the add button opens
 * AccountEditActivity. The list is rebuilt in onResume and on every shared-preference change while
 * the screen is resumed. The listener is registered in onResume and removed in onPause. Row
 * positions handed to the editor and the delete dialog are indexes into the store's account list
 * as last loaded.
 */
package com.garrebex.vapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AccountDeleteDialog;
import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;

import java.util.List;

public class AccountActivity extends AppCompatActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * A non-null userId is carried as the "userid" extra, which onCreate turns into an add-account
	 * editor with that user id already filled in.
	 */
	public static void start(Context context, String userId) {
		Intent intent = new Intent(context, AccountActivity.class);
		if (userId != null)
			intent.putExtra("userid", userId);
		context.startActivity(intent);
	}
	private RecyclerView accountList;
	private View addButton;

	private VpnPreferences accountStore;
	/**
	 * Reads the account through the current adapter, so position must be valid for the list last
	 * loaded by reloadAccounts; only the user id is passed on to the store.
	 */
	private void setDefaultAccount(int position) {
		AccountAdapter adapter = (AccountAdapter) accountList.getAdapter();
		VpnAccount account = adapter.getItem(position);
		accountStore.setDefaultAccount(account.userId);
	}

	/**
	 * Only the list position reaches the dialog; the deletion itself is done by
	 * AccountDeleteDialog.
	 */
	private void confirmDelete(int position) {
		AccountDeleteDialog dialog = new AccountDeleteDialog();
		dialog.setSelectedIndex(position);
		dialog.show(getSupportFragmentManager(), "delete");
	}

	/**
	 * A position of -1 puts the editor in add mode (AccountEditActivity.onResume tests index < 0);
	 * userId only prefills the user id field.
	 */
	private void openEditor(int position, String userId) {
		Intent intent = new Intent(this, AccountEditActivity.class);
		intent.putExtra(AccountEditActivity.INDEX, position);
		intent.putExtra(AccountEditActivity.USERID, userId);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_account);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		accountList = findViewById(R.id.account_list);
		accountList.setLayoutManager(new LinearLayoutManager(this));

		addButton = findViewById(R.id.account_add);
		addButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// -1 with no user id opens an empty add form.
						openEditor(-1, null);
					}
				});

		accountStore = new VpnPreferences(this);

		// Only on a fresh start, so recreating the activity, for example on rotation, does not
		// open the editor a second time for the same launch intent.
		if (state == null) {
			Intent intent = getIntent();
			String userId = intent.getStringExtra("userid");
			if (userId != null)
				openEditor(-1, userId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so no reload runs while the screen is in the
		// background.
		accountStore.unregisterPrefsListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading before registering picks up changes made while paused, such as a save in the
		// editor.
		reloadAccounts();

		accountStore.registerPrefsListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		reloadAccounts();
	}

	private void reloadAccounts() {
		// Every reload builds a new adapter from a fresh account list instead of updating the old
		// one.
		accountList.setAdapter(null);

		List<VpnAccount> accounts = accountStore.getAccounts();
		// the add button is hidden once 20 accounts exist
		int visibility = accounts.size() < 20 ?
				View.VISIBLE : View.INVISIBLE;
		addButton.setVisibility(visibility);

		AccountAdapter adapter = new AccountAdapter(this, accounts);
		accountList.setAdapter(adapter);
	}

	/**
	 * Holds the list it was given; adapter positions index it directly, and onBindViewHolder
	 * compares each row with the stored default.
	 */
	private class AccountAdapter
	extends RecyclerView.Adapter<AccountViewHolder> {
		private List<VpnAccount> accounts;
		private LayoutInflater inflater;

		public AccountAdapter(Context context,
				List<VpnAccount> list) {
			accounts = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			return accounts.size();
		}

		public VpnAccount getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public void onBindViewHolder(AccountViewHolder holder, int position) {
			VpnAccount account = getItem(position);
			int visibility = account.userId.equals(
					accountStore.getDefaultAccount()) ?
					View.VISIBLE : View.INVISIBLE;
			holder.star.setVisibility(visibility);
			holder.titleText.setText(account.account);
			holder.subtitleText.setText(account.userId);

			// The default account cannot be made default again, so that menu item is disabled;
			// a row view reused for another account gets it enabled again.
			Menu menu = holder.menuView.getMenu();
			MenuItem item = menu.findItem(R.id.account_default);
			item.setEnabled(holder.star.getVisibility() != View.VISIBLE);
		}

		@Override
		public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.account_list_item, parent, false);
			return new AccountViewHolder(view);
		}
	}

	private class AccountViewHolder
	extends RecyclerView.ViewHolder
	implements View.OnClickListener, ActionMenuView.OnMenuItemClickListener {
		public final View star;
		public final TextView titleText;
		public final TextView subtitleText;
		public final ActionMenuView menuView;

		public AccountViewHolder(View view) {
			super(view);

			star = view.findViewById(R.id.star);
			titleText = view.findViewById(R.id.text1);
			subtitleText = view.findViewById(R.id.text2);
			menuView = view.findViewById(R.id.menu);

			view.setOnClickListener(this);

			// Each holder inflates its own copy of the account menu, so onBindViewHolder can
			// enable or disable the default item row by row.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.account, menuView.getMenu());
			menuView.setOnMenuItemClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives the row's current index, which the editor uses as the index
			// into the store's list.
			openEditor(getAdapterPosition(), null);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.account_default:
				setDefaultAccount(getAdapterPosition());
				return true;
			case R.id.account_edit:
				openEditor(getAdapterPosition(), null);
				return true;
			case R.id.account_delete:
				confirmDelete(getAdapterPosition());
				return true;
			}
			// Menu items outside the three known ids are not consumed.
			return false;
		}
	}
}
