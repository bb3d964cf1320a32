/*
 * Drives the debug build's registration against a local VngServer on port 5061, which a fresh
 * instance serves for each test from the accounts file and which is closed afterwards. setUp
 * stores an account through the editor and sets the debug host. register then presses enable and
 * waits until the progress dialog gives way to a result dialog. The tests check what each server
 * answer leaves in VpnPreferences and on screen. Others stand in a silent socket on the same port
 * to test cancel and timeout, or exercise the status broadcast and the editor's password checks.
 */
package com.garrebex.vapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnState;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;
import host.Launch;
import host.VngServer;

/** The debug build (VNG mode) against the VNG stand-in on localhost. */
@RunWith(RobolectricTestRunner.class)
public class VngDebugTest {
    /**
     * Built on the Robolectric application, so its getters can be compared with what the
     * activities stored through the UI.
     */
    private final VpnPreferences prefs = new VpnPreferences(RuntimeEnvironment.getApplication());
    private VngServer server;

    @Before
    public void startServer() throws Exception {
        // The cancel and timeout tests close this server and bind their own sockets to the same
        // port 5061, so the app under test connects here.
        server = new VngServer(5061, new File("stubs/host/vng-accounts.properties"));
    }

    @After
    public void stopServer() throws Exception {
        // close joins the accept thread, so the port is free before the next test binds it again.
        server.close();
    }


    /** Stores the account through the editor, sets the debug host in the Configuration tab. */
    private MainActivity setUp(String userId, String password) throws Exception {
        // Steps run in this order: debug host and logging in the Configuration tab, then the
        // account list and editor, then back to tab 0.
        MainActivity main = AccountsTest.configurationTab();
        ((EditText) main.findViewById(R.id.opt_debug_host)).setText("localhost");
        // Logging is turned on so that the registration writes the AppLog file read in
        // registrationStoresTheGatewayAndShowsIt.
        App.click(main.findViewById(R.id.opt_logging));
        App.click(main.findViewById(R.id.account_edit));
        Activity list = App.next(main);
        App.click(list.findViewById(R.id.account_add));
        Activity editor = App.next(list);
        ((EditText) editor.findViewById(R.id.password)).setText(password);
        AccountsTest.type(editor, "会社", userId);
        App.click(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).view);
        // Checked here so that a test failing later cannot be blamed on the debug host never
        // having been stored.
        assertEquals("localhost", prefs.getDebugHost());
        return main;
    }

    private String register(MainActivity main) throws Exception {
        App.click(main.findViewById(R.id.vpn_enable));
        assertTrue(App.dialogText().contains("接続しています"));
        // Waits until the connecting text is gone and some dialog is up again, that is, the result
        // dialog has replaced the progress one.
        App.waitFor("result", () -> !App.dialogText().contains("接続しています") && App.dialog() != null);
        return App.dialogText();
    }

    @Test
    public void registrationStoresTheGatewayAndShowsIt() throws Exception {
        MainActivity main = setUp("u1@example.com", "Passw0rd!");
        assertTrue(register(main).contains("東京ゲートウェイ に登録しました"));
        // Host and shared key are the fourth and sixth fields of this user's line in the accounts
        // file, which the server sends back in its 200 XML.
        assertEquals("gw1.service.example", prefs.getVngHost());
        assertEquals("psk-u1-0001", prefs.getVngPsk());
        assertTrue(prefs.getVngTime() != null);
        // The result dialog's neutral button opens the system VPN settings, the same action the
        // shortcut button starts below.
        App.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("android.net.vpn.SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        App.click(main.findViewById(R.id.vpn_informantion));
        assertTrue(App.dialogText().contains("東京ゲートウェイ\nホスト: gw1.service.example"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.click(main.findViewById(R.id.vpn_shortcut));
        assertEquals("android.net.vpn.SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        String[] logs = main.getFilesDir().list((dir, name) -> name.contains("AppLog"));
        String log = app.vpn.LogFiles.readLogFile(main, logs[0]);
        // Both strings prove the whole exchange reached the log: the C-plane start and the
        // server's final 200 response.
        assertTrue(log, log.contains("C-Plane Start") && log.contains("SIP/2.0 200 OK"));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the stored shared key on the clipboard, and delete then leaves it null or
        // empty.
        toolbar.getMenu().performIdentifierAction(R.id.copy, 0);
        assertEquals("psk-u1-0001", clipboard.getText().toString());
        toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
        assertTrue(clipboard.getText() == null || clipboard.getText().length() == 0);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity main = setUp("u1@example.com", "Wrong0000!");
        // A wrong password makes the digest differ, so the server answers 403, and no registration
        // time is stored.
        assertTrue(register(main).contains("認証に失敗しました"));
        assertTrue(prefs.getVngTime() == null);
    }

    @Test
    public void unknownUserIsNotFound() throws Exception {
        MainActivity main = setUp("nobody@example.com", "Passw0rd!");
        // The user ID is not a key in the accounts file, so the server answers 404.
        assertTrue(register(main).contains("ユーザーIDが登録されていません"));
    }

    @Test
    public void cancelStopsAPendingRegistration() throws Exception {
        MainActivity main = setUp("u1@example.com", "Passw0rd!");
        server.close();
        // A plain socket that never accepts leaves the connection pending, so cancel is pressed
        // while the progress dialog is still showing.
        try (ServerSocket silent = new ServerSocket(5061, 5, java.net.InetAddress.getLoopbackAddress())) {
            App.click(main.findViewById(R.id.vpn_enable));
            App.click(App.dialog().findViewById(R.id.progress_connect_cancel));
        }
        assertTrue(App.dialog() == null && prefs.getVngTime() == null);
        // A real server on the same port afterwards shows that cancel left nothing behind that
        // blocks a new registration.
        server = new VngServer(5061, new File("stubs/host/vng-accounts.properties"));
        assertTrue(register(main).contains("東京ゲートウェイ に登録しました"));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        MainActivity main = setUp("u1@example.com", "Passw0rd!");
        server.close();
        CountDownLatch asked = new CountDownLatch(1);
        // listen gives the TLS socket with the build's certificate. The handshake therefore
        // succeeds, and the first byte of the request really arrives before the latch is released.
        try (ServerSocket silent = VngServer.listen(5061)) {
            new Thread(() -> {
                try (Socket socket = silent.accept()) {
                    socket.getInputStream().read();
                    asked.countDown();
                    // reads the rest until the client closes, and never answers
                    socket.getInputStream().readAllBytes();
                } catch (IOException e) {
                    // the client closed the connection
                }
            }).start();
            App.click(main.findViewById(R.id.vpn_enable));
            assertTrue(asked.await(30, TimeUnit.SECONDS));
            // Moves the main looper's clock 33 seconds ahead, so a timeout scheduled there can
            // fire without that much real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
            App.waitFor("timeout", () -> App.dialogText().contains("サーバーからの応答がありません"));
        }
    }

    @Test
    public void systemVpnBroadcastUpdatesTheStatus() throws Exception {
        MainActivity main = App.launchAccepted();
        Intent intent = new Intent("vpn.connectivity").putExtra("profile_name", "社内VPN").putExtra("connection_state", VpnState.CONNECTED);
        main.sendBroadcast(intent);
        Launch.idle();
        TextView status = main.findViewById(R.id.vpn_status);
        assertEquals("状態：接続済み（社内VPN）", status.getText().toString());
        // The same intent is sent again with only its state replaced, so the profile name stays in
        // the status text.
        main.sendBroadcast(intent.putExtra("connection_state", VpnState.IDLE));
        Launch.idle();
        assertEquals("状態：未接続（社内VPN）", status.getText().toString());
    }

    @Test
    public void editorChecksThePassword() throws Exception {
        Activity list = AccountsTest.accountList();
        App.click(list.findViewById(R.id.account_add));
        Activity editor = App.next(list);
        // The editor shows the password field. Saving without a password, and then saving with one
        // under 8 characters, each bring up their own dialog.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.password).getVisibility());
        AccountsTest.type(editor, "会社", "u1@example.com");
        assertTrue(App.dialogText().contains("パスワードを入力してください"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.password)).setText("short");
        App.click(editor.findViewById(R.id.button1));
        assertTrue(App.dialogText().contains("8文字以上"));
    }
}
