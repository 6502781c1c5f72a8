package font;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class HandlerExecutors {
    /** Runs each task on the handler; with no handler, on the calling thread's looper or the main one. */
    public static Executor forHandler(Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        return handler::post;
    }
}
