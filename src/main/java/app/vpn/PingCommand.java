/*
 * Starts the system ping as a child process and merges stderr into stdout, so callers read one
 * stream. startPing passes a timeout of 0, which leaves out -t.
 */
package app.vpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PingCommand
{
  public static Process startPing(String host, int count)
    throws IOException
  {
    return startPingWithTimeout(host, count, 0);
  }
  
  public static Process startPingWithTimeout(String host, int count, int timeout)
    throws IOException
  {
    List<String> command = new ArrayList<String>();
    command.add("ping");
    if (count > 0) {
      // A count of zero or less leaves out -c. The flag and its number form one argument.
      command.add(String.format("-c %1$d", count));
    }
    if (timeout > 0) {
      command.add(String.format("-t %1$d", timeout));
    }
    command.add(host);
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }
}
