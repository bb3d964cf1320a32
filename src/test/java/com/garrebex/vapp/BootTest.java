/*
 * Robolectric tests of the boot gate. On first launch MainActivity shows the licence dialog, then
 * the privacy policy dialog, and only after both are accepted the tabbed screen. Both acceptances
 * are stored in VpnPreferences. Other tests cover cancel, the back key, and a notice about a
 * stored password that appears before the licence.
 */
package com.garrebex.vapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.VpnPreferences;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void licenceAndPolicyOkShowTheTabsIdle() throws Exception {
        MainActivity activity = App.launch();
        assertTrue(App.dialogText().contains("使用許諾契約"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.dialogText().contains("プライバシーポリシー"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        // No dialog remains after both OK presses.
        assertNull(App.dialog());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("ホーム", tabs.getTabAt(0).getText());
        assertEquals("設定", tabs.getTabAt(1).getText());
        assertEquals("サポート", tabs.getTabAt(2).getText());
        // The Home tab's status starts in the not-connected state.
        assertTrue(App.texts(activity.findViewById(R.id.vpn_status)).startsWith("状態：未接続"));
        VpnPreferences prefs = new VpnPreferences(activity);
        // Both acceptances are written to preferences by the OK presses.
        assertTrue(prefs.isLicensed() && prefs.isPolicyAccepted());
    }

    @Test
    public void licenceCancelWarnsThenAsksAgain() throws Exception {
        App.launch();
        // Cancel on the licence shows a warning, and OK on that warning brings the licence back
        // instead of closing the app.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(App.dialogText().contains("ご利用いただけません"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.dialogText().contains("使用許諾契約"));
    }

    @Test
    public void licenceBackFinishes() throws Exception {
        MainActivity activity = App.launch();
        // Back on the licence dialog, unlike cancel, finishes the activity.
        App.dialog().onBackPressed();
        host.Launch.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyCancelReturnsToLicence() throws Exception {
        MainActivity activity = App.launch();
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Cancel on the policy returns to the licence and leaves the policy unaccepted.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(App.dialogText().contains("vApp 使用許諾契約"));
        assertFalse(new VpnPreferences(activity).isPolicyAccepted());
    }

    @Test
    public void storedPasswordIsClearedWithUpgradeNotice() throws Exception {
        // an older version stored passwords with the accounts
        VpnPreferences prefs = new VpnPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.saveAccount(-1, new VpnPreferences.VpnAccount("会社", "u1@example.com", "secret123"));
        App.launch();
        // Launch first shows a notice about the removed password. The password is cleared while
        // the account itself is kept, and the licence follows after OK.
        assertTrue(App.dialogText().contains("パスワードを削除しました"));
        assertNull(prefs.getAccount(0).password);
        assertEquals("u1@example.com", prefs.getAccount(0).userId);
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.dialogText().contains("使用許諾契約"));
    }
}
