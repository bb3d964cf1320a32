/*
 * Turns requestStart and requestStop into messages 1 and 0 queued on the handler's looper.
 * handleMessage then calls onStartTask or onStopTask on that looper's thread, in the order the
 * requests were sent. Any other message code is ignored.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class TaskHandler
  extends Handler
{
  protected TaskHandler(Looper looper)
  {
    super(looper);
  }
  
  public abstract boolean isReady();
  
  public abstract void onStartTask();
  
  public abstract void onStopTask();
  
  public void requestStart()
  {
    sendEmptyMessage(1);
  }
  
  public void requestStop()
  {
    sendEmptyMessage(0);
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 0:
      onStopTask();
      break;
    case 1:
      onStartTask();
      break;
    }
  }
}
