package components;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the program's components and builds each one, once, when it is first asked for; the
 * factories receive the container to get what they need.
 */
public final class ComponentContainer {
    private final List<ComponentSpec> specs;
    private final Map<ComponentSpec, Object> instances = new IdentityHashMap<>();

    /** Fails when a component requires a single type that no component provides. */
    public ComponentContainer(List<ComponentSpec> specs) {
        this.specs = specs;
        for (ComponentSpec spec : specs) {
            for (Requirement requirement : spec.requirements) {
                if (!requirement.set && find(requirement.type) == null) {
                    throw new IllegalArgumentException(spec.type.getName() + " requires missing " + requirement.type.getName());
                }
            }
        }
    }

    /** The single component of this type, or null when there is none. */
    public Object get(Class<?> type) {
        ComponentSpec spec = find(type);
        return spec == null ? null : instance(spec);
    }

    /** Every set component of this type, in the order they were given. */
    public Set getAll(Class<?> type) {
        Set<Object> all = new LinkedHashSet<>();
        for (ComponentSpec spec : specs) {
            if (spec.type == type && spec.set) {
                all.add(instance(spec));
            }
        }
        return all;
    }

    private ComponentSpec find(Class<?> type) {
        for (ComponentSpec spec : specs) {
            if (spec.type == type && !spec.set) {
                return spec;
            }
        }
        return null;
    }

    private synchronized Object instance(ComponentSpec spec) {
        Object instance = instances.get(spec);
        if (instance == null) {
            instance = spec.factory.create(this);
            instances.put(spec, instance);
        }
        return instance;
    }
}
