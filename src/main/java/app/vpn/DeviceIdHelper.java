package app.vpn;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceIdHelper
{
  public static String appendSuffix(String value, String suffix)
  {
    if (TextUtils.isEmpty(suffix)) {
      return value;
    }
    return value + suffix + '\u000B';
  }
  
  public static String getAndroidId(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (DebugFlags.isDebugMode(context)) {
      LogFiles.writeLog(context, LogFiles.LogType.APPLOG, "Android ID = " + androidId);
    }
    if (TextUtils.isEmpty(androidId)) {
      return null;
    }
    String md5hex = Md5Helper.md5Hex(androidId);
    if ((md5hex != null) && (md5hex.length() >= 16)) {
      return md5hex.substring(0, 16);
    }
    return null;
  }
}
