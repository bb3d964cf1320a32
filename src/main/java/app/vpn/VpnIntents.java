/*
 * Wraps the intents used for VPN state. It reads the profile name and connection state extras from
 * "vpn.connectivity" broadcasts, opens the system VPN settings screen, and registers or
 * unregisters a receiver for that action. A receiver passed to registerVpnReceiver must later be
 * handed to unregisterVpnReceiver with the same Context.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.vpn.VpnState;
import android.os.Build;

public class VpnIntents
{
  public static String getProfileName(Intent intent)
  {
    return intent.getStringExtra("profile_name");
  }
  
  @SuppressWarnings("deprecation")
  public static VpnState getVpnState(Intent intent)
  {
    // From API 33 the typed overload is used. Older releases use the untyped call and cast, which
    // fails if the extra holds another type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return intent.getSerializableExtra("connection_state", VpnState.class);
    }
    return (VpnState)intent.getSerializableExtra("connection_state");
  }
  
  public static void openVpnSettings(Context context)
  {
    Intent intent = new Intent("android.net.vpn.SETTINGS");
    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
  
  public static void registerVpnReceiver(Context context, BroadcastReceiver receiver)
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("vpn.connectivity");
    context.registerReceiver(receiver, filter);
  }
  
  public static void unregisterVpnReceiver(Context context, BroadcastReceiver receiver)
  {
    // Throws IllegalArgumentException if this receiver is not currently registered.
    context.unregisterReceiver(receiver);
  }
}
