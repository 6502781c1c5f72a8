/*
 * Factory methods for container components that each add one LibraryVersion to the set
 * HeartBeatInfoImpl receives.
 */
package versioning;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public abstract class LibraryComponents {

    public interface ValueExtractor {
        String extract(Object context);
    }

    public static Component createLibraryComponent(String libraryName, String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    /**
     * The version is computed by the extractor from the container's Context when the component is
     * created, not at this call; Context is declared a required dependency.
     */
    public static Component createLibraryComponentWithExtractor(String libraryName, ValueExtractor valueExtractor) {
        return Component.intoSetBuilder(LibraryVersion.class).add(Dependency.required(Context.class)).factory(container -> LibraryVersion.create(libraryName, valueExtractor.extract(container.get(Context.class)))).build();
    }
}
