/*
 * Writes log entries into app-private files and reads them back. Each log type has its own file
 * name pattern and retention count. writeLog runs only when the save_log preference is on, and it
 * gets its writer from createLogWriter. createLogWriter opens the file in append mode and prunes
 * older files of the same type. writeLog then writes a timestamp line, the message and a blank
 * line, and closes the writer. Because names start with the date, sorting them by name also sorts
 * them by age.
 */
package app.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class LogFiles
{
  public static PrintWriter createLogWriter(Context context, LogType logType)
  {
    Date now = Calendar.getInstance().getTime();
    String date = new SimpleDateFormat("yyMMdd").format(now);
    String prefix = date;
    if (logType.isTimestamped()) {
      prefix = date + "_" + new SimpleDateFormat("HHmmss").format(now);
    }
    // The name is "yyMMdd_AppLog_android" for date-only types and "yyMMdd_HHmmss_NWLog_android"
    // for timestamped ones. A timestamped type therefore starts a new file on each call made in a
    // different second.
    String baseName = prefix + "_" + logType.getTag();
    String fileName = baseName + "_android";
    try
    {
      // MODE_APPEND, so repeated writes on the same day add to the existing file. Pruning runs
      // after opening, so the new file counts toward the retention limit.
      FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_APPEND);
      deleteOldLogs(context, logType);
      return new PrintWriter(stream);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  // Keeps only the newest log files of the given type
  public static void deleteOldLogs(Context context, LogType logType)
  {
    File filesDir = context.getFilesDir();
    String[] fileNames = filesDir.list(new OldLogFilter(logType));
    // Oldest files come first because names begin with yyMMdd. Example: 7 NWLog files with
    // retention 5 deletes indexes 0 and 1.
    Arrays.sort(fileNames);
    int i = 0;
    for (;;)
    {
      // With no more files than the retention count, the bound is zero or negative and nothing is
      // deleted.
      if (i >= fileNames.length - logType.getRetentionCount()) {
        return;
      }
      new File(filesDir, fileNames[i]).delete();
      i += 1;
    }
  }
  
  public static String readLogFile(Context context, String fileName)
  {
    String content = null;
    try
    {
      content = StreamUtils.readStream(context.openFileInput(fileName));
      return content;
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    // Reached when the file does not exist.
    return null;
  }
  
  public static void writeLog(Context context, LogType logType, String message)
  {
    if (!new VpnPreferences(context).isSaveLog()) {
      return;
    }
    PrintWriter writer = null;
    try
    {
      // This is null when the file can't be opened, in which case nothing is written. The finally
      // block closes any writer that was opened.
      writer = createLogWriter(context, logType);
      if (writer == null) {
        return;
      }
      writer.println(Calendar.getInstance().getTime().toString());
      writer.println(message);
      writer.println();
    }
    finally
    {
      if (writer != null) {
        writer.close();
      }
    }
  }
  
  /**
   * Each type holds a tag matched inside file names, the number of files kept, and whether names
   * include the time of day. APPLOG keeps one file per day for 3 days, while NWLOG and TESTLOG
   * keep only the last 5 writes.
   */
  public static enum LogType
  {
    APPLOG("AppLog", 3, false),
    NWLOG("NWLog", 5, true),
    TESTLOG("TestLog", 5, true);
    
    private String tag;
    private int retention;
    private boolean timestamped;
    
    private LogType(String tag, int retention, boolean timestamped)
    {
      this.tag = tag;
      this.retention = retention;
      this.timestamped = timestamped;
    }
    
    int getRetentionCount()
    {
      return this.retention;
    }
    
    String getTag()
    {
      return this.tag;
    }
    
    boolean isTimestamped()
    {
      return this.timestamped;
    }
  }
  
  private static final class OldLogFilter
    implements FilenameFilter
  {
    private LogFiles.LogType logType;
    
    public OldLogFilter(LogFiles.LogType logType)
    {
      this.logType = logType;
    }
    
    @Override
    public boolean accept(File dir, String name)
    {
      // The tag can appear anywhere in the name, not only after the date.
      return name.contains(this.logType.getTag());
    }
  }
}
