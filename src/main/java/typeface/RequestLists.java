package typeface;

import java.util.Collections;
import java.util.List;

public abstract class RequestLists {
    /** A list of exactly one request, with no fallbacks. */
    public static List of(Object request) {
        return Collections.singletonList(request);
    }
}
