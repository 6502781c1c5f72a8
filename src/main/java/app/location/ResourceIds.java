package app.location;

/**
 * Exposes a drawable resource ID as a constant taken from the generated R class.
 */
public abstract class ResourceIds {
    public static final int notificationIconRes = R.drawable.ic_stat_outline_location_24px;
}
