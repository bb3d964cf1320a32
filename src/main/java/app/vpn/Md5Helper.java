/*
 * Computes the MD5 digest of a string's bytes in the platform default charset. It returns the
 * digest as 32 lowercase hex characters, or null if MD5 is unavailable.
 */
package app.vpn;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper
{
  public static String md5Hex(String input)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(input.getBytes());
      byte[] hash = digest.digest();
      StringBuffer buffer = new StringBuffer();
      int i = 0;
      for (;;)
      {
        if (i >= hash.length) {
          return buffer.toString();
        }
        // The mask makes each byte 0 to 255, so -1 prints as "ff".
        buffer.append(String.format("%02x", hash[i] & 0xFF));
        i += 1;
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
