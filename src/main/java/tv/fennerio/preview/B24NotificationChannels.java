/*
 * Creates the high-importance news notification channel, with default sound and a short vibration,
 * only if it is not already registered, and returns the channel as the system holds it.
 */
package tv.fennerio.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

final class B24NotificationChannels {
    static final String NEWS = "fennerio_news";

    static NotificationChannel ensure(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel existing = manager.getNotificationChannel(NEWS);
        // An existing channel is returned unchanged, so the settings below only apply when the
        // channel is first created; after that, the user's choices in Android take over.
        if (existing != null) return existing;
        NotificationChannel channel = new NotificationChannel(NEWS,
                "Neue Nachrichten", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Neue veröffentlichte Artikel von Fennerio · " +
                "Ton und Vibration in Android anpassen");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        channel.enableVibration(true);
        // Zero delay, 180 ms vibrate, 90 ms pause, 180 ms vibrate.
        channel.setVibrationPattern(new long[]{0, 180, 90, 180});
        manager.createNotificationChannel(channel);
        // The channel is read back from the manager so that the caller sees the registered
        // channel.
        return manager.getNotificationChannel(NEWS);
    }
}
