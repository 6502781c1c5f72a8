/*
 * Builds a user-agent string of "name/version" pairs: the versions injected at creation are
 * formatted once, and the libraries in LibraryRegistry are appended on each getUserAgent call.
 * createComponent registers it with the component container, which supplies the injected set of
 * LibraryVersion.
 */
package versioning;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class HeartBeatInfoImpl implements HeartBeatInfo {
    private final String versionList;
    private final LibraryRegistry registry;

    HeartBeatInfoImpl(Set libraryVersions, LibraryRegistry registry) {
        this.versionList = formatVersions(libraryVersions);
        this.registry = registry;
    }

    public static Component createComponent() {
        return Component.builder(HeartBeatInfo.class)
            .add(Dependency.setOf(LibraryVersion.class))
            .factory(container -> new HeartBeatInfoImpl(container.setOf(LibraryVersion.class), LibraryRegistry.getInstance()))
            .build();
    }

    /**
     * For example, {a/1, b/2} gives "a/1 b/2" and an empty set gives ""; the order follows the
     * set's iterator.
     */
    private static String formatVersions(Set libraryVersions) {
        StringBuilder sb = new StringBuilder();

        for (Iterator it = libraryVersions.iterator(); it.hasNext();) {
            LibraryVersion libraryVersion = (LibraryVersion) it.next();
            sb.append(libraryVersion.getLibraryName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());

            if (it.hasNext()) {
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        Set libraries = this.registry.getLibraries();
        // Skipping the join for an empty registry avoids a trailing space; "a/1" with registry
        // {c/3} gives "a/1 c/3".
        if (libraries.isEmpty()) {
            return this.versionList;
        }
        return this.versionList + " " + formatVersions(libraries);
    }
}
