/*
 * Supplies an app version string and a MAC address for a local address, formatted as uppercase
 * hex. getMacAddressFor looks up the interface that owns the address. If that gives no hardware
 * address, it falls back to the first interface that isUsableInterface accepts and that reports
 * one. Every path returns null, or the fallback version, on failure instead of throwing.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInfo
{
  /**
   * Returns the first match in enumeration order, or null when no interface qualifies or
   * enumeration fails.
   */
  private static byte[] getFirstMacAddress()
  {
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (isUsableInterface(networkInterface))
        {
          byte[] hardwareAddress = networkInterface.getHardwareAddress();
          if (hardwareAddress != null) {
            return hardwareAddress;
          }
        }
      }
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public static String getAppVersionName(Context context)
  {
    String versionName;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L)).versionName;
      }
      else
      {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      // If the lookup fails, the result is "vApp/1.0.0".
      versionName = "1.0.0";
    }
    return "vApp/" + versionName;
  }
  
  public static String getMacAddressFor(InetAddress address)
  {
    try
    {
      NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
      byte[] hardwareAddress = networkInterface != null ? networkInterface.getHardwareAddress() : null;
      // When the address has no interface, or its interface reports no hardware address, any
      // usable interface's address is used instead.
      if (hardwareAddress == null) {
        hardwareAddress = getFirstMacAddress();
      }
      if (hardwareAddress == null) {
        return null;
      }
      // A null separator joins bytes with nothing between them, giving twelve hex digits for a
      // six-byte address.
      return formatMacAddress(hardwareAddress, null);
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * An interface is accepted only when it is not loopback, not virtual, not point-to-point, and
   * up. A SocketException at any check counts as unusable.
   */
  public static boolean isUsableInterface(NetworkInterface networkInterface)
  {
    try
    {
      boolean flag = networkInterface.isLoopback();
      if (!flag)
      {
        flag = networkInterface.isVirtual();
        if (!flag)
        {
          flag = networkInterface.isPointToPoint();
          if (!flag)
          {
            flag = networkInterface.isUp();
            if (flag) {
              return true;
            }
          }
        }
      }
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public static String formatMacAddress(byte[] bytes, String separator)
  {
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    for (;;)
    {
      if (i >= bytes.length) {
        return buffer.toString();
      }
      // The separator goes before every byte except the first, so ":" gives "00:1A:2B".
      if ((!TextUtils.isEmpty(separator)) && (i != 0)) {
        buffer.append(separator);
      }
      // Formatter adds 256 to a negative Byte for %X, so -1 prints as "FF" without a mask.
      buffer.append(String.format("%02X", bytes[i]));
      i += 1;
    }
  }
}
