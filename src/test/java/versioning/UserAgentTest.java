package versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import components.ComponentContainer;
import components.ComponentSpec;
import kotlin.KotlinVersion;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
    private static final ComponentSpec PACKAGE_VERSION =
            LibraryComponents.createLibraryComponentWithExtractor("b", context -> ((Context) context).getPackageName());

    @Test
    public void userAgentListsFixedAndContextComputedVersions() {
        ComponentContainer container = new ComponentContainer(Arrays.asList(
                ComponentSpec.ofValue(RuntimeEnvironment.getApplication(), Context.class),
                LibraryComponents.createLibraryComponent("a", "1"),
                PACKAGE_VERSION,
                HeartBeatInfoImpl.createComponent()));

        assertEquals("a/1 b/co.vellador.android", ((HeartBeatInfo) container.get(HeartBeatInfo.class)).getUserAgent());
        assertEquals(KotlinVersion.CURRENT.toString(), VersionProvider.getRuntimeVersion());
    }

    @Test
    public void aComponentWhoseRequirementIsMissingIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ComponentContainer(Arrays.asList(PACKAGE_VERSION)));
    }
}
