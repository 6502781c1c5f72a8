package auth;

import core.ActivityPlugin;
import core.AppConfig;
import core.JavascriptRunner;
import core.JsCallbackUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintAuthPlugin extends ActivityPlugin {
    private static final String TAG = "AuthenticationPlugin";
    /**
     * Alias of the RSA key pair in AndroidKeyStore. prepareKey checks or creates it, encryptSecret
     * reads its public certificate, and authenticateAndDecrypt reads its private key.
     */
    private static final String KEY_NAME = "io.gonative.Authentication.Fingerprint.v1";
    /**
     * Shared preferences file holding encryptedMessage, iv, encryptedSecretKey, authVersion and
     * authType; the presence of encryptedMessage alone counts as "a secret is stored".
     */
    private static final String PREFERENCES = "gonativeAuthentication";

    /**
     * Set true once an existing key opens or a new pair is generated, and false on any key error;
     * it is also written from the background generation thread. While false, encryptSecret refuses
     * to run and reportStatus reports no biometric.
     */
    private static boolean keyReady;
    /**
     * Assigned in setUp on API 24 and up; while null, prepareKey returns at once and refreshKey
     * does nothing.
     */
    private static KeyStore keyStore;

    /**
     * Receives three Base64 strings: the AES-GCM ciphertext, its IV and the RSA-wrapped AES key.
     */
    public interface EncryptCallback {
        void onEncrypted(String cipherText, String iv, String encryptedSecretKey);
        void onFailure(Exception e);
    }

    /**
     * onCanceled is kept apart from onFailure so that getSecret can report a user dismissal as
     * "userCanceled" rather than as a failure.
     */
    public interface DecryptCallback {
        void onDecrypted(String message);
        void onCanceled();
        void onFailure(Exception e);
    }

    /**
     * getSecret reports errors as one of "unimplemented", "itemNotFound", "authenticationFailed"
     * or "userCanceled".
     */
    public interface SecretCallback {
        void onSecret(String value);
        void onError(String error);
    }

    /**
     * Used by /save and /delete; the error strings passed are "unimplemented", "itemNotFound" or
     * "genericError".
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(String error);
    }

    public static String getTag() {
        return TAG;
    }


    /**
     * Static entry point to decrypt for a given plugin; the prompt callback passes either the
     * cipher returned in the CryptoObject or the one initialised before the prompt.
     */
    public static String decryptWithCipher(FingerprintAuthPlugin plugin, Cipher cipher, String encryptedSecretKey, String iv, String encryptedMessage)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return plugin.decrypt(cipher, encryptedSecretKey, iv, encryptedMessage);
    }

    /**
     * Reverses encryptSecret. The cipher must already be in UNWRAP_MODE with the RSA private key.
     * It unwraps the AES key from its Base64 form, then runs AES-GCM decryption with the stored
     * IV. doFinal throws if the ciphertext, IV and key do not belong together, because the GCM tag
     * check fails.
     */
    private String decrypt(Cipher cipher, String encryptedSecretKey, String iv, String encryptedMessage) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // retrieve secret key
        byte[] secretKeyBytes = Base64.decode(encryptedSecretKey, Base64.DEFAULT);
        // Unwrapping yields the 256-bit AES key that encryptSecret generated for this save.
        SecretKey secretKey = (SecretKey) cipher.unwrap(secretKeyBytes, "AES", Cipher.SECRET_KEY);

        // decrypt
        Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
        byte[] decryptedBytes = aesCipher.doFinal(Base64.decode(encryptedMessage, Base64.DEFAULT));
        // UTF-8 matches the encoding used when encrypting, so an empty saved secret comes back as
        // "".
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Checks inputs and permission, initialises the RSA unwrap cipher, then shows BiometricPrompt.
     * Decryption happens only in onAuthenticationSucceeded, on the main executor. Each early exit
     * reports onFailure except two: a null callback, and a context that is not a FragmentActivity,
     * which return without any result.
     */
    private void authenticateAndDecrypt(final Activity context, final String encryptedMessage, final String iv, final String encryptedSecretKey, final String authType, final DecryptCallback callback) {
        // With no callback, nothing would receive the plaintext, so no prompt is shown.
        if (callback == null) {
            // no need to decrypt
            return;
        }

        // The first missing stored field names the failure, checked in this order: ciphertext,
        // wrapped key, IV.
        if (encryptedMessage == null) {
            callback.onFailure(new Exception("Missing cipherText"));
            return;
        }

        if (encryptedSecretKey == null) {
            callback.onFailure(new Exception("Missing encryptedAESKey"));
            return;
        }

        if (iv == null) {
            callback.onFailure(new Exception("Missing iv"));
            return;
        }

        // Without USE_FINGERPRINT the request fails before the keystore is touched.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onFailure(new Exception("Fingerprint permission denied"));
            return;
        }

        try {
            // AndroidKeyStore entries have no password, hence null; the alias is the pair created
            // by prepareKey.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_NAME, null);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // Initialising before the prompt means an invalidated key throws here and reaches the
            // outer catch as onFailure, before the user is asked to scan. The same cipher is later
            // handed to the prompt.
            cipher.init(Cipher.UNWRAP_MODE, privateKey);

            // The prompt callbacks, and so the DecryptCallback, run on the main thread.
            Executor executor = ContextCompat.getMainExecutor(context);

            // BiometricPrompt needs a FragmentActivity; any other Activity returns here and the
            // callback is never called.
            if (!(context instanceof FragmentActivity)) {
                return;
            }

            BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity)context, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence message) {
                    super.onAuthenticationError(errorCode, message);

                    // These three codes mean the user or the system dismissed the prompt or the
                    // user tapped the negative button, so they map to onCanceled. Every other
                    // code, such as a lockout or a hardware error, becomes a generic failure.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        callback.onCanceled();
                    } else {
                        Log.w(TAG, "decrypt(): scan error " + errorCode + ", " + message);
                        callback.onFailure(new Exception("Error authenticating fingerprint"));
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Log.e("BIO", "Fingerprint/Face not recognized. User shall retry.");
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    try {
                        String plaintext;

                        // On the strong path the prompt returns the authorised cipher in the
                        // CryptoObject. The weak path authenticates without one, so it falls back
                        // to the cipher initialised above.
                        if (result.getCryptoObject() != null) {
                            Cipher unwrapper = result.getCryptoObject().getCipher();
                            plaintext = decryptWithCipher(FingerprintAuthPlugin.this, unwrapper, encryptedSecretKey, iv, encryptedMessage);
                        } else {
                            plaintext = decryptWithCipher(FingerprintAuthPlugin.this, cipher, encryptedSecretKey, iv, encryptedMessage);
                        }

                        callback.onDecrypted(plaintext);
                    } catch (Exception e) {
                        Log.w(TAG, "Scan succeeded but with exception. " + e);
                        callback.onFailure(e);
                    }
                }
            });

            // With confirmation not required, passive biometrics such as face can finish without
            // an extra tap.
            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getString(PromptStrings.promptTitle))
                    .setSubtitle(context.getString(PromptStrings.promptSubtitle))
                    .setConfirmationRequired(false);

            // "weak" accepts weak biometrics or the device PIN, pattern or password.
            // BiometricPrompt does not allow a negative button together with DEVICE_CREDENTIAL,
            // and crypto-based authentication does not accept weak biometrics, so this branch sets
            // neither a button nor a CryptoObject.
            if ("weak".equals(authType)) {
                promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                biometricPrompt.authenticate(promptBuilder.build());
            } else {
                // The strong path must have a negative button because device credential is not
                // allowed. Passing the cipher as a CryptoObject ties this scan to that cipher.
                promptBuilder.setNegativeButtonText("Cancel");
                promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                biometricPrompt.authenticate(promptBuilder.build(), new BiometricPrompt.CryptoObject(cipher));
            }
        } catch (Exception e) {
            Log.w(TAG, "decryptMessage failed. " + e);
            callback.onFailure(e);
        }
    }

    /**
     * Removes all five stored fields in one edit. A null context gives "unimplemented", and a
     * missing encryptedMessage gives "itemNotFound". prepareKey calls this with a null callback to
     * drop a secret whose key is being replaced.
     */
    private void clearSecret(Activity context, ResultCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }

            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains("encryptedMessage")) {
            SharedPreferences.Editor e = preferences.edit();
            e.remove("encryptedMessage");
            e.remove("iv");
            e.remove("encryptedSecretKey");
            e.remove("authVersion");
            e.remove("authType");
            // apply writes to disk later but updates the in-memory preferences at once, so later
            // reads already see the removal.
            e.apply();

            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onError("itemNotFound");
            }
        }
    }

    /**
     * Hybrid encryption that needs no prompt, since only the public key is used. A null secret is
     * treated as "". It fails while keyReady is false, either because prepareKey failed or because
     * background generation has not finished.
     */
    private void encryptSecret(String secret, EncryptCallback callback) {
        if (callback == null) {
            return;
        }

        if (secret == null) {
            secret = "";
        }

        if (!keyReady) {
            callback.onFailure(new Exception("Key not ready"));
            return;
        }

        try {
            // Generate AES key
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // A fresh 256-bit AES key per save, so each save stores a new wrapped key, IV and
            // ciphertext.
            keyGen.init(256);
            SecretKey key = keyGen.generateKey();

            // prepare RSA cipher
            Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // The public half comes from the key's certificate. It is rebuilt from its X.509
            // encoding through a KeyFactory for its own algorithm, and that rebuilt key does the
            // wrap.
            Certificate cert = keyStore.getCertificate(KEY_NAME);
            PublicKey pKey = cert.getPublicKey();
            KeyFactory kf = KeyFactory.getInstance(pKey.getAlgorithm());
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pKey.getEncoded());
            PublicKey publicKey = kf.generatePublic(keySpec);
            // OAEP here uses SHA-256 as the main digest, MGF1 with SHA-1, and the default empty
            // label.
            keyCipher.init(Cipher.WRAP_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

            // wrap AES key using RSA cipher
            String encryptedKey = Base64.encodeToString(keyCipher.wrap(key), Base64.NO_WRAP);

            // Encrypt the message
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without an IV lets the provider generate a random one, which is read
            // back with getIV below.
            c.init(Cipher.ENCRYPT_MODE, key);
            // GCM output is the ciphertext followed by the tag, 128 bits by default, so an empty
            // secret still yields 16 bytes.
            byte[] encryptedBytes = c.doFinal(secret.getBytes(StandardCharsets.UTF_8));

            // NO_WRAP gives single-line Base64; decrypt reads it back with DEFAULT.
            String enc = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            String iv = Base64.encodeToString(c.getIV(), Base64.NO_WRAP);

            callback.onEncrypted(enc, iv, encryptedKey);
        } catch (Exception e) {
            // saveSecret turns every failure here into "genericError".
            callback.onFailure(e);
        }
    }

    /**
     * Keeps an existing key pair if it still initialises. If the alias is missing or the key was
     * invalidated, it clears the stored secret, since the old key wrapped it, and generates a new
     * pair in the background. On any other error it sets keyReady false and stops.
     */
    private void prepareKey(Activity context, BiometricManager biometricManager) {
        // keyStore is null below API 24 or when getInstance failed in setUp.
        if (keyStore == null) {
            return;
        }

        // This check only logs; key checking and generation go on even when no strong biometric is
        // usable.
        if (!canAuthenticate(biometricManager)) {
            Log.d(TAG, "No fingerprints available. Skipping key generation.");
            // TODO: what should we do in this case?
            // We could generate the key anyway, but if the user
            // later adds a fingerprint, the key will still be invalidated.
        }

        try {
            // AndroidKeyStore must be loaded before any alias or key lookup.
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_NAME)) {
                try {
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_NAME, null);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // A trial init is how invalidation is detected: it throws
                    // KeyPermanentlyInvalidatedException, for example after a new biometric
                    // enrollment, given setInvalidatedByBiometricEnrollment(true) below.
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    Log.d(TAG, "Using existing key");
                    keyReady = true;
                    return;
                } catch (KeyPermanentlyInvalidatedException e) {
                    // we will regenerate the key below
                    Log.d(TAG, "Key has been invalidated. Regenerating.");
                } catch (Exception e) {
                    // something else went wrong
                    throw e;
                }
            }
        } catch (Exception e) {
            // Errors other than invalidation leave keyReady false and do not generate a new key.
            Log.e(TAG, "Error checking key", e);
            keyReady = false;
            return;
        }

        // Reached only when the alias is absent or invalidated.
        clearSecret(context, null);

        // RSA generation runs off the calling thread, and keyReady is set only when it finishes.
        AsyncTask.execute(() -> {
            // Generate a new key
            try {
                final KeyPairGenerator keyPairGenerator = KeyPairGenerator
                        .getInstance("RSA", "AndroidKeyStore");

                Log.d(TAG, "Generating new key");
                // Decrypt-only RSA 2048 key with OAEP padding and SHA-256 or SHA-512 digests,
                // needing user authentication for use and invalidated by new biometric enrollment.
                // Generating under the same alias replaces the old entry.
                AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setKeySize(2048)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true)
                        .build();
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();

                Log.d(TAG, "Generated new key");
                keyReady = true;
            } catch (Exception e) {
                Log.e(TAG, "Error generating key", e);
                keyReady = false;
            }
        });

    }

    /**
     * Fails with "unimplemented" when there is no BiometricManager, and with "itemNotFound" when
     * nothing is stored. It refuses a weak request for a secret saved as strong, and otherwise
     * maps the decrypt outcome onto SecretCallback codes.
     */
    private void getSecret(Activity context, BiometricManager biometricManager, String authType, SecretCallback callback) {
        if (biometricManager == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }

            return;
        }


        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (!prefs.contains("encryptedMessage")) {
            if (callback != null) {
                callback.onError("itemNotFound");
            }
            return;
        }

        // A secret stored without authType counts as "strong". For example, saved strong and
        // requested weak gives "authenticationFailed" with no prompt, while saved weak and
        // requested strong goes on to a strong prompt.
        String existingAuthType = prefs.getString("authType", "strong");
        if (existingAuthType.equalsIgnoreCase("strong") && authType.equalsIgnoreCase("weak")) {
            // existing stored secret does not contain enough
            if (callback != null) {
                callback.onError("authenticationFailed");
            }
            return;
        }

        // Missing fields arrive as null here and come back from authenticateAndDecrypt as
        // failures, which become "authenticationFailed".
        authenticateAndDecrypt(context, prefs.getString("encryptedMessage", null), prefs.getString("iv", null), prefs.getString("encryptedSecretKey", null),
            authType, new DecryptCallback() {
                @Override
                public void onDecrypted(String message) {
                    if (callback != null) {
                        callback.onSecret(message);
                    }
                }

                @Override
                public void onCanceled() {
                    if (callback != null) {
                        callback.onError("userCanceled");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "Error decrypting secret", e);
                    if (callback != null) {
                        callback.onError("authenticationFailed");
                    }
                }
            });
    }


    /**
     * hasBiometric is true only when strong biometrics are usable, the key is ready and
     * USE_FINGERPRINT is granted.
     */
    public interface StatusCallback {
        void onStatus(boolean hasBiometric, boolean hasSecret);
    }


    /**
     * hasSecret comes from preferences whatever the biometric state. The checks run in order, and
     * the first that fails reports hasBiometric false.
     */
    private void reportStatus(Activity context, BiometricManager biometricManager, StatusCallback callback) {
        if (callback == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean hasSecret = prefs.contains("encryptedMessage");

        if (!canAuthenticate(biometricManager)) {
            callback.onStatus(false, hasSecret);
            return;
        }

        if (!keyReady) {
            callback.onStatus(false, hasSecret);
            return;
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onStatus(false, hasSecret);
            return;
        }

        callback.onStatus(true, hasSecret);
    }

    /**
     * Tests only strong biometrics; weak and device-credential support are queried separately in
     * the /status handler.
     */
    private boolean canAuthenticate(BiometricManager biometricManager) {
        if (biometricManager == null) {
            return false;
        }

        int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
        int r = biometricManager.canAuthenticate(authenticators);
        return r == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * "minimumAndroidBiometric" wins over "supportedAndroidBiometrics". A missing config, or any
     * value other than weak or strong (case-insensitive), gives "strong"; for example, "face"
     * becomes "strong".
     */
    private String getAuthType(JSONObject config) {
        String authType = "strong";
        if (config != null) {
            authType = config.optString("minimumAndroidBiometric", config.optString("supportedAndroidBiometrics", "strong"));
            if (!authType.equalsIgnoreCase("weak") && !authType.equalsIgnoreCase("strong")) {
                authType = "strong";
            }
        }

        return authType;
    }

    /**
     * Encrypts with no prompt and then overwrites any stored secret. authType records the level
     * that getSecret will require later. A null context gives "unimplemented".
     */
    private void saveSecret(final Activity context, String secret, final String authType, final ResultCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }

            return;
        }

        encryptSecret(secret, new EncryptCallback() {
            @Override
            public void onEncrypted(String cipherText, String iv, String encryptedSecretKey) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("encryptedMessage", cipherText);
                e.putString("iv", iv);
                e.putString("encryptedSecretKey", encryptedSecretKey);
                e.putInt("authVersion", 1);
                e.putString("authType", authType);
                // All five fields go in one editor, so they are written together.
                e.apply();

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    // The exception detail is dropped; the page only sees "genericError".
                    callback.onError("genericError");
                }
            }
        });
    }

    /**
     * Acts only on median or gonative URLs with host "auth", and routes by path to /status, /save,
     * /delete or /get; other paths do nothing. When fingerprintUrls is non-empty, the current page
     * URL must match one pattern in full, because matches() checks the whole string.
     */
    public void handleAuthUrl(Activity context, Uri url, JSONObject parameters, String urlString) {
        if (!("median".equals(url.getScheme()) || "gonative".equals(url.getScheme()))) {
            return;
        }

        if (!"auth".equals(url.getHost())) {
            return;
        }

        BiometricManager biometricManager = BiometricManager.from(context);

        AppConfig appConfig = AppConfig.getInstance(context);
        if (appConfig.fingerprintUrls != null && !appConfig.fingerprintUrls.isEmpty()) {
            // Once a URL list is configured, an empty current URL is rejected.
            if (TextUtils.isEmpty(urlString)) {
                return;
            }

            boolean allowed = false;
            for (Pattern p : appConfig.fingerprintUrls) {
                if (p.matcher(urlString).matches()) {
                    allowed = true;
                    break;
                }
            }

            if (!allowed) {
                Log.e(TAG, "URL not authorized for fingerprint: " + urlString);
                return;
            }
        }

        // "callbackFunction" is preferred over "callback". With neither, the result is "", so
        // operations still run but no script is sent back.
        final String callback = parameters.optString("callbackFunction", parameters.optString("callback"));
        String path = url.getPath();

        if ("/status".equals(path)) {
            reportStatus(context, biometricManager, (hasBiometric, hasSecret) -> {
                try {
                    // Results reach the page only when the Activity implements JavascriptRunner.
                    if (!(context instanceof JavascriptRunner)) {
                        return;
                    }

                    JSONObject result = new JSONObject();
                    // The same flag is reported under two keys.
                    result.put("hasTouchId", hasBiometric);
                    result.put("hasAndroidFingerprint", hasBiometric);
                    // The error is re-queried for strong biometrics. When hasBiometric was false
                    // only because the key is not ready or permission is missing, the query
                    // succeeds, no case matches and no "error" is added.
                    if (!hasBiometric) {
                        String error = "";
                        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                                error = "unavailable";
                                break;
                            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                                error = "security_update_required";
                                break;
                            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                                error = "none_enrolled";
                                break;
                            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                                error = "no_hardware";
                                break;
                            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                                error = "unsupported";
                                break;
                            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                                error = "unknown";
                                break;
                        }

                        if (!TextUtils.isEmpty(error)) {
                            result.put("error", error);
                        }
                    }

                    result.put("hasSecret", hasSecret);
                    JSONArray supportedBioTypes = new JSONArray();
                    // "strong" is listed exactly when hasBiometric is true. "weak" is listed when
                    // weak biometrics or device credential are usable, whatever the key state; for
                    // example, a device with only a PIN reports ["weak"].
                    if (hasBiometric) {
                        supportedBioTypes.put("strong");
                    }
                    if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS ||
                        biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS) {
                        supportedBioTypes.put("weak");
                    }
                    result.put("supportedAndroidBiometrics", supportedBioTypes);

                    if (!TextUtils.isEmpty(callback)) {
                        String script = JsCallbackUtils.createCallbackJs(callback, result);
                        Callbacks.deliver((JavascriptRunner) context, script);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getStatus Failed: " + e);
                }
            });

        } else if ("/save".equals(path) || "/delete".equals(path)) {

            // Shared by /save and /delete; it sends {success:true} or {success:false, error}.
            final ResultCallback saveCallback = new ResultCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess: saved or delete success");
                    try {
                        if (!(context instanceof JavascriptRunner)) {
                            return;
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", true);

                        if (!TextUtils.isEmpty(callback)) {
                            String script = JsCallbackUtils.createCallbackJs(callback, result);
                            Callbacks.deliver((JavascriptRunner) context, script);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Save Failed: " + e);
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        if (!(context instanceof JavascriptRunner)) {
                            return;
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        if (error != null) {
                            result.put("error", error);
                        }

                        if (!TextUtils.isEmpty(callback)) {
                            String script = JsCallbackUtils.createCallbackJs(callback, result);
                            Callbacks.deliver((JavascriptRunner) context, script);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Save Failed: " + e);
                    }
                }
            };


            if ("/save".equals(path)) {
                // optString gives "" for a missing key, so a save without a secret stores an empty
                // string.
                String secret = parameters.optString("secret");
                if (TextUtils.isEmpty(secret)) {
                    secret = "";
                }

                saveSecret(context, secret, getAuthType(parameters), saveCallback);
            } else {
                clearSecret(context, saveCallback);
            }

        } else if ("/get".equals(path)) {
            // callbackOnCancel counts as true unless it is empty, "0", "false" or "no"
            // (case-insensitive); for example, "1" or "yes" give true, and leaving it out gives
            // false.
            boolean shouldCallback = false;
            String callbackOnCancel = parameters.optString("callbackOnCancel");
            if (!TextUtils.isEmpty(callbackOnCancel) &&
                !callbackOnCancel.equalsIgnoreCase("0") &&
                !callbackOnCancel.equalsIgnoreCase("false") &&
                !callbackOnCancel.equalsIgnoreCase("no")) {
                shouldCallback = true;
            }

            final boolean callbackOnUserCancel = shouldCallback;

            getSecret(context, biometricManager, getAuthType(parameters), new SecretCallback() {
                @Override
                public void onSecret(String value) {
                    try {
                        if (!(context instanceof JavascriptRunner)) {
                            return;
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        // The decrypted secret goes to the page in plaintext inside the callback
                        // JSON.
                        result.put("secret", value);

                        if (!TextUtils.isEmpty(callback)) {
                            String script = JsCallbackUtils.createCallbackJs(callback, result);
                            Callbacks.deliver((JavascriptRunner) context, script);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "GET Failed:" + e);
                    }
                }

                @Override
                public void onError(String error) {
                    // A user cancel stays silent unless callbackOnCancel was set; other errors are
                    // sent back.
                    if (!callbackOnUserCancel && "userCanceled".equals(error)) {
                        return;
                    }
                    try {
                        if (!(context instanceof JavascriptRunner)) {
                            return;
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", false);

                        if (error != null) {
                            result.put("error", error);
                        }

                        if (!TextUtils.isEmpty(callback)) {
                            String script = JsCallbackUtils.createCallbackJs(callback, result);
                            Callbacks.deliver((JavascriptRunner) context, script);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "GET Failed:" + e);
                    }
                }
            });
        }
    }

    @Override
    public void setUp(Activity context, boolean firstRun) {
        // Only on API 24 (N) and up; a KeyStoreException leaves keyStore null, so refreshKey then
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                BiometricManager biometricManager = BiometricManager.from(context);
                prepareKey(context, biometricManager);
            } catch (KeyStoreException e) {
                Log.e(TAG, "Error getting AndroidKeyStore", e);
            }
        }
    }

    @Override
    public void refreshKey(Activity activity) {
        // Re-runs the key check, which regenerates an invalidated key and clears the stored
        // secret, but only after setUp has obtained the keystore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && keyStore != null) {
            BiometricManager biometricManager = BiometricManager.from(activity);
            prepareKey(activity, biometricManager);
        }
    }

    @Override
    public boolean shouldHandleUrl(Activity activity, Uri request, JSONObject configJson, String currentUrl) {
        // handleAuthUrl checks the scheme itself; this method returns false for every request,
        // including the auth ones it handles.
        if ("auth".equals(request.getHost())) {
            handleAuthUrl(activity, request, configJson, currentUrl);
        }

        return false;
    }
}
