package core;

/**
 * The activity that shows the page and runs a script in it.
 */
public interface JavascriptRunner {
    void runJavascript(String js);
}
