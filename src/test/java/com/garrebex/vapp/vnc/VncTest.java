/*
 * Runs the VPN connection end to end under Robolectric, with the helpers acting out each outside
 * step in order: the password dialog, the user's OK on the consent screen, and then the host
 * starting ConnectionService. VPN builder calls land in ShadowVpnServiceBuilder, whose static
 * fields the tests read back. ConnectionMonitor is a process-wide singleton, so the @After method
 * waits for idle, stops its thread and clears its static instance before the next test. Other
 * tests cover tunnel teardown, cancelling, error-code dialogs and NetInfo's byte decoding.
 */
package com.garrebex.vapp.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.vapp.App;
import com.garrebex.vapp.MainActivity;
import com.garrebex.vapp.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;
import host.Launch;
import host.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VncTest {
    private final VpnPreferences prefs = new VpnPreferences(RuntimeEnvironment.getApplication());


    /**
     * The connect button opens the password dialog, and the positive button submits whatever was
     * typed, including an empty or short password.
     */
    static void enterPassword(MainActivity main, String password) {
        App.click(main.findViewById(R.id.vpn_connect));
        ((EditText) App.dialog().findViewById(R.id.password)).setText(password);
        App.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user's OK on the system's VPN consent screen, handed back to the launcher. */
    static void grantVpn(MainActivity main) {
        // The app starts the consent screen for a result; receiveResult hands RESULT_OK back to
        // the activity, and idle runs what that posts.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(consent != null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Launch.idle();
    }

    /** The host starting the service that the app asked for, as Android does. */
    static ServiceController<ConnectionService> startService(MainActivity main) throws InterruptedException {
        // Robolectric only records a started service, so this waits for the intent and then builds
        // the service with it, running onCreate and then onStartCommand with flags 0 and start ID
        // 1.
        App.waitFor("service start", () -> shadowOf(main).peekNextStartedService() != null);
        return Robolectric.buildService(ConnectionService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.vpn_status)).getText().toString();
    }

    /**
     * Disconnects, then ends the monitor thread, which lives as long as the app's process: left
     * running, its status posts would reach the main looper while the next test sets it up.
     */
    @After
    public void backToIdle() throws Exception {
        Vnc4Activity.getActivity().disconnectVpn();
        // Both the monitor and the service must reach state 0 first, so that no disconnect work is
        // cut off by the interrupt below.
        App.waitFor("idle", () -> ConnectionMonitor.getInstance().state == 0 && ConnectionService.connectionState == 0);
        // Any thread with a ConnectionMonitor frame on its stack counts as the monitor thread, and
        // the join waits for it for at most 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(ConnectionMonitor.class.getName())) {
                    thread.interrupt();
                    thread.join(5000);
                    break;
                }
            }
        }
        // Nulls the private static field instance by reflection, so the next test does not see
        // this monitor through it.
        Field instance = ConnectionMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        prefs.setSaveLog(true);
        MainActivity main = App.launchAccepted();
        // An empty and then a short password are each refused with their own dialog, which is
        // dismissed before the next try.
        enterPassword(main, "");
        assertTrue(App.dialogText().contains("パスワードが入力されていません"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        enterPassword(main, "short");
        assertTrue(App.dialogText().contains("8文字以上"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        enterPassword(main, "Passw0rd!");
        grantVpn(main);
        App.waitFor("connecting dialog", () -> App.dialogText().contains("接続しています"));
        startService(main);
        App.waitFor("connected", () -> status(main).contains("接続済み") && status(main).contains("10.20.0.2/24"));
        assertEquals("切断", ((Button) main.findViewById(R.id.vpn_connect)).getText().toString());
        assertNull(App.dialog());
        // The builder received exactly the address shown in the status line, with its route and
        // both DNS servers in order.
        assertEquals("10.20.0.2/24", ShadowVpnServiceBuilder.address);
        assertTrue(ShadowVpnServiceBuilder.routes.contains("10.20.0.0/16"));
        assertEquals("[10.20.0.1, 10.20.0.53]", ShadowVpnServiceBuilder.dnsServers.toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        App.click(main.findViewById(R.id.vpn_connect));
        App.waitFor("idle", () -> status(main).startsWith("状態：未接続") && ConnectionService.connectionState == 0);
        assertEquals("接続", ((Button) main.findViewById(R.id.vpn_connect)).getText().toString());
        assertNull(App.dialog());

        // The log file's name starts with today's date in yyyyMMdd form.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), day + "_AppLog_androidvnc").toPath()));
        assertTrue(log, log.contains("[INFO] VNC4 logging start..."));
        assertTrue(log, log.contains("[VNG] request user u1"));
        assertTrue(log, log.contains("[INFO] Vpath disconnecting."));
        // Level 7 gives 0 and the line is still missing after a flush, so messages at that level
        // are not written to the file.
        assertEquals(0, main.logMessage(7, "debug line"));
        main.flushLog();
        assertFalse(new String(Files.readAllBytes(new File(main.getFilesDir(), day + "_AppLog_androidvnc").toPath())).contains("debug line"));
    }

    @Test
    public void stoppingTheServiceClosesTheTunnel() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        MainActivity main = App.launchAccepted();
        enterPassword(main, "Passw0rd!");
        grantVpn(main);
        ServiceController<ConnectionService> service = startService(main);
        // The tunnel stream is set once the service holds the descriptor. After destroy, getFd
        // throws IllegalStateException, which shows the descriptor was closed.
        App.waitFor("tunnel up", () -> service.get().tunnelIn != null);
        service.destroy();
        App.waitFor("tunnel closed", () -> {
            try {
                ShadowVpnServiceBuilder.tunnel.getFd();
                return false;
            } catch (IllegalStateException closed) {
                return true;
            }
        });
    }

    @Test
    public void progressCancelStopsConnecting() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        MainActivity main = App.launchAccepted();
        enterPassword(main, "Passw0rd!");
        grantVpn(main);
        App.waitFor("connecting dialog", () -> App.dialogText().contains("接続しています"));
        App.click(App.dialog().findViewById(R.id.progress_connect_cancel));
        App.waitFor("idle", () -> ConnectionMonitor.getInstance().state == 0 && App.dialog() == null);
        assertTrue(status(main).startsWith("状態：未接続"));
    }

    @Test
    public void engineErrorsShowTheirMessages() throws Exception {
        MainActivity main = App.launchAccepted();
        // Codes and messages pair up by index. 1000 and 1099 share one message, as do 1100 and
        // -5060, and each dialog also shows its code.
        int[] codes = {-5020, -2045, -5000, 1000, 1099, 1100, -5060};
        String[] messages = {"接続が拒否されました", "VNGサーバー", "接続情報が正しくありません",
                "切断されました", "切断されました", "接続できませんでした", "接続できませんでした"};
        for (int i = 0; i < codes.length; i++) {
            main.onError(codes[i]);
            Launch.idle();
            assertTrue(App.dialogText(), App.dialogText().contains(messages[i]));
            assertTrue(App.dialogText().contains("エラーコード: " + codes[i]));
            App.press(AlertDialog.BUTTON_POSITIVE);
        }
        // Neither -5010 nor 1 brings up a dialog.
        main.onError(-5010);
        main.onError(1);
        Launch.idle();
        assertNull(App.dialog());
    }

    @Test
    public void netInfoDecodesMasksAndAddresses() {
        assertEquals(20, NetInfo.maskToPrefixLength(new byte[]{-1, -1, -16, 0}));
        assertEquals(32, NetInfo.maskToPrefixLength(new byte[]{-1, -1, -1, -1}));
        assertEquals(8, NetInfo.maskToPrefixLength(new byte[]{-1, 0, -1, 0}));
        assertEquals("192.168.0.255", NetInfo.bytesToIpString(new byte[]{(byte) 192, (byte) 168, 0, (byte) 255}));
        // An address of four zero bytes gives null rather than a string.
        assertNull(NetInfo.bytesToIpString(new byte[4]));
    }
}
