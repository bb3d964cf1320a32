/*
 * Hosts a three-tab pager (home, account settings and support) on top of Vnc4Activity, whose
 * inherited status fields and connect calls it wraps. updateStatus turns a status number into the
 * static statusText and posts a refresh to the single static StatusListener, which HomeFragment
 * registers. Status arrives from onStatusPoll, or from VPN state broadcasts when
 * DebugFlags.isVncAllowed is false. Each resume restores the chosen tab and runs the upgrade,
 * license and policy checks. A one-shot auto start flag is handed to the home tab through
 * consumeAutoStart.
 */
package com.garrebex.vapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garrebex.vapp.vnc.Vnc4Activity;

import app.dialog.ErrorDialog;
import app.dialog.LicenseDialog;
import app.dialog.LicenseWarningDialog;
import app.dialog.MessageDialog;
import app.dialog.PolicyDialog;
import app.dialog.UpgradeDialog;

import app.settingsui.AccountSettingsFragment;
import app.settingsui.SupportFragment;

import app.vpn.DebugFlags;
import app.vpn.DeviceIdHelper;
import app.vpn.VpnIntents;
import app.vpn.VpnPreferences;

public class MainActivity extends Vnc4Activity {

	private ViewPager2 viewPager;

	/**
	 * Set from preferences on a fresh start and kept across recreation; consumeAutoStart clears
	 * it.
	 */
	private static boolean autoStart;

	/**
	 * Holds one listener at a time. HomeFragment sets itself in onCreateView and clears it in
	 * onDestroyView.
	 */
	private static StatusListener statusListener;

	/**
	 * Static so a fragment can read it through getStatusText. onCreate gives it the idle text
	 * before any refresh.
	 */
	private static CharSequence statusText;

	public static CharSequence getStatusText() {
		return statusText;
	}

	/**
	 * Reads and clears the flag: the first call after it is set returns true, and later calls
	 * return false.
	 */
	public static boolean consumeAutoStart() {
		boolean request = autoStart;
		autoStart = false;
		return request;
	}

	/**
	 * getItemCount, createFragment and the tab titles in onCreate all assume positions 0 to 2; any
	 * other position returns null here.
	 */
	private static final class HomePagerAdapter extends FragmentStateAdapter {

		public HomePagerAdapter(FragmentActivity fragmentActivity) {
			super(fragmentActivity);
		}

		@Override
		public Fragment createFragment(int position) {
			switch (position) {
			case 0:
				return new HomeFragment();
			case 1:
				return new AccountSettingsFragment();
			case 2:
				return new SupportFragment();
			default:
				break;
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return 3;
		}
	}

	/**
	 * Maps broadcast states to status numbers, IDLE to 0 and CONNECTED to 2. A missing state and
	 * every other state are ignored.
	 */
	private final class VpnStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String name = VpnIntents.getProfileName(intent);
			VpnState vpnState = VpnIntents.getVpnState(intent);
			if (vpnState == null) {
				return;
			}
			switch (vpnState) {
			case IDLE:
				updateStatus(0, name, 0, "", 0, 0);
				break;
			case CONNECTED:
				updateStatus(2, name, 0, "", 0, 0);
				break;
			default:
				break;
			}
		}
	}

	// status: 0 = idle, 2 = connected
	private void updateStatus(int status, String vpnName, long uptime, String vncHost, long txBytes, long rxBytes) {
		// Only 0 and 2 have a text. Any other status, such as 1, keeps the previous statusText but
		// still notifies the listener.
		int statusResId = -1;
		switch (status) {
		case 0:
			statusResId = R.string.vpn_status_idle;
			break;
		case 2:
			statusResId = R.string.vpn_status_connected;
			break;
		default:
			break;
		}
		if (statusResId != -1) {
			// The joined string is parsed as HTML in legacy mode.
			String format = getString(R.string.vpn_status) + getString(statusResId);
			if (!TextUtils.isEmpty(vpnName)) {
				format += getString(R.string.vpn_status_name, vpnName);
			}
			// Each loop pass takes the lowest base-60 field as two digits and puts the remainder
			// in front. For uptime 3725: 3725 % 60 = 5 gives ":05", 62 % 60 = 2 gives ":02", and 1
			// remains, so the text is 1:02:05.
			if (DebugFlags.isVncAllowed(this)) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < 2; i++) {
					builder.insert(0, String.format("%02d", uptime % 60));
					builder.insert(0, ":");
					uptime /= 60;
				}
				builder.insert(0, uptime);
				String vncStatus = getString(R.string.vpn_status_vnc, builder.toString(), vncHost);
				format += vncStatus;
			}
			statusText = HtmlCompat.fromHtml(format, HtmlCompat.FROM_HTML_MODE_LEGACY);
		}
		// Posting to the main-looper handler runs refresh on the main thread, whichever thread
		// called updateStatus.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (statusListener != null) {
					statusListener.refresh();
				}
			}
		});
	}

	private void handleIntent(Intent intent) {
		// A handled account link switches to tab 1. onResume applies selectedTab, and Android
		// calls onNewIntent before onResume, so this choice wins over the value saved in onPause.
		if (AccountSettingsFragment.handleAccountLink(this, intent)) {
			selectedTab = 1;
		}
	}

	/**
	 * Tab to show at the next onResume; onPause, handleIntent and the saved state all set it.
	 */
	private int selectedTab;

	public static void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	private Handler handler = new Handler(Looper.getMainLooper());

	private VpnStateReceiver vpnReceiver = new VpnStateReceiver();

	private void showError(int error, int messageResId) {
		// Runs on the main thread. The listener is refreshed even when messageResId is -1 and no
		// dialog follows.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (statusListener != null) {
					statusListener.refresh();
				}
				if (messageResId != -1) {
					MessageDialog dialog = new ErrorDialog();
					dialog.setMessage(getString(messageResId)
							+ getString(R.string.error_code, error));
					FragmentTransaction trans = getSupportFragmentManager()
							.beginTransaction();
					trans.add(dialog, "error");
					// commitAllowingStateLoss lets the dialog be added even after the activity
					// state has been saved.
					trans.commitAllowingStateLoss();
				}
			}
		});
	}

	private void showPolicyDialog() {
		FragmentManager mgr = getSupportFragmentManager();
		PolicyDialog dialog = new PolicyDialog();
		dialog.markFromBoot();
		dialog.show(mgr, "policy");
	}

	private void showUpgradeDialog() {
		FragmentManager mgr = getSupportFragmentManager();
		UpgradeDialog dialog = new UpgradeDialog();
		dialog.show(mgr, "upgrade");
	}

	@Override
	public void onError(int error) {
		// Known codes have fixed messages. Unknown codes from 1000 to 1099, such as 1050, get the
		// disconnect message, and others, such as 2000, get the connect message. Codes -5010 and 1
		// keep -1, so showError only refreshes.
		int resId = -1;
		switch (error) {
		case -5020:
			resId = R.string.error_vnc_denied;
			break;
		case -2045:
			resId = R.string.error_vnc_vngserver;
			break;
		case -5000:
			resId = R.string.error_vnc_params;
			break;
		case -5010:
		case 1:
			// no message for these codes
			break;
		default:
			if (error >= 1000 && error < 1100) {
				resId = R.string.error_vnc_discconect;
			} else {
				resId = R.string.error_vnc_connect;
			}
			break;
		}
		showError(error, resId);
	}

	@Override
	public void onStatusPoll() {
		// Status, uptime and host all come from the superclass fields.
		updateStatus(super.status, null, super.uptime, super.vpnHost, super.txBytes, super.rxBytes);
	}

	public void connect(String identifier, String password, String deviceId) {
		VpnPreferences prefs = new VpnPreferences(this);
		// The logging settings and the inherited connection fields are all assigned before
		// initConfig and connectVpn run. logLevel is parsed from a string resource, so that
		// resource must hold an integer.
		loggingEnabled = prefs.isSaveLog();
		logLevel = Integer.valueOf(getString(R.string.log_level));
		logFileName = getFilesDir()
				.getPath();
		rotateLog();

		int markIndex = identifier.indexOf('@');
		userId = identifier.substring(0, markIndex);
		domain = identifier.substring(markIndex + 1);

		vngUser = DeviceIdHelper.appendSuffix(password, deviceId);
		// The host is looked up per domain.
		vngAddress = prefs.getVngHostFor(domain);
		vngPort = prefs.getVngPort();
		certResourceId = R.raw.vng1;

		initConfig();
		// Logs only whether a device id was given, not its value.
		logMessage(Log.ERROR, "HardwareAuthentication:" + Boolean.toString(!TextUtils.isEmpty(deviceId)));

		connectVpn();
	}

	public void disconnect() {
		disconnectVpn();
	}

	public void selectTab(int index) {
		viewPager.setCurrentItem(index);
	}

	public void checkLicense() {
		VpnPreferences prefs = new VpnPreferences(this);
		VpnPreferences.VpnAccount account = prefs.getAccount(0);
		// Shows at most one dialog per call, checked in order. In the isVncAllowed mode, a stored
		// password on the first account clears the accounts and shows the upgrade dialog;
		// otherwise the license check comes first and the policy check second.
		if (DebugFlags.isVncAllowed(this) && account != null && account.password != null) {
			prefs.clearAccounts();
			showUpgradeDialog();
		} else if (!prefs.isLicensed()) {
			showLicenseDialog();
		} else if (!prefs.isPolicyAccepted()) {
			showPolicyDialog();
		}
	}

	public void showLicenseDialog() {
		FragmentManager mgr = getSupportFragmentManager();
		LicenseDialog dialog = new LicenseDialog();
		dialog.markFromBoot();
		dialog.show(mgr, "license");
	}

	public void showLicenseInfo() {
		FragmentManager mgr = getSupportFragmentManager();
		LicenseWarningDialog dialog = new LicenseWarningDialog();
		dialog.show(mgr, "license");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(new HomePagerAdapter(this));

		TabLayout tabs = findViewById(R.id.tabs);
		new TabLayoutMediator(tabs, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {

			@Override
			public void onConfigureTab(TabLayout.Tab tab, int index) {
				int resId = -1;
				switch (index) {
				case 0:
					resId = R.string.tab_home;
					break;
				case 1:
					resId = R.string.tab_configuration;
					break;
				case 2:
					resId = R.string.tab_support;
					break;
				default:
					return;
				}
				tab.setText(resId);
			}
		})
				.attach();

		// A recreation restores the flag and the tab. A fresh start reads the auto start
		// preference and handles the launch intent.
		if (savedInstanceState != null) {
			autoStart = savedInstanceState.getBoolean("autoStart");
			selectedTab = savedInstanceState.getInt("tabSelect");
		} else {
			autoStart = new VpnPreferences(this).isAutoStart();
			handleIntent(getIntent());
		}

		updateStatus(0, null, 0, "", 0, 0);

		// onDestroy unregisters under the same condition, so the two tests must stay in step.
		if (!DebugFlags.isVncAllowed(this)) {
			VpnIntents.registerVpnReceiver(this, vpnReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!DebugFlags.isVncAllowed(this)) {
			VpnIntents.unregisterVpnReceiver(this, vpnReceiver);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		selectedTab = viewPager.getCurrentItem();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewPager.setCurrentItem(selectedTab);
		FragmentManager mgr = getSupportFragmentManager();
		// An open license or policy dialog skips the check, so a resume does not stack a second
		// dialog. showLicenseInfo also uses the "license" tag.
		if (mgr.findFragmentByTag("license") != null) {
			return;
		}
		if (mgr.findFragmentByTag("policy") != null) {
			return;
		}
		checkLicense();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// autoStart is already false here once consumed, so a recreation does not start again.
		outState.putBoolean("autoStart", autoStart);
		outState.putInt("tabSelect", viewPager.getCurrentItem());
	}

	/**
	 * HomeFragment implements this; refresh is always called on the main thread through the
	 * activity's handler.
	 */
	public static interface StatusListener {

		public void refresh();
	}
}
