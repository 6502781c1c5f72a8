package versioning;

import android.content.Context;

import components.ComponentSpec;
import components.Requirement;

public abstract class LibraryComponents {

    public interface ValueExtractor {
        String extract(Object context);
    }

    /**
     * The version is fixed when the component is declared.
     */
    public static ComponentSpec createLibraryComponent(String libraryName, String version) {
        return ComponentSpec.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    /**
     * The version is computed from the Context when the container builds the component. As a set
     * element, it joins the LibraryVersion set.
     */
    public static ComponentSpec createLibraryComponentWithExtractor(String libraryName, ValueExtractor valueExtractor) {
        return ComponentSpec.setBuilder(LibraryVersion.class).add(Requirement.required(Context.class)).factory(container -> LibraryVersion.create(libraryName, valueExtractor.extract(container.get(Context.class)))).build();
    }
}
