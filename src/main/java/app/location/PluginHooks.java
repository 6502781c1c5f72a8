package app.location;

/**
 * Holds a static method that takes no arguments and has no effect.
 */
public abstract class PluginHooks {
    /** Intentionally empty. */
    public static void noOp() {
    }
}
