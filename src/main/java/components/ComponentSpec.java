package components;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares a component: the type it provides, what it needs, and the factory that builds it.
 * A set component joins the other components of its type instead of standing alone.
 */
public final class ComponentSpec {
    public interface Factory {
        Object create(ComponentContainer container);
    }

    final Class<?> type;
    final List<Requirement> requirements;
    final Factory factory;
    final boolean set;

    private ComponentSpec(Class<?> type, List<Requirement> requirements, Factory factory, boolean set) {
        this.type = type;
        this.requirements = requirements;
        this.factory = factory;
        this.set = set;
    }

    public static Builder builder(Class<?> type) {
        return new Builder(type, false);
    }

    public static Builder setBuilder(Class<?> type) {
        return new Builder(type, true);
    }

    /** A component whose instance is the given value. */
    public static ComponentSpec ofValue(Object value, Class<?> type) {
        return builder(type).factory(container -> value).build();
    }

    /** A set component whose instance is the given value. */
    public static ComponentSpec intoSet(Object value, Class<?> type) {
        return setBuilder(type).factory(container -> value).build();
    }

    public static final class Builder {
        private final Class<?> type;
        private final boolean set;
        private final List<Requirement> requirements = new ArrayList<>();
        private Factory factory;

        private Builder(Class<?> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public Builder add(Requirement requirement) {
            requirements.add(requirement);
            return this;
        }

        public Builder factory(Factory factory) {
            this.factory = factory;
            return this;
        }

        public ComponentSpec build() {
            if (factory == null) {
                throw new IllegalStateException("Missing factory for " + type.getName());
            }
            return new ComponentSpec(type, requirements, factory, set);
        }
    }
}
