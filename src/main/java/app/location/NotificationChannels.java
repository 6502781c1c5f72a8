/*
 * Wraps NotificationChannel construction, passing the channel ID, name and importance straight
 * through.
 */
package app.location;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createNotificationChannel(String channelID, CharSequence name, int importance){
            return new NotificationChannel(channelID, name, importance);
    }
}
