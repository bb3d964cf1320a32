/*
 * Runs one SIP INVITE, ACK and BYE exchange off the main thread and reports a status code to a
 * ResponseHandler. doInBackground builds a VngClient from three string parameters, connects, then
 * walks steps F0 to F8 while a 32-second timer on the main looper can cut it short, and its
 * finally block stops the timer and closes the client. On a 200 result onPostExecute copies the
 * client's description, IPv4 address, port and shared key into VpnPreferences before posting the
 * result, while a timeout posts 0 through onCancelled instead.
 */
package app.vng;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.vpn.DebugFlags;
import app.vpn.VpnPreferences;

/**
 * Runs a fixed nine-step exchange, F0 to F8, on a background thread. The result is a SIP status,
 * the non-zero connect value, or a negative number naming the failed step.
 */
public class RegisterTask extends AsyncTask<String, Void, Integer> {
    private static final String TAG = RegisterTask.class.getSimpleName();

    private Context context;
    private ResponseHandler listener;
    private TimeoutTask timeoutTask;
    /**
     * Created in doInBackground, then read on the main thread by onPostExecute and by
     * TimeoutTask.run, which closes it.
     */
    private VngClient client;

    public RegisterTask(Context context, ResponseHandler listener) {
        this.context = context;
        this.listener = listener;
        this.timeoutTask = new TimeoutTask();
        this.client = null;
    }

    @Override
    protected Integer doInBackground(String... params) {
        boolean saveLog = new VpnPreferences(context).isSaveLog();
        // params must hold at least three strings; fewer throws ArrayIndexOutOfBoundsException
        // here, before the try, so the finally block does not run.
        client = new VngClient(context, saveLog, params[0], params[1], params[2]);
        int status = 0;

        try {
            if (DebugFlags.isDebugMode(context)) {
                Log.d(TAG, "start VngAsyncTask");
            }

            // A non-zero connect result is returned at once, before the timer starts, so the
            // connect itself is not bounded by the 32-second limit.
            status = client.connect();
            if (status != 0) {
                return status;
            }

            timeoutTask.start();
            String step;
            // Timeout and cancel are checked only between steps; if either is set after F2 stored,
            // say, 407, the loop ends and 407 is returned, and AsyncTask then calls onCancelled
            // rather than onPostExecute.
            for (int i = 0; i < 9 && !timeoutTask.isTimedOut() && !isCancelled(); i++) {
                step = "F"+i;
                if (DebugFlags.isDebugMode(context)) {
                    Log.d(TAG, "VngAsyncTask execute " + step);
                }
                switch (i) {
                    case 0: {
                        // The queryIp result isn't checked, so the exchange goes on whatever it
                        // yields.
                        client.queryIp();
                        break;
                    }
                    case 1: {
                        if (!client.sendInvite(step)) {
                            return -1;
                        }
                        break;
                    }
                    case 2: {
                        status = client.receiveInviteResponse(step);
                        break;
                    }
                    case 3: {
                        client.sendAck(step);
                        // The ACK goes out whatever the status; only 407 leads on to the second
                        // INVITE, and any other code, 200 included, ends the task here with that
                        // code.
                        if (status != 407) {
                            return status;
                        }
                        break;
                    }
                    case 4: {
                        if (!client.sendInvite(step)) {
                            return -4;
                        }
                        break;
                    }
                    case 5: {
                        status = client.receiveInviteResponse(step);
                        break;
                    }
                    case 6: {
                        client.sendAck(step);
                        // After the second INVITE only 200 continues to the BYE; a second 407 or
                        // any other code is returned as is.
                        if (status != 200) {
                            return status;
                        }
                        break;
                    }
                    case 7: {
                        if (!client.sendBye(step)) {
                            return -7;
                        }
                        break;
                    }
                    case 8: {
                        if (!client.receiveByeResponse(step)) {
                            return -8;
                        }
                        break;
                    }
                }
            }
            // Reached after F8 with the 200 stored at F5, or earlier when a timeout or cancel
            // stopped the loop.
            return status;
        } finally {
            // Runs on every exit from the try, so the timer cannot fire after doInBackground has
            // finished.
            timeoutTask.stop();
            // the client stays set: onPostExecute reads its results
            if (client != null) {
                client.close();
            }

            if (DebugFlags.isDebugMode(context)) {
                Log.d(TAG, "end VngAsyncTask");
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only a 200 result, whether from the first or the second INVITE response, writes the
        // client's details to preferences.
        if (result == 200) {
            VpnPreferences preferences = new VpnPreferences(context);
            preferences.updateVngTime();
            preferences.setVngName(client.getDescription());
            preferences.setVngHost(client.getIpv4());
            preferences.setVngPort(client.getPort());
            preferences.setVngPsk(client.getSharedKey());
        }

        if (!isCancelled()) {
            // Posts the same code doInBackground returned, such as -4 when the second INVITE could
            // not be sent.
            listener.postResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        // Only a cancellation raised by TimeoutTask reports anything, and it reports 0; a cancel
        // from elsewhere leaves the listener without a result.
        if (timeoutTask.isTimedOut()) {
            listener.postResult(0);
        }
    }

    /**
     * The timer is posted on the main looper. Its run sets the flag that the background loop
     * checks, cancels the task with interruption and closes the client's socket.
     */
    private final class TimeoutTask implements Runnable {
        private Handler handler;
        private boolean timedOut;

        public TimeoutTask() {
            this.handler = new Handler(Looper.getMainLooper());
            this.timedOut = false;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        public void start() {
            // Fires once, 32000 ms after the step loop starts, unless stop removes it first.
            handler.postDelayed(this, 32000L);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (DebugFlags.isDebugMode(context)) {
                Log.d(TAG, "VngAsyncTask is timeout");
            }
            timedOut = true;
            // cancel(true) marks the task cancelled and interrupts the background thread, which
            // also ends the step loop at its next check.
            RegisterTask.this.cancel(true);
            // a blocked TLS read ignores the interruption; closing the socket ends it
            client.close();
        }
    }
}
