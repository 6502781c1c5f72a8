/*
 * Static copies of string resource ids from the generated R class: two permission messages, an
 * option label, and settings and cancel button labels.
 */
package common;

public abstract class StringIds {
    public static final int backgroundPermissionMessage = R.string.backgroundPermissionMessage;
    public static final int locationPermissionMessage = R.string.locationPermissionMessage;
    public static final int backgroundOptionLabel = R.string.backgroundOptionLabel;
    public static final int settingsButton = R.string.settingsButton;
    public static final int cancelButton = R.string.cancelButton;
}
