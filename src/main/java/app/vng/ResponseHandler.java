/*
 * Carries a status code across threads: postResult may be called from any thread, and onResult
 * then runs on the handler's Looper with the code read from arg1, while messages whose what is not
 * 0 are ignored.
 */
package app.vng;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ResponseHandler extends Handler {

    protected ResponseHandler(Looper looper) {
        super(looper);
    }

    public void postResult(int status) {
        sendMessage(obtainMessage(0, status, 0));
    }

    public abstract void onResult(int status);

    @Override
    public void handleMessage(Message message) {
        if (message.what == 0) {
            onResult(message.arg1);
        }
    }
}
