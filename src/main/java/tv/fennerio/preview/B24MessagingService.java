/*
 * Turns incoming push messages into per-article notifications with read and save actions.
 * onMessageReceived checks the local push switch and the payload, posts a text notification at
 * once, then fetches an optional image from the expected host. If the notification is still
 * showing, it reposts it with the picture under the same tag. action builds the intents that taps
 * and buttons send to MainActivity.
 */
package tv.fennerio.preview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class B24MessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { PushNotificationsPlugin.onNewToken(token); }

    /**
     * Each action gets its own data URI. PendingIntents are matched on the intent's data but not
     * its extras, so with request code 0 the read and save buttons would otherwise share one
     * PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras.
     */
    private PendingIntent action(String id, String title, String action) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(Uri.parse("b24://notification/" + id + "/" + action));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("b24_article_id", id);
        intent.putExtra("b24_title", title);
        intent.putExtra("b24_action", action);
        return PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // Push counts as enabled when the b24_push setting was never written.
        if (!getSharedPreferences("b24_push", MODE_PRIVATE).getBoolean("enabled", true)) return;
        Map<String, String> data = message.getData();
        String id = data.get("article_id");
        String title = data.get("title");
        // Messages without an id of 1 to 18 digits with no leading zero, or without a non-blank
        // title, are dropped silently.
        if (id == null || !id.matches("[1-9][0-9]{0,17}") || title == null || title.isBlank()) return;
        String body = data.getOrDefault("body", "Neue Nachrichten aus deiner Region.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        B24NotificationChannels.ensure(this);
        // Shown on a secure lock screen in place of the private notification, hiding the title and
        // body.
        Notification publicVersion = new NotificationCompat.Builder(this, B24NotificationChannels.NEWS)
            .setSmallIcon(R.drawable.ic_stat_b24).setContentTitle("LOKALNEWS")
            .setContentText("Neue Nachricht von LOKALNEWS").build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, B24NotificationChannels.NEWS)
            .setSmallIcon(R.drawable.ic_stat_b24).setColor(0xffed3554).setContentTitle(title)
            .setContentText(body).setSubText("Nachrichten")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(action(id, title, "read")).setAutoCancel(true)
            .setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion).setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, "Artikel lesen", action(id, title, "read"))
            .addAction(0, "Merken", action(id, title, "save"));
        try {
            // Tag article-<id> with id 0 gives one notification per article, and a repeat message
            // for the same id replaces it.
            manager.notify("article-" + id, 0, builder.build());
            Bitmap image = downloadImage(data.get("image"));
            // Only upgrade the notification if push is still enabled and the user has not dismissed it meanwhile
            if (image != null && getSharedPreferences("b24_push", MODE_PRIVATE).getBoolean("enabled", true)
                && Arrays.stream(manager.getActiveNotifications()).anyMatch(n -> ("article-" + id).equals(n.getTag()))) {
                // The builder is reused, so the repost keeps every earlier field; setOnlyAlertOnce
                // keeps it from alerting again.
                builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(body));
                manager.notify("article-" + id, 0, builder.build());
            }
        } catch (SecurityException ignored) {}
    }

    private Bitmap downloadImage(String address) {
        if (address == null || address.isBlank()) return null;
        HttpsURLConnection connection = null;
        try {
            URI uri = URI.create(address);
            // Because && binds tighter than ||, the port test reads as port set and not 443, so
            // both no port and 443 pass.
            if (!"https".equals(uri.getScheme()) || !"lokalnews.example".equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
            connection = (HttpsURLConnection) uri.toURL().openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1500); connection.setReadTimeout(1500);
            // An unknown length of -1 passes here, so the read loop enforces the 2,000,000-byte
            // cap as well.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 2_000_000) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Besides the 1.5 s connect and read timeouts, the whole body must arrive within 2
                // seconds.
                byte[] buffer = new byte[8192]; long deadline = System.nanoTime() + 2_000_000_000L; int n;
                while ((n = in.read(buffer)) != -1) {
                    if (out.size() + n > 2_000_000 || System.nanoTime() > deadline) return null;
                    out.write(buffer, 0, n);
                }
            }
            byte[] bytes = out.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            // Doubles until both sides fit within 1200; for example, 5000×3000 goes from 1 to 2,
            // then 4 (1250×750), then stops at 8 (625×375).
            while (bounds.outWidth / options.inSampleSize > 1200 || bounds.outHeight / options.inSampleSize > 1200)
                options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
