/*
 * Robolectric tests of the B24PushTopics plugin and B24MessagingService. They cover the
 * notification channel, the status and settings calls, the test notification, handing out
 * notification taps, topic subscription, how an incoming article push is shown, and a new token
 * reaching the PushNotifications listener. pushOff() writes the push switch straight into the
 * 'b24_push' preferences, and notifications are checked on the shadow notification manager. The
 * article push tests never launch the activity: they start the service on its own and serve images
 * from PageTest's local HTTPS server.
 */
package tv.fennerio.preview;

import static android.app.Notification.EXTRA_PICTURE;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends PageTest {
    private static final String PUSH = "B24PushTopics";
    /**
     * Built during construction from the application context, before any launch.
     */
    private final ShadowNotificationManager shade = shadowOf(context.getSystemService(NotificationManager.class));

    private Intent article(String id, String action) {
        // Carries the extras a notification action puts on its intent, with the title derived from
        // the id.
        return new Intent(context, MainActivity.class).putExtra("b24_article_id", id).putExtra("b24_title", "Titel " + id).putExtra("b24_action", action);
    }

    private void pushOff() {
        // commit() writes synchronously, so the next call already sees push switched off.
        context.getSharedPreferences("b24_push", 0).edit().putBoolean("enabled", false).commit();
    }

    @Test
    public void channelAndStatusAreReportedAndResumeTellsThePage() throws Exception {
        launch();
        String changes = listen(PUSH, "settingsChanged");
        data(PUSH, "ensureChannel", "{}");
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("fennerio_news");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The pattern is no delay, 180 ms on, 90 ms off, 180 ms on.
        assertArrayEquals(new long[]{0, 180, 90, 180}, channel.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertEquals("{\"configured\":true,\"enabled\":true,\"permitted\":true,\"sound\":true,\"vibration\":true}", data(PUSH, "status", "{}").toString());
        // One pause and resume yields exactly one settingsChanged event.
        controller.pause().resume();
        assertEquals(1, events(changes).size());
    }

    @Test
    public void openChannelSettingsStartsTheSystemPage() throws Exception {
        launch();
        data(PUSH, "openChannelSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("tv.fennerio.preview", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("fennerio_news", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void testNotificationIsPostedOnlyWhileAllowed() throws Exception {
        launch();
        data(PUSH, "testNotification", "{}");
        assertNotNull(shade.getNotification("b24-local-sound-test", 2301));
        shade.setNotificationsEnabled(false);
        assertTrue(error(PUSH, "testNotification", "{}").startsWith("Erlaube zuerst Benachrichtigungen"));
        // With notifications blocked and push off, the push-switch message is the one reported, so
        // that check comes first.
        pushOff();
        assertTrue(error(PUSH, "testNotification", "{}").startsWith("Aktiviere Push zuerst,"));
    }

    @Test
    public void consumeActionHandsOutEachTapOnce() throws Exception {
        launch(article("42", "read"));
        // The tap from the launch intent is handed out once, and the second call returns an empty
        // object.
        assertEquals("{\"article_id\":\"42\",\"title\":\"Titel 42\",\"action\":\"read\"}", data(PUSH, "consumeAction", "{}").toString());
        assertEquals("{}", data(PUSH, "consumeAction", "{}").toString());
        String taps = listen(PUSH, "notificationAction");
        // A new intent raises a notificationAction event and also becomes the pending tap.
        controller.newIntent(article("7", "save"));
        assertEquals(1, events(taps).size());
        assertEquals("save", data(PUSH, "consumeAction", "{}").getString("action"));
        // An id with a leading zero is not taken as a pending tap, just as the service drops '042'
        // below.
        controller.newIntent(article("007", "save"));
        assertEquals("{}", data(PUSH, "consumeAction", "{}").toString());
    }

    @Test
    public void setEnabledSubscribesBothTopicsAndStoresTheSwitchAfterwards() throws Exception {
        launch();
        // Enabling without POST_NOTIFICATIONS is refused; once it is granted, disabling still
        // fails before any network is set up, and the stored switch stays on.
        assertTrue(error(PUSH, "setEnabled", "{enabled: true}").startsWith("Bitte Benachrichtigungen"));
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(error(PUSH, "setEnabled", "{enabled: false}").startsWith("Push-Einstellung konnte"));
        assertTrue(data(PUSH, "status", "{}").getBoolean("enabled"));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        data(PUSH, "setEnabled", "{enabled: true}");
        // Enabling subscribes both the plain and the rich topic.
        assertEquals(Set.of("fennerio-news", "fennerio-news-rich"), FirebaseMessaging.getInstance().getTopics());
        // A missing enabled option counts as false: both topics are dropped and the switch is
        // stored off, while configured stays true.
        assertEquals("{\"enabled\":false}", data(PUSH, "setEnabled", "{}").toString());
        assertEquals(Set.of(), FirebaseMessaging.getInstance().getTopics());
        assertFalse(data(PUSH, "status", "{}").getBoolean("enabled"));
        assertTrue(data(PUSH, "status", "{}").getBoolean("configured"));
    }

    private Notification push(String id, String title, String image) {
        // Starts the messaging service without the activity and returns the notification tagged
        // with the article id, or null if none was posted.
        Robolectric.setupService(B24MessagingService.class).onMessageReceived(new RemoteMessage(Map.of("article_id", id, "title", title, "body", "Mehr dazu", "image", image)));
        return shade.getNotification("article-" + id, 0);
    }

    @Test
    public void articlePushShowsTheNotificationWithItsActionsAndPicture() throws Exception {
        // Every request gets a 1600×900 PNG from the local server.
        serve(exchange -> respond(exchange, 200, "image/png", png(1600, 900)));
        Notification shown = push("42", "Neue Brücke", "https://lokalnews.example/bild.png");
        assertEquals("Neue Brücke", shown.extras.getString(EXTRA_TITLE));
        assertNotNull(shown.extras.get(EXTRA_PICTURE));
        // The second action saves and the first reads, and each reopens MainActivity with the
        // article id and action extras.
        assertEquals("Merken", shown.actions[1].title);
        Intent save = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(List.of("42", "save", MainActivity.class.getName()), List.of(save.getStringExtra("b24_article_id"), save.getStringExtra("b24_action"), save.getComponent().getClassName()));
        assertEquals("read", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("b24_action"));
    }

    @Test
    public void articlePushRules() throws Exception {
        // The /big path returns 2,000,001 bytes, and every other path returns a small PNG.
        serve(exchange -> respond(exchange, 200, "image/png", exchange.getRequestURI().getPath().equals("/big") ? new byte[2_000_001] : png(20, 20)));
        // A leading-zero id posts nothing, and an image from news.example or an oversized one is
        // left out while the notification still appears.
        assertNull(push("042", "Titel", ""));
        assertNull(push("51", "Titel", "https://news.example/a.png").extras.get(EXTRA_PICTURE));
        assertNull(push("52", "Titel", "https://lokalnews.example/big").extras.get(EXTRA_PICTURE));
        // With push switched off nothing is posted, leaving only the notifications for 51 and 52.
        pushOff();
        assertNull(push("44", "Titel", ""));
        assertEquals(2, shade.size());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        launch();
        String registration = listen("PushNotifications", "registration");
        // The service forwards the new token to the PushNotifications registration listener as its
        // value.
        Robolectric.setupService(B24MessagingService.class).onNewToken("token-1");
        assertEquals("token-1", events(registration).get(0).getString("value"));
    }
}
