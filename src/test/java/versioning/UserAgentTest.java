/*
 * Checks, under Robolectric, that the heartbeat component joins the registered library versions
 * into one space-separated user agent, whether a version is fixed or computed from the application
 * Context, and that a runtime built without the Context such a computed version needs is refused
 * when build runs.
 */
package versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.MissingDependencyException;
import kotlin.KotlinVersion;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
    /**
     * Its version is taken from the Context's package name when the runtime resolves it, so this
     * component depends on a Context component; the second test relies on that dependency.
     */
    private static final Component PACKAGE_VERSION =
            LibraryComponents.createLibraryComponentWithExtractor("b", context -> ((Context) context).getPackageName());

    @Test
    public void userAgentListsFixedAndContextComputedVersions() {
        // Runnable::run makes the runtime's executor run submitted work directly on the calling
        // thread.
        ComponentRuntime container = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(LibraryComponents.createLibraryComponent("a", "1"))
                .addComponent(PACKAGE_VERSION)
                .addComponent(HeartBeatInfoImpl.createComponent())
                .build();

        // The set of versions has no order.
        String[] userAgent = container.get(HeartBeatInfo.class).getUserAgent().split(" ");
        // The version of b is whatever getPackageName returns for the Robolectric application.
        assertEquals(new HashSet<>(Arrays.asList("a/1", "b/co.vellador.android")), new HashSet<>(Arrays.asList(userAgent)));
        // The runtime version is expected to equal the current Kotlin version.
        assertEquals(KotlinVersion.CURRENT.toString(), VersionProvider.getRuntimeVersion());
    }

    @Test
    public void aComponentWhoseRequirementIsMissingIsRefused() {
        // Only the package-version component is added, with no Context, so build must throw.
        assertThrows(MissingDependencyException.class, () -> ComponentRuntime.builder(Runnable::run).addComponent(PACKAGE_VERSION).build());
    }
}
