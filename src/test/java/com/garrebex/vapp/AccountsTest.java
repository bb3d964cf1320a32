/*
 * Robolectric UI tests for account management and the Configuration tab options. The helpers
 * launch MainActivity past the licence and policy dialogs, switch to tab 1, and open the account
 * list and editor by launching each started intent through App.next. Assertions then read the
 * stored state back through VpnPreferences after Launch.idle has let posted work run. Robolectric
 * gives each test a new application, so every test starts with no accounts.
 */
package com.garrebex.vapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.vpn.InputValidator;
import app.vpn.Md5Helper;
import app.vpn.VpnPreferences;
import app.vpn.VpnPreferences.VpnAccount;
import host.Launch;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final VpnPreferences prefs = new VpnPreferences(RuntimeEnvironment.getApplication());

    /**
     * Tab index 1 is the Configuration tab. Clicking through App.click also asserts that the tab
     * view is shown and enabled.
     */
    static MainActivity configurationTab() throws Exception {
        MainActivity main = App.launchAccepted();
        TabLayout tabs = main.findViewById(R.id.tabs);
        App.click(tabs.getTabAt(1).view);
        return main;
    }

    /** The account list, opened from the Configuration tab behind the boot gate. */
    static Activity accountList() throws Exception {
        MainActivity main = configurationTab();
        App.click(main.findViewById(R.id.account_edit));
        // Robolectric only records the started intent, so App.next has to launch the list
        // activity.
        return App.next(main);
    }

    /**
     * Fills the account name and user ID and presses button1 to submit. The password is never
     * filled, so these accounts are saved without one.
     */
    static void type(Activity editor, String name, String userId) {
        ((EditText) editor.findViewById(R.id.account)).setText(name);
        ((EditText) editor.findViewById(R.id.userid)).setText(userId);
        App.click(editor.findViewById(R.id.button1));
    }

    @Test
    public void connectWithoutAccountOpensTheConfigurationTab() throws Exception {
        MainActivity main = App.launchAccepted();
        App.click(main.findViewById(R.id.vpn_connect));
        // With no account stored, connect shows the user-ID prompt, and OK on it switches to tab
        // 1.
        assertTrue(App.dialogText().contains("ユーザーIDを入力してください"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void addAccountsFromTheConfigurationTab() throws Exception {
        MainActivity main = configurationTab();
        App.click(main.findViewById(R.id.account_edit));
        Activity list = App.next(main);
        App.click(list.findViewById(R.id.account_add));
        Activity editor = App.next(list);
        // The editor for the first account has the default box already ticked and the password
        // field hidden.
        assertTrue(((CheckBox) editor.findViewById(R.id.defaults)).isChecked());
        assertEquals(View.GONE, editor.findViewById(R.id.password).getVisibility());
        type(editor, "会社", "u1@example.com");
        // A valid save finishes the editor and returns to the list.
        assertTrue(editor.isFinishing());
        App.click(list.findViewById(R.id.account_add));
        editor = App.next(list);
        // With one account already stored, the default box starts unticked, so u1 stays the
        // default.
        assertFalse(((CheckBox) editor.findViewById(R.id.defaults)).isChecked());
        type(editor, "自宅", "u2@example.com");
        assertEquals(2, prefs.getAccounts().size());
        assertEquals("u1@example.com", prefs.getDefaultAccount());
        RecyclerView rows = list.findViewById(R.id.account_list);
        assertEquals(2, rows.getChildCount());
        // Row text is every TextView joined with newlines, and the default row gets an extra star
        // line first.
        assertEquals("★\n会社\nu1@example.com", App.texts(rows.getChildAt(0)));
        assertEquals("自宅\nu2@example.com", App.texts(rows.getChildAt(1)));
    }

    @Test
    public void editorChecksInOrder() throws Exception {
        // Each case passes the checks before it and fails exactly one: empty name, empty user ID,
        // malformed ID, a name already used, then a user ID already used. The stored account
        // provides the name and ID for the last two collisions.
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        Activity list = accountList();
        App.click(list.findViewById(R.id.account_add));
        Activity editor = App.next(list);
        String[][] cases = {{"", ""}, {"自宅", ""}, {"自宅", "u2"}, {"会社", "u2@example.com"},
                {"自宅", "u1@example.com"}};
        String[] errors = {"アカウント名を入力", "ユーザーIDを入力", "形式が正しくありません",
                "同じアカウント名", "同じユーザーID"};
        // The same editor is reused throughout: after each error dialog is dismissed it stays
        // open, and nothing new is stored.
        for (int i = 0; i < cases.length; i++) {
            type(editor, cases[i][0], cases[i][1]);
            assertTrue(App.dialogText(), App.dialogText().contains(errors[i]));
            App.press(AlertDialog.BUTTON_POSITIVE);
        }
        assertFalse(editor.isFinishing());
        assertEquals(1, prefs.getAccounts().size());
    }

    @Test
    public void rowMenuMakesDefaultAndDeletes() throws Exception {
        for (int i = 0; i < 3; i++) {
            prefs.saveAccount(-1, new VpnAccount("a" + i, "u" + i + "@example.com", null));
        }
        prefs.setDefaultAccount("u0@example.com");
        Activity list = accountList();
        RecyclerView rows = list.findViewById(R.id.account_list);
        ActionMenuView menu = rows.getChildAt(0).findViewById(R.id.menu);
        // The default account's row has its make-default item disabled.
        assertFalse(menu.getMenu().findItem(R.id.account_default).isEnabled());
        menu = rows.getChildAt(1).findViewById(R.id.menu);
        // performIdentifierAction runs the menu item as if it were chosen. Launch.idle then lets
        // the resulting work finish before prefs are read.
        menu.getMenu().performIdentifierAction(R.id.account_default, 0);
        Launch.idle();
        assertEquals("u1@example.com", prefs.getDefaultAccount());
        menu = rows.getChildAt(1).findViewById(R.id.menu);
        menu.getMenu().performIdentifierAction(R.id.account_delete, 0);
        Launch.idle();
        // Row 1 still belongs to a1 after it becomes default, so the delete confirmation names a1.
        assertTrue(App.dialogText().contains("a1"));
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, prefs.getAccounts().size());
        // Deleting a1, the default account, moves a2 down to index 1 and leaves u0 as the default.
        assertEquals("u2@example.com", prefs.getAccount(1).userId);
        assertEquals("u0@example.com", prefs.getDefaultAccount());
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void twentyAccountsHideTheAddButtonAndScrolledRowsKeepTheirMenu() throws Exception {
        for (int i = 0; i < 20; i++) {
            prefs.saveAccount(-1, new VpnAccount("a" + i, "u" + i + "@example.com", null));
        }
        prefs.setDefaultAccount("u0@example.com");
        Activity list = accountList();
        // With twenty accounts the add button is INVISIBLE, not GONE, so it still keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.account_add).getVisibility());
        RecyclerView rows = list.findViewById(R.id.account_list);
        // Twenty scrolls of 100 px reach the end of the list, so rows are rebound from recycled
        // views.
        for (int i = 0; i < 20; i++) {
            rows.scrollBy(0, 100);
            Launch.idle();
        }
        assertTrue(App.texts(rows.getChildAt(rows.getChildCount() - 1)).startsWith("a19\n"));
        // Every visible row must have an enabled make-default item. This holds only because a0's
        // row, whose item is disabled, has scrolled away, and recycled views must not carry over
        // its disabled state.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ActionMenuView menu = rows.getChildAt(i).findViewById(R.id.menu);
            assertTrue(menu.getMenu().findItem(R.id.account_default).isEnabled());
        }
    }

    @Test
    public void editorKeepsUnsavedEditsWhenResumedOrRecreated() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        Activity list = accountList();
        RecyclerView rows = list.findViewById(R.id.account_list);
        App.click(rows.getChildAt(0));
        // buildActivity is used instead of App.next so that the controller can drive the lifecycle
        // steps that follow.
        ActivityController<AccountEditActivity> editor = Robolectric.buildActivity(AccountEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ((EditText) editor.get().findViewById(R.id.account)).setText("自宅");
        editor.pause().stop().restart().start().resume();
        assertEquals("自宅", ((EditText) editor.get().findViewById(R.id.account)).getText().toString());
        // recreate destroys and rebuilds the editor. The stored name is still the old one, so the
        // edited name has to survive through saved instance state.
        editor.recreate();
        assertEquals("自宅", ((EditText) editor.get().findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void configurationSpinnerChoosesTheDefault() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        prefs.saveAccount(-1, new VpnAccount("自宅", "u2@example.com", null));
        MainActivity main = configurationTab();
        // After the tab opens, the first of the two accounts is the default.
        assertEquals("u1@example.com", prefs.getDefaultAccount());
        Spinner spinner = main.findViewById(R.id.account_list);
        spinner.setSelection(1);
        Launch.idle();
        // Choosing spinner position 1 stores u2 as the default, once idle work has run.
        assertEquals("u2@example.com", prefs.getDefaultAccount());
    }

    @Test
    public void accountLinkOpensTheEditorAndTheConfigurationTab() throws Exception {
        // The first launch accepts the boot gate and is then finished, so the link launch shows no
        // licence or policy dialog.
        App.launchAccepted().finish();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.service.example/vapp/set?userid=u1@example.com"));
        MainActivity main = App.launch(link);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        // The link selects tab 1 and starts the account list, which in turn starts the editor with
        // the user ID taken from the link's userid parameter.
        Activity editor = App.next(App.next(main));
        assertEquals("u1@example.com", ((EditText) editor.findViewById(R.id.userid)).getText().toString());
        assertTrue(editor instanceof AccountEditActivity);
        // A mailto intent aimed at MainActivity is not treated as an account link, so tab 0 stays
        // selected.
        main = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:u1@example.com")).setClass(main, MainActivity.class));
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void deviceIdIsTheMd5OfAndroidIdAndUntickingRemovesIt() throws Exception {
        // A fixed ANDROID_ID is put into Robolectric's secure settings so the expected device ID
        // can be computed.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MainActivity main = configurationTab();
        CheckBox box = main.findViewById(R.id.opt_device_id);
        // The first click shows a confirmation and leaves the box unticked. OK then stores the
        // first 16 hex digits of the MD5 of ANDROID_ID and ticks the box.
        App.click(box);
        assertFalse(box.isChecked());
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Md5Helper.md5Hex("9774d56d682e549c").substring(0, 16), prefs.getDeviceId());
        assertTrue(box.isChecked());
        // A second click clears the stored ID and unticks the box.
        App.click(box);
        assertNull(prefs.getDeviceId());
        assertFalse(box.isChecked());
    }

    @Test
    public void deviceIdWithoutAndroidIdShowsTheError() throws Exception {
        // With ANDROID_ID null, confirming shows an error dialog and no ID is stored.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MainActivity main = configurationTab();
        App.click(main.findViewById(R.id.opt_device_id));
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.dialogText().contains("デバイスIDを取得できませんでした"));
        assertNull(prefs.getDeviceId());
    }

    @Test
    public void autoStartAsksThePasswordOnLaunchAndSaveLogsIsStored() throws Exception {
        prefs.saveAccount(-1, new VpnAccount("会社", "u1@example.com", null));
        MainActivity main = configurationTab();
        App.click(main.findViewById(R.id.opt_autostart));
        App.click(main.findViewById(R.id.opt_logging));
        assertTrue(prefs.isAutoStart() && prefs.isSaveLog());
        // The debug host option stays hidden in this setup.
        assertEquals(View.GONE, main.findViewById(R.id.opt_debug_host).getVisibility());
        main.finish();
        // The licence was accepted by the first launch, so the first dialog on relaunch is the
        // auto-start password prompt.
        App.launch();
        assertTrue(App.dialogText().contains("パスワードを入力してください"));
    }

    @Test
    public void deletingKeepsIndexesContiguous() {
        for (int i = 0; i < 4; i++) {
            // Index -1 appends, so the four accounts land at indexes 0 to 3, each with a password.
            prefs.saveAccount(-1, new VpnAccount("a" + i, "u" + i + "@example.com", "p" + i));
        }
        // Saving at index 3 replaces that entry, here dropping its password.
        prefs.saveAccount(3, new VpnAccount("a3", "u3@example.com", null));
        // Afterwards three accounts remain: a2 moves down to index 1, a3 moves to index 2 still
        // without a password, and index 3 is empty.
        prefs.removeAccountsFrom(1);
        assertEquals(3, prefs.getAccounts().size());
        assertEquals("a2", prefs.getAccount(1).account);
        assertNull(prefs.getAccount(2).password);
        assertNull(prefs.getAccount(3));
    }

    @Test
    public void inputLimits() {
        // A local part of 21 characters passes and one of 22 fails.
        assertTrue(InputValidator.isValidEmail("abcdefghijklmnopqrstu@example.jp"));
        assertFalse(InputValidator.isValidEmail("abcdefghijklmnopqrstuv@example.jp"));
        // Passwords of 8 to 31 characters pass: 7 or 32 fail, and so does any space or non-ASCII
        // character. Thirty-one plain letters pass, so no mix of character classes is required.
        assertTrue(InputValidator.isValidPassword("Abc!1234"));
        assertFalse(InputValidator.isValidPassword("Abc!123"));
        assertFalse(InputValidator.isValidPassword("Abc 12345"));
        assertFalse(InputValidator.isValidPassword("パスワード12345678"));
        assertTrue(InputValidator.isValidPassword("a".repeat(31)));
        assertFalse(InputValidator.isValidPassword("a".repeat(32)));
    }
}
