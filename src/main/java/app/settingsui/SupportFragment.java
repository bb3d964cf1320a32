/*
 * Drives the support screen, where each button opens the support web page, writes a network
 * diagnostic log, starts AnalyzeActivity or shows one of several dialogs. The device-ID support
 * button is enabled only while a device ID is stored, and it stays current through a preference
 * listener registered in onResume and removed in onPause. writeNetworkLog writes a timestamp, the
 * default user, device model and OS release. On API 23 and later it adds the active network's DNS
 * servers and routes, then it lists every network interface, and it reports success or an I/O
 * failure in a dialog.
 */
package app.settingsui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.garrebex.vapp.AnalyzeActivity;
import com.garrebex.vapp.R;

import app.dialog.ErrorDialog;
import app.dialog.LicenseDialog;
import app.dialog.LogExportDialog;
import app.dialog.MessageDialog;
import app.dialog.PolicyDialog;
import app.dialog.SupportMailDialog;
import app.dialog.VersionInfoDialog;
import app.vpn.LogFiles;
import app.vpn.VpnPreferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Handles every button through a single onClick that switches on the view ID.
 */
public class SupportFragment extends Fragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private VpnPreferences appSettings;
    /**
     * Kept so its enabled state can follow the stored device ID.
     */
    private View deviceIdButton;

    // ネットワーク情報をログファイルに書き出す
    private void writeNetworkLog() {
        // Starts as null so the finally block closes the writer only if it was opened.
        PrintWriter w = null;

        try {
            w = LogFiles.createLogWriter(getActivity(), LogFiles.LogType.NWLOG);
            // A null writer ends the method quietly, with no dialog.
            if (w == null) return;

            w.println((Calendar.getInstance()).getTime().toString());
            w.println("Default UserID:" + new VpnPreferences(getActivity()).getDefaultAccount());
            w.println("MODEL:" + android.os.Build.MODEL);
            w.println("VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE);
            w.println();

            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities (cm.getActiveNetwork());
                Network n = cm.getActiveNetwork();
                // Without an active network, the method returns after the header. finally still
                // closes the file, but no interface section and no success dialog are written.
                if (networkCapabilities == null || n == null) return;

                LinkProperties linkProperties = cm.getLinkProperties(n);
                final List<RouteInfo> routes = linkProperties.getRoutes();
                final List<InetAddress> dns = linkProperties.getDnsServers();

                // Numbering restarts at 1 for each section, so two DNS servers print as DNS1 and
                // DNS2.
                Integer count = 1;
                w.println("========DNS SERVER INFO========");
                for (final InetAddress dnsentry : dns) {
                    w.println("DNS" + count + ": " + dnsentry.getHostAddress());
                    count++;
                }
                w.println();

                count = 1;
                w.println("========ROUTE TABLE INFO========");
                for (final RouteInfo route : routes) {
                    w.println("ROUTE" + count + ":");
                    final IpPrefix destination = route.getDestination();
                    w.println("   " + "Address: " + destination.getAddress().getHostAddress());
                    // The gateway line is omitted for routes that report no gateway.
                    if (route.getGateway() != null) {
                        w.println("   " + "Gateway: " + route.getGateway().getHostAddress());
                    }
                    final int prefixLength = destination.getPrefixLength();
                    w.println("   " + "Prefix Length: " + prefixLength);
                    count++;
                }
                w.println("");
            } else {
                // Before API 23 the only check is that an active network exists. The DNS and route
                // sections are skipped and the method goes straight to the interface list.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null) return;

            }
            w.println("========NETWORK INTERFACE INFO========");
            for (final NetworkInterface intf: Collections.list(NetworkInterface.getNetworkInterfaces())) {
                w.println(intf.getName() + ":");
                for (final InterfaceAddress addr: intf.getInterfaceAddresses()) {
                    // The broadcast part is printed only when the address reports one, which it
                    // does not for IPv6 addresses.
                    if (addr.getBroadcast() != null) {
                        w.println("   " + "Address: " + addr.getAddress().getHostAddress() +
                                ", Prefix Length: " + addr.getNetworkPrefixLength() +
                                ", Broadcast: " + addr.getBroadcast().getHostAddress()
                        );
                    } else {
                        w.println("   " + "Address: " + addr.getAddress().getHostAddress() +
                                ", Prefix Length: " + addr.getNetworkPrefixLength()
                        );
                    }
                }
                w.println("   " + "UP: " + (intf.isUp()?"YES":"NO"));
                w.println("   " + "LoopBack: " + (intf.isLoopback()?"YES":"NO"));
                w.println("   " + "PPP: " + (intf.isPointToPoint()?"YES":"NO"));
                w.println("   " + "MULTICAST: " + (intf.supportsMulticast()?"YES":"NO"));

                final byte[] hardwareAddress = intf.getHardwareAddress();
                if (hardwareAddress != null) {
                    w.print("   " + "MAC Address: ");
                    // %02x prints each byte as two unsigned hex digits followed by a space, so
                    // bytes 0x02 and 0xAB give "02 ab ".
                    for (final byte b: hardwareAddress)
                        w.printf("%02x ", b);
                    w.println();
                }
                w.println("   " + "MTU: " + intf.getMTU());
                w.println("   " + "Virtual Interface: " + (intf.isVirtual()?"YES":"NO"));
                w.println();
            }

            // Shown only after every section has been written without an exception.
            final MessageDialog dialog = new MessageDialog();
            dialog.setMessage(getString(R.string.log_network_success));
            dialog.show(getParentFragmentManager(), "message");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            final ErrorDialog dialog = new ErrorDialog();
            dialog.setMessage(getString(R.string.log_network_failure));
            dialog.show(getParentFragmentManager(), "error");
        }
        finally {
            // Runs on every exit, including the early returns above.
            if (w != null) w.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        appSettings.unregisterPrefsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the listener is registered, so the button matches the stored state from the
        // moment the screen resumes.
        deviceIdButton.setEnabled(appSettings.hasDeviceId());
        appSettings.registerPrefsListener(this);
    }

    @Override
    public void onClick(View v) {
        DialogFragment dlg;
        Intent intent;
        FragmentManager fm;
        // Each dialog is shown on the parent fragment manager under its own tag, and the activity
        // buttons start a new screen.
        switch (v.getId()) {
            case R.id.support:
                // The support page address comes from a string resource and is opened by whichever
                // app handles ACTION_VIEW for it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_web)));
                startActivity(intent);
                break;
            case R.id.log_network:
                writeNetworkLog();
                break;
            case R.id.log_analyze:
                intent = new Intent(getActivity(), AnalyzeActivity.class);
                startActivity(intent);
                break;
            case R.id.log_send:
                dlg = new LogExportDialog();
                fm = getParentFragmentManager();
                dlg.show(fm, "sendlog");
                break;
            case R.id.device_id:
                dlg = new SupportMailDialog();
                fm = getParentFragmentManager();
                dlg.show(fm, "device");
                break;
            case R.id.about:
                dlg = new VersionInfoDialog();
                fm = getParentFragmentManager();
                dlg.show(fm, "version");
                break;
            case R.id.license_agreement:
                dlg = new LicenseDialog();
                fm = getParentFragmentManager();
                dlg.show(fm, "license");
                break;
            case R.id.policy:
                dlg = new PolicyDialog();
                fm = getParentFragmentManager();
                dlg.show(fm, "policy");
                break;
            case R.id.about_license:
                // Opens the library's open-source license list, with its title passed as an extra.
                Intent ossintent = new Intent(getActivity(), OssLicensesMenuActivity.class);
                ossintent.putExtra("title", "ライセンス");
                startActivity(ossintent);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The key is ignored, so any preference change re-checks whether a device ID exists.
        deviceIdButton.setEnabled(appSettings.hasDeviceId());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Created before inflation because onResume and the listener depend on it.
        appSettings = new VpnPreferences(getActivity());
		View view = inflater.inflate(R.layout.support, container, false);

        view.findViewById(R.id.support).setOnClickListener(this);
        view.findViewById(R.id.log_network).setOnClickListener(this);
        view.findViewById(R.id.log_analyze).setOnClickListener(this);
        view.findViewById(R.id.log_send).setOnClickListener(this);
        (deviceIdButton = view.findViewById(R.id.device_id)).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.license_agreement).setOnClickListener(this);
        view.findViewById(R.id.policy).setOnClickListener(this);
        view.findViewById(R.id.about_license).setOnClickListener(this);
		return view;
	}
}
