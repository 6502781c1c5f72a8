package core;

import org.json.JSONObject;

public abstract class JsCallbackUtils {
    /**
     * The JavaScript that calls the page function callbackName with data as its one argument.
     */
    public static String createCallbackJs(String callbackName, JSONObject data) {
        return callbackName + "(" + data + ")";
    }
}
