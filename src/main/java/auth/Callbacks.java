package auth;

import core.MessageSink;

public abstract class Callbacks {
    public static void deliver(MessageSink sink, String msg) {
        if (msg != null && sink != null) {
            sink.send(msg);
        }
    }
}
