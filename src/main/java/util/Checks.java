package util;

public abstract class Checks {
    /** Returns the value, or throws NullPointerException when it is null. */
    public static Object requireNonNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
