package app.vpn;

import android.content.Context;

import com.garrebex.vapp.R;

public class DebugFlags
{
  public static final boolean isDebugMode(Context context)
  {
    return context.getResources().getBoolean(R.bool.debug_mode);
  }
  
  public static final boolean isVncAllowed(Context context)
  {
    boolean useVnc = context.getResources().getBoolean(R.bool.use_vnc);
    // VNC is always allowed outside debug mode; in debug mode only when use_vnc is true.
    return !(isDebugMode(context)) || (useVnc);
  }

  /**
   * VNC mode asks for the password at each connect and clears stored ones, so accounts keep none.
   */
  public static final boolean isPasswordless(Context context)
  {
    return isVncAllowed(context);
  }
}
