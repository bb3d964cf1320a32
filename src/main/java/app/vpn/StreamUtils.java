/*
 * Byte-stream helpers: one drains a whole stream into a UTF-8 string, one reads up to a delimiter
 * byte sequence, and one closes anything Closeable without throwing.
 */
package app.vpn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils
{
  /**
   * Reads the whole stream as UTF-8 and closes it. Null when reading fails.
   */
  public static String readStream(InputStream stream)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = stream.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      // Closing in finally covers both a complete read and one that failed part way.
      closeQuietly(stream);
    }
  }

  /**
   * Reads up to the delimiter and returns the bytes before it, without the delimiter. At the end
   * of the stream it returns what was read, or null when nothing was, or when reading fails.
   */
  public static byte[] readUntil(InputStream stream, byte[] delimiter)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      int matched = 0;
      int b;
      while ((b = stream.read()) != -1)
      {
        out.write(b);
        // On a mismatch the count restarts at 1 if the byte equals the first delimiter byte, else
        // at 0. For example, with CRLF and input "ab\r\r\n", the second \r resets the count to 1
        // and the \n completes the match.
        matched = (b == delimiter[matched]) ? matched + 1 : (b == delimiter[0] ? 1 : 0);
        if (matched == delimiter.length)
        {
          byte[] line = out.toByteArray();
          // The delimiter bytes were already written to out, so they are cut by shortening the
          // copy; the example above returns "ab\r".
          return java.util.Arrays.copyOf(line, line.length - delimiter.length);
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    // An empty line before a delimiter gives an empty array, while end of input with nothing read
    // gives null.
    return out.size() == 0 ? null : out.toByteArray();
  }

  public static void closeQuietly(Closeable closeable)
  {
    if (closeable == null) {
      return;
    }
    try
    {
      closeable.close();
    }
    catch (IOException e)
    {
      // ignored
    }
  }
}
