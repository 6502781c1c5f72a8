/*
 * Exercises the fingerprint bridge of MainActivity end to end under Robolectric: each test opens
 * auth/... bridge URLs through Page and compares the cb(...) script the page receives. setUp
 * installs a key store stub, grants the fingerprint permission and makes the shadow biometric
 * manager report a usable sensor before starting the activity. It then polls status until
 * hasTouchId turns true, because the key is made in the background. get drives the prompt: it
 * idles the main looper so the prompt appears, checks its title, then lets a Runnable answer for
 * the sensor. tearDown empties the config's fingerprintUrls list so patterns added by one test
 * don't carry over.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import core.AppConfig;
import core.MainActivity;
import core.Page;
import standin.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stub has to be installed before Page.start, because the activity starts creating its
        // key on first run.
        AndroidKeyStoreStub.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        activity = Page.start();
        // the key is made in the background when the app first runs
        for (int i = 0; i < 1000 && !call("auth/status?callback=cb").contains("\"hasTouchId\":true"); i++) {
            // The poll runs at most 1000 times, 10 ms each, so about ten seconds; if the key never
            // appears the loop simply ends and the assertions in the test report it.
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // onlyConfiguredPagesMayUseIt adds patterns to this list through the config instance, so
        // emptying it here keeps them from narrowing the bridge in later tests.
        AppConfig.getInstance(activity).fingerprintUrls.clear();
    }

    private String call(String hostPathAndQuery) {
        Page.open(activity, hostPathAndQuery);
        return Page.script(activity);
    }

    /** Opens the bridge URL that shows the prompt, lets the sensor answer, and returns what the page got. */
    private String get(String query, Runnable sensor) {
        Page.open(activity, "auth/get?callback=cb" + query);
        // Running the main-looper tasks queued by the bridge call makes the prompt show before its
        // title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.fingerprintAuthTitle), ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        // The sensor answers only after the title check, and script then waits up to five seconds
        // for the result script.
        sensor.run();
        return Page.script(activity);
    }

    @Test
    public void aSavedSecretComesBackAfterTheFingerprint() {
        assertEquals("cb({\"hasTouchId\":true,\"hasAndroidFingerprint\":true,\"hasSecret\":false,\"supportedAndroidBiometrics\":[\"strong\",\"weak\"]})",
                call("auth/status?callback=cb"));
        // This save passes the callback name as callbackFunction rather than callback and is still
        // answered through cb; the secret is sent percent-encoded in UTF-8 and comes back decoded
        // as s3crét.
        assertEquals("cb({\"success\":true})", call("auth/save?callbackFunction=cb&secret=s3cr%C3%A9t"));
        assertEquals("cb({\"success\":true,\"secret\":\"s3crét\"})", get("", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
    }

    @Test
    public void deleteRemovesTheSecretOnce() {
        call("auth/save?callback=cb&secret=s");
        assertEquals("cb({\"success\":true})", call("auth/delete?callback=cb"));
        // Once the secret is gone, a second delete and a get both answer itemNotFound; the get
        // goes through call, so no prompt is awaited.
        assertEquals("cb({\"success\":false,\"error\":\"itemNotFound\"})", call("auth/delete?callback=cb"));
        assertEquals("cb({\"success\":false,\"error\":\"itemNotFound\"})", call("auth/get?callback=cb"));
    }

    @Test
    public void cancellingIsReportedOnlyWhenAskedFor() {
        call("auth/save?callback=cb&secret=s");
        // Without callbackOnCancel a user cancel sends no script at all, so script gives up after
        // five seconds and returns null.
        assertNull(get("", () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x")));
        assertEquals("cb({\"success\":false,\"error\":\"userCanceled\"})",
                get("&callbackOnCancel=1", () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x")));
    }

    @Test
    public void aStrongSecretCannotBeReadWithWeakBiometrics() {
        call("auth/save?callback=cb&secret=s");
        // A secret saved with default settings is refused with authenticationFailed when the
        // caller asks for weak biometrics only.
        assertEquals("cb({\"success\":false,\"error\":\"authenticationFailed\"})", call("auth/get?callback=cb&minimumAndroidBiometric=weak"));
    }

    @Test
    public void onlyConfiguredPagesMayUseIt() {
        AppConfig.getInstance(activity).fingerprintUrls.add(Pattern.compile("https://trusted\\.example/.*"));
        assertNull(call("auth/status?callback=cb"));
        AppConfig.getInstance(activity).fingerprintUrls.add(Pattern.compile("file:///android_asset/.*"));
        // A pattern matching the asset page lets the bridge answer again.
        assertEquals("cb({\"success\":false,\"error\":\"itemNotFound\"})", call("auth/delete?callback=cb"));
    }
}
