package tv.fennerio.preview;

import static android.app.Notification.EXTRA_PICTURE;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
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
    private final ShadowNotificationManager shade = shadowOf(context.getSystemService(NotificationManager.class));

    private Intent article(String id, String action) {
        return new Intent(context, MainActivity.class).putExtra("b24_article_id", id).putExtra("b24_title", "Titel " + id).putExtra("b24_action", action);
    }

    private void pushOff() {
        context.getSharedPreferences("b24_push", 0).edit().putBoolean("enabled", false).commit();
    }

    @Test
    public void channelAndStatusAreReportedAndResumeTellsThePage() throws Exception {
        launch();
        String changes = listen(PUSH, "settingsChanged");
        data(PUSH, "ensureChannel", "{}");
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("fennerio_news");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertArrayEquals(new long[]{0, 180, 90, 180}, channel.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertEquals("{\"configured\":false,\"enabled\":true,\"permitted\":true,\"sound\":true,\"vibration\":true}", data(PUSH, "status", "{}").toString());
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
        assertEquals("Fennerio · Ton & Vibration testen", shade.getNotification("b24-local-sound-test", 2301).extras.getString(EXTRA_TITLE));
        shade.setNotificationsEnabled(false);
        assertEquals("Erlaube zuerst Benachrichtigungen in Android.", error(PUSH, "testNotification", "{}"));
        assertFalse(data(PUSH, "status", "{}").getBoolean("permitted"));
        pushOff();
        assertEquals("Aktiviere Push zuerst, um Ton und Vibration zu testen.", error(PUSH, "testNotification", "{}"));
    }

    @Test
    public void consumeActionHandsOutEachTapOnce() throws Exception {
        launch(article("42", "read"));
        assertEquals("{\"article_id\":\"42\",\"title\":\"Titel 42\",\"action\":\"read\"}", data(PUSH, "consumeAction", "{}").toString());
        assertEquals("{}", data(PUSH, "consumeAction", "{}").toString());
        String taps = listen(PUSH, "notificationAction");
        controller.newIntent(article("7", "save"));
        assertEquals(1, events(taps).size());
        assertEquals("save", data(PUSH, "consumeAction", "{}").getString("action"));
        controller.newIntent(article("007", "save"));
        assertEquals("{}", data(PUSH, "consumeAction", "{}").toString());
    }

    @Test
    public void setEnabledSubscribesBothTopicsAndStoresTheSwitchAfterwards() throws Exception {
        launch();
        assertEquals("Push ist noch nicht eingerichtet.", error(PUSH, "setEnabled", "{enabled: true}"));
        FirebaseApp.initializeApp(context);
        assertEquals("Bitte Benachrichtigungen in Android erlauben.", error(PUSH, "setEnabled", "{enabled: true}"));
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("Push-Einstellung konnte nicht synchronisiert werden. Bitte Verbindung prüfen.", error(PUSH, "setEnabled", "{enabled: false}"));
        assertEquals(true, data(PUSH, "status", "{}").getBoolean("enabled"));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        data(PUSH, "setEnabled", "{enabled: true}");
        assertEquals(Set.of("fennerio-news", "fennerio-news-rich"), FirebaseMessaging.getInstance().getTopics());
        assertEquals("{\"enabled\":false}", data(PUSH, "setEnabled", "{}").toString());
        assertEquals(Set.of(), FirebaseMessaging.getInstance().getTopics());
        assertEquals(false, data(PUSH, "status", "{}").getBoolean("enabled"));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    private Notification push(String id, String title, String image) {
        Robolectric.setupService(B24MessagingService.class).onMessageReceived(new RemoteMessage(Map.of("article_id", id, "title", title, "body", "Mehr dazu", "image", image)));
        return shade.getNotification("article-" + id, 0);
    }

    @Test
    public void articlePushShowsTheNotificationWithItsActionsAndPicture() throws Exception {
        serve(exchange -> respond(exchange, 200, "image/png", png(1600, 900)));
        Notification shown = push("42", "Neue Brücke", "https://lokalnews.example/bild.png");
        assertEquals("Neue Brücke", shown.extras.getString(EXTRA_TITLE));
        assertNotNull(shown.extras.getParcelable(EXTRA_PICTURE, Bitmap.class));
        assertEquals("Merken", shown.actions[1].title);
        Intent save = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(List.of("42", "save", MainActivity.class.getName()), List.of(save.getStringExtra("b24_article_id"), save.getStringExtra("b24_action"), save.getComponent().getClassName()));
        assertEquals("read", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("b24_action"));
    }

    @Test
    public void articlePushRules() throws Exception {
        serve(exchange -> respond(exchange, 200, "image/png", exchange.getRequestURI().getPath().equals("/big") ? new byte[2_000_001] : png(20, 20)));
        assertNull(push("042", "Titel", ""));
        assertNull(push("43", " ", ""));
        int id = 50;
        for (String image : List.of("http://lokalnews.example/a.png", "https://news.example/a.png", "https://lokalnews.example:8443/a.png", "https://user@lokalnews.example/a.png", "https://lokalnews.example/big")) {
            assertNull(image, push(String.valueOf(++id), "Titel", image).extras.get(EXTRA_PICTURE));
        }
        pushOff();
        assertNull(push("44", "Titel", ""));
        assertEquals(id - 50, shade.size());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        launch();
        String registration = listen("PushNotifications", "registration");
        Robolectric.setupService(B24MessagingService.class).onNewToken("token-1");
        assertEquals("token-1", events(registration).get(0).getString("value"));
    }
}
