package resources;

public abstract class Constants {
    /** The capture screen's title; when empty the app name from the settings is shown. */
    public static String scanTitle = "";
}
