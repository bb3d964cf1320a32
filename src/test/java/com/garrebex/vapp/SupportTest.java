/*
 * Robolectric tests for the Support tab (index 2): the web, version, licence and policy buttons,
 * network and diagnostic logs, mailing logs and the device ID, the open source licence screen and
 * its Binder proxy, and log file rotation. Each test launches past the boot gate. Outgoing intents
 * are read with shadowOf without being followed, except where App.next launches a child activity.
 * Saved logs are found in the files directory by a tag in their names and read back through
 * LogFiles.readLogFile.
 */
package com.garrebex.vapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vpn.LogFiles;
import app.vpn.VpnPreferences;
import host.Launch;
import oss.common.LicenseItem;
import oss.license.OssLicenseServiceProxy;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final VpnPreferences prefs = new VpnPreferences(RuntimeEnvironment.getApplication());

    static MainActivity supportTab() throws Exception {
        MainActivity main = App.launchAccepted();
        App.click(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).view);
        return main;
    }

    /**
     * Returns the names in the files directory that contain tag, such as _AppLog_android after a
     * six-digit prefix.
     */
    static String[] files(Activity activity, String tag) {
        return activity.getFilesDir().list((dir, name) -> name.contains(tag));
    }

    @Test
    public void supportWebVersionLicenceAndPolicy() throws Exception {
        MainActivity main = supportTab();
        App.click(main.findViewById(R.id.support));
        // The support button fires an ACTION_VIEW intent, which is checked here but not followed.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://support.service.example/vapp/", web.getDataString());
        App.click(main.findViewById(R.id.about));
        assertTrue(App.dialogText().contains("バージョン 4.0.0\nCopyright © Garrebex"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        for (int id : new int[] {R.id.license_agreement, R.id.policy}) {
            App.click(main.findViewById(id));
            // Opened from Support, the licence and policy dialogs have no cancel button.
            assertFalse(App.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            if (id == R.id.policy) {
                // Back on the policy dialog opened here leaves it on screen.
                App.dialog().onBackPressed();
                Launch.idle();
                assertTrue(App.dialogText().contains("プライバシーポリシー"));
            }
            App.press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(App.dialog() == null);
        }
        // Viewing the dialogs again from Support keeps both acceptances set.
        assertTrue(prefs.isLicensed() && prefs.isPolicyAccepted());
    }

    @Test
    public void networkLogWritesDnsRoutesAndInterfaces() throws Exception {
        MainActivity main = supportTab();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The ConnectivityManager shadow is given loopback link properties, so the log has a known
        // DNS server, route and interface.
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.addDnsServer(InetAddress.getLoopbackAddress());
        link.addRoute(new RouteInfo(new android.net.IpPrefix(InetAddress.getLoopbackAddress(), 8), null, "lo"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        App.click(main.findViewById(R.id.log_network));
        assertTrue(App.dialogText().contains("ネットワークログを保存しました"));
        String[] logs = files(main, "_NWLog_android");
        assertEquals(1, logs.length);
        String log = LogFiles.readLogFile(main, logs[0]);
        // The log numbers DNS servers and routes from 1 and marks the loopback interface.
        assertTrue(log, log.contains("DNS1: 127.0.0.1") && log.contains("ROUTE1:") && log.contains("LoopBack: YES"));
    }

    @Test
    public void analysisRunsPingTracerouteNslookupAndSaves() throws Exception {
        MainActivity main = supportTab();
        App.click(main.findViewById(R.id.log_analyze));
        Activity analyze = App.next(main);
        Spinner method = analyze.findViewById(R.id.analyze_method);
        EditText result = analyze.findViewById(R.id.analyze_result);
        // The method spinner fills in the background, so the test waits until it holds all three
        // methods before selecting one.
        App.waitFor("analysis", () -> method.getCount() == 3);
        ((EditText) analyze.findViewById(R.id.analyze_target)).setText("localhost");
        for (int i = 0; i < 3; i++) {
            method.setSelection(i);
            App.click(analyze.findViewById(R.id.analyze_go));
            // Each run ends with a line naming the selected method as finished, and the wait is
            // for that line.
            String done = method.getSelectedItem() + " has been finished.";
            App.waitFor("analysis", () -> result.getText().toString().contains(done));
        }
        String text = result.getText().toString();
        // The combined output must hold a ping reply, a first traceroute hop for localhost and the
        // resolved loopback address, and no second hop.
        assertTrue(text, text.contains("bytes from") && text.contains(" 1. localhost") && text.contains("Address: 127.0.0.1"));
        assertFalse(text.contains(" 2. "));
        App.click(analyze.findViewById(R.id.analyze_save));
        assertTrue(App.dialogText().contains("診断結果を保存しました"));
        // The saved file holds exactly the result text, apart from surrounding whitespace.
        assertEquals(text, LogFiles.readLogFile(analyze, files(analyze, "TestLog")[0]).trim());
        App.press(AlertDialog.BUTTON_POSITIVE);
        result.setText("");
        method.setSelection(0);
        App.click(analyze.findViewById(R.id.analyze_go));
        // A second press of go while ping is running stops it: go becomes enabled again, and
        // neither the finished line nor the five-packet summary appears.
        App.click(analyze.findViewById(R.id.analyze_go));
        App.waitFor("stopped", () -> analyze.findViewById(R.id.analyze_go).isEnabled());
        assertFalse(result.getText().toString().contains("has been finished."));
        assertFalse(result.getText().toString().contains("5 packets transmitted"));
    }

    @Test
    public void sendLogsMailsTheCheckedFiles() throws Exception {
        MainActivity main = supportTab();
        App.click(main.findViewById(R.id.log_send));
        // With saving off and no files, send shows a no-logs dialog.
        assertTrue(App.dialogText().contains("送信するログがありません"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Saving is switched on first, because writeLog writes nothing while it is off.
        prefs.setSaveLog(true);
        LogFiles.writeLog(main, LogFiles.LogType.APPLOG, "接続ログ");
        App.click(main.findViewById(R.id.log_send));
        ListView list = App.dialog().getListView();
        // Ticks the first file in the multi-choice list before OK.
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@service.example", mail.getDataString());
        // The mail text holds the file name, then a newline, then the logged content.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("_AppLog_android\n") && mail.getStringExtra(Intent.EXTRA_TEXT).contains("接続ログ"));
    }

    @Test
    public void deviceIdMailOnlyWithADeviceId() throws Exception {
        MainActivity main = supportTab();
        // The device ID button stays disabled until an ID is stored. Launch.idle lets the tab
        // react, since App.click asserts the button is enabled.
        assertFalse(main.findViewById(R.id.device_id).isEnabled());
        prefs.setDeviceId("0123456789abcdef");
        Launch.idle();
        App.click(main.findViewById(R.id.device_id));
        assertTrue(App.dialogText().contains("デバイスID: 0123456789abcdef"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        // OK on the confirmation starts a mail whose text is only the ID.
        assertEquals("0123456789abcdef", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openSourceLicencesListAndShowText() throws Exception {
        MainActivity main = supportTab();
        App.click(main.findViewById(R.id.about_license));
        Activity oss = App.next(main);
        assertEquals("ライセンス", ((androidx.appcompat.app.AppCompatActivity) oss).getSupportActionBar().getTitle().toString());
        // The licence list is the first child of the activity's content view.
        ListView list = (ListView) ((android.view.ViewGroup) oss.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("AndroidX AppCompat", list.getItemAtPosition(0).toString());
        // Clicking item 4 opens a dialog with that library's licence text.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Launch.idle();
        assertTrue(App.dialogText().contains("Material Components for Android\nCopyright (C) Google LLC"));
    }

    @Test
    public void licenceProxyRoundTripsThroughTheServiceBinder() throws Exception {
        // The proxy wraps the service binder in the same process, so every call still goes through
        // Parcel marshalling in BaseProxy.
        OssLicenseServiceProxy proxy = new OssLicenseServiceProxy(
                new com.google.android.gms.oss.licenses.LicenseServiceBinder(RuntimeEnvironment.getApplication()));
        List<LicenseItem> list = proxy.getLicenseList(Arrays.asList(new LicenseItem("extra")));
        // The item passed in comes back after the five built-in entries, at index 5.
        assertEquals(6, list.size());
        assertEquals("extra", list.get(5).name);
        String hash = proxy.getLicenseHash("AndroidX Fragment");
        // Text is looked up by the hash that getLicenseHash returns, and an unknown library gets a
        // null hash.
        assertTrue(proxy.getLicenseText(hash).contains("Apache License, Version 2.0"));
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", proxy.getLicenseUrl("AndroidX Fragment"));
        assertEquals(null, proxy.getLicenseHash("unknown"));
    }

    @Test
    public void logFilesAreNamedKeptAndSwitched() throws Exception {
        Activity context = App.launchAccepted();
        LogFiles.writeLog(context, LogFiles.LogType.APPLOG, "off");
        // With saving off, writeLog creates no file.
        assertEquals(0, files(context, "AppLog").length);
        prefs.setSaveLog(true);
        for (int day = 1; day <= 4; day++) {
            // Four older logs are created with the names 000110 to 000140 followed by the tag.
            new File(context.getFilesDir(), "0001" + day + "0_AppLog_android").createNewFile();
        }
        LogFiles.writeLog(context, LogFiles.LogType.APPLOG, "on");
        String[] logs = files(context, "AppLog");
        Arrays.sort(logs);
        // After one more write three files remain: the two lowest-sorting names are deleted,
        // 000130 is now first, and the new file sorts last.
        assertEquals(3, logs.length);
        assertEquals("000130_AppLog_android", logs[0]);
        // The new file's name is six digits followed by the tag.
        assertTrue(logs[2].matches("\\d{6}_AppLog_android"));
        assertTrue(LogFiles.readLogFile(context, logs[2]).contains("on"));
    }

}
