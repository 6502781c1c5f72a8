/*
 * Passes a script string to a JavaScript runner, skipping null script or runner.
 */
package auth;

import core.JavascriptRunner;

public abstract class Callbacks {
    public static void deliver(JavascriptRunner sink, String msg) {
        if (msg != null && sink != null) {
            sink.runJavascript(msg);
        }
    }
}
