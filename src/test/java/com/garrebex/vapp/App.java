/*
 * Helpers that drive the app as a user would under Robolectric. Launches go through host.Launch.
 * Clicks and dialog presses first assert that their target is usable, then run Launch.idle so
 * posted work finishes before the next step. The dialog helpers always look at the latest dialog
 * Robolectric recorded, and treat it as absent once it is dismissed.
 */
package com.garrebex.vapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import host.Launch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the app as its user does and work its dialogs. */
public final class App {

    public static MainActivity launch() throws Exception {
        // Uses the package's launcher intent, so the start matches an ordinary launch from the
        // home screen.
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static MainActivity launch(Intent intent) throws Exception {
        return (MainActivity) Launch.launch(intent);
    }

    /** Starts the activity that the given one asked for, as the system does. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be followed only once.
        return Launch.launch(shadowOf(from).getNextStartedActivity());
    }

    /** Launches and passes the boot gate by pressing OK on the licence and policy dialogs. */
    public static MainActivity launchAccepted() throws Exception {
        MainActivity activity = launch();
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog at all. The cast expects every dialog
        // shown to be an AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String dialogText() {
        AlertDialog dialog = dialog();
        // Without a dialog the text is empty, so a contains check fails its assertion instead of
        // throwing.
        return dialog == null ? "" : String.join("\n", Launch.texts(dialog.getWindow().getDecorView()));
    }

    public static void press(int button) {
        AlertDialog dialog = dialog();
        assertTrue("no dialog on screen", dialog != null);
        dialog.getButton(button).performClick();
        Launch.idle();
    }

    public static void click(View view) {
        // Fails fast on hidden or disabled views, which performClick alone would not catch.
        assertTrue("not clickable: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        Launch.idle();
    }

    /** Lets the app's threads and the main looper run until the condition holds, 30 s at most. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 100 ms give the 30 s bound. Launch.idle between sleeps lets callbacks
        // posted from worker threads run on the main looper.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            Launch.idle();
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    public static String texts(View view) {
        List<String> texts = Launch.texts(view);
        return String.join("\n", texts);
    }
}
