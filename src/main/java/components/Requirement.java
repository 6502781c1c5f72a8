package components;

/**
 * A type that a component needs from the container: exactly one component, or all of a set.
 */
public final class Requirement {
    final Class<?> type;
    final boolean set;

    private Requirement(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static Requirement required(Class<?> type) {
        return new Requirement(type, false);
    }

    public static Requirement setOf(Class<?> type) {
        return new Requirement(type, true);
    }
}
