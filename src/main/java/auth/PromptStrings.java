/*
 * Holds the string resource IDs for the biometric prompt's title and subtitle.
 */
package auth;

public abstract class PromptStrings {
    public final static int promptTitle;
    public final static int promptSubtitle;

    static {
        promptTitle = R.string.fingerprintAuthTitle;
        promptSubtitle = R.string.fingerprintAuthSubtitle;
    }
}
