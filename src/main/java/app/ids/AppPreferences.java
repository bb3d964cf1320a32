/*
 * Returns the private shared-preferences file whose name is the package name plus "_preferences",
 * opening it again on each call.
 */
package app.ids;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file, the one Android names the default for the package.
 */
public final class AppPreferences {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
