// Stand-in for the maker's shared utility library: a Handler whose message handling cannot crash the app.
package android.liqucn.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {

    public SafeHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            LQLog.logE("SafeHandler: " + e.getMessage(), e);
        }
    }
}
