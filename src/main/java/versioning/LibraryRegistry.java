/*
 * Process-wide holder of extra library versions, created lazily as a singleton and read by
 * HeartBeatInfoImpl.getUserAgent.
 */
package versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {
    private static volatile LibraryRegistry instance;
    private final Set registeredLibraries = new HashSet();

    LibraryRegistry() {
    }

    public static LibraryRegistry getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and the second
        // check under the lock ensures only one instance is ever created.
        LibraryRegistry libraryRegistry = instance;
        if (libraryRegistry == null) {
            synchronized (LibraryRegistry.class) {
                libraryRegistry = instance;
                if (libraryRegistry == null) {
                    libraryRegistry = new LibraryRegistry();
                    instance = libraryRegistry;
                }
            }
        }
        return libraryRegistry;
    }

    /**
     * Returns a read-only view, not a copy, so later changes to the backing set show through it.
     */
    Set getLibraries() {
        synchronized (this.registeredLibraries) {
            return Collections.unmodifiableSet(this.registeredLibraries);
        }
    }
}
