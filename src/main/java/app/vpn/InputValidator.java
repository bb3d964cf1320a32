/*
 * Checks user-entered email addresses and passwords against length limits and a pattern, returning
 * false for null or empty input.
 */
package app.vpn;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class InputValidator
{
  public static boolean isValidEmail(CharSequence text)
  {
    if (TextUtils.isEmpty(text)) {
      return false;
    }
    if (text.length() > 32) {
      return false;
    }
    return Patterns.EMAIL_ADDRESS.matcher(text).matches();
  }
  
  public static boolean isValidPassword(CharSequence text)
  {
    if (TextUtils.isEmpty(text)) {
      return false;
    }
    if ((text.length() < 8) || (text.length() > 31)) {
      return false;
    }
    // The whole password must be graphic characters, so any space fails.
    return Pattern.matches("\\p{Graph}+", text);
  }
}
