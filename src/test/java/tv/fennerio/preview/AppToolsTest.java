/*
 * Robolectric tests of the B24AppTools plugin, with each call sent as a page message and answered
 * through PageTest's recorded replies. start() launches the app from a shortcut intent, so a
 * shortcut action is already pending when a test begins. The tests drive system shadows (shortcut,
 * connectivity, biometric, package and sensor managers) and then read back what the plugin
 * changed: shortcuts, network flags, the biometric account lock, navigation bar colours, launcher
 * aliases, problem reports with screenshots, share cards, the video player and shake events.
 */
package tv.fennerio.preview;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

public class AppToolsTest extends PageTest {
    private static final String TOOLS = "B24AppTools";

    @Before
    public void start() {
        // This 'search' launch is the action that takeShortcut reports first in the shortcut test.
        launch(shortcut("search"));
    }

    /**
     * Builds the intent a launcher shortcut sends: the custom action plus the shortcut id as an
     * extra.
     */
    private Intent shortcut(String id) {
        return new Intent(context, MainActivity.class).setAction("tv.fennerio.SHORTCUT").putExtra("shortcut", id);
    }

    @Test
    public void shortcutsArePublishedAndHandedToThePage() throws Exception {
        List<ShortcutInfo> published = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(3, published.size());
        assertEquals("Merkliste", published.get(2).getShortLabel().toString());
        // takeShortcut hands the pending action out only once, so the second call gets an empty
        // string.
        assertEquals("search", data(TOOLS, "takeShortcut", "{}").getString("action"));
        assertEquals("", data(TOOLS, "takeShortcut", "{}").getString("action"));
        String events = listen(TOOLS, "shortcut");
        // An unknown id raises no event, so only the 'saved' intent reaches the listener, and it
        // also becomes the new pending action.
        controller.newIntent(shortcut("unknown"));
        controller.newIntent(shortcut("saved"));
        assertEquals("saved", events(events).get(0).getString("action"));
        assertEquals(1, events(events).size());
        assertEquals("saved", data(TOOLS, "takeShortcut", "{}").getString("action"));
    }

    @Test
    public void networkReportsConnectionAndWifi() throws Exception {
        // With no network capabilities set, both flags are false; cellular counts as connected but
        // not wifi, and ethernet is reported as wifi too.
        assertEquals("{\"connected\":false,\"wifi\":false}", data(TOOLS, "network", "{}").toString());
        network(TRANSPORT_CELLULAR);
        assertEquals("{\"connected\":true,\"wifi\":false}", data(TOOLS, "network", "{}").toString());
        network(TRANSPORT_ETHERNET);
        assertEquals("{\"connected\":true,\"wifi\":true}", data(TOOLS, "network", "{}").toString());
    }

    /**
     * Sends a call that shows a biometric prompt and returns its callback id without waiting for
     * the reply. The loop idles the main looper and sleeps 5 ms, at most 2000 times, until the
     * shadow prompt exists, so the caller can then pass or fail that session.
     */
    private String prompted(String method, String options) throws Exception {
        String id = send(TOOLS, method, new JSONObject(options));
        for (int i = 0; i < 2000 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) { shadowMainLooper().idle(); Thread.sleep(5); }
        shadowMainLooper().idle();
        return id;
    }

    @Test
    public void accountLockIsStoredAfterThePromptAndGuardsTheGate() throws Exception {
        assertEquals("{\"enabled\":false,\"icon\":\"christmas\"}", data(TOOLS, "lockState", "{}").toString());
        // With the lock off, accountGate resolves without any prompt being answered.
        data(TOOLS, "accountGate", "{}");
        String id = prompted("setAccountLock", "{enabled: true}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The lock is stored only after the prompt succeeds, and lockState then confirms it.
        assertTrue(data(await(id)).getBoolean("enabled"));
        assertTrue(data(TOOLS, "lockState", "{}").getBoolean("enabled"));
        id = prompted("accountGate", "{}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abbruch");
        assertEquals("Freigabe abgebrochen: Abbruch", error(await(id)));
        // Turning the lock off also needs the prompt: cancelling it leaves the lock enabled.
        id = prompted("setAccountLock", "{enabled: false}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abbruch");
        error(await(id));
        assertTrue(data(TOOLS, "lockState", "{}").getBoolean("enabled"));
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Once the device reports that it cannot authenticate, enabling is refused with a set-up
        // hint.
        assertTrue(error(TOOLS, "setAccountLock", "{enabled: true}").startsWith("Richte zuerst eine Displaysperre"));
    }

    @Test
    public void appearanceColoursTheNavigationBar() throws Exception {
        Window window = activity.getWindow();
        // The light theme gets a light bar colour and UI flag 16, the platform's
        // light-navigation-bar flag; sepia is treated as dark, with a dark colour and no flags.
        data(TOOLS, "appearance", "{theme: 'light'}");
        assertEquals(Color.rgb(248, 249, 252), window.getNavigationBarColor());
        assertEquals(16, window.getDecorView().getSystemUiVisibility());
        data(TOOLS, "appearance", "{theme: 'sepia'}");
        assertEquals(Color.rgb(17, 18, 23), window.getNavigationBarColor());
        assertEquals(0, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void launcherIconSwitchesTheAliases() throws Exception {
        // Only the alias that matches the chosen icon stays enabled, and the choice also shows up
        // in lockState.
        data(TOOLS, "launcherIcon", "{icon: 'dark'}");
        for (String alias : new String[]{"Dark", "Light", "Christmas"}) {
            // Alias names follow the pattern tv.fennerio.preview.<Name>Launcher.
            int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, "tv.fennerio.preview." + alias + "Launcher"));
            assertEquals(alias.equals("Dark") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
        assertEquals("dark", data(TOOLS, "lockState", "{}").getString("icon"));
        assertEquals("Unbekanntes App-Symbol.", error(TOOLS, "launcherIcon", "{icon: 'blue'}"));
    }

    @Test
    public void screenshotIsAttachedToTheProblemReport() throws Exception {
        // Before any screenshot has been taken, the report is shared as plain text even when
        // screenshot is true.
        data(TOOLS, "shareReport", "{text: '1234567890', screenshot: true}");
        assertEquals("text/plain", shared().getType());
        assertTrue(error(TOOLS, "shareReport", "{text: '" + "x".repeat(12001) + "'}").startsWith("Bitte beschreibe das"));
        // screenshot writes into the cache folder b24-report, which the report then shares through
        // the file provider's 'report' root.
        assertTrue(data(TOOLS, "screenshot", "{}").getString("path").endsWith("/cache/b24-report/screenshot.png"));
        data(TOOLS, "shareReport", "{text: 'Die Seite lädt nicht.', screenshot: true}");
        Intent mail = shared();
        assertEquals("info@lokalnews.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Die Seite lädt nicht.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://tv.fennerio.preview.fileprovider/report/screenshot.png", mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // With a height of zero the WebView has nothing to draw, so the screenshot fails.
        activity.getBridge().getWebView().getLayoutParams().height = 0;
        activity.getBridge().getWebView().requestLayout();
        assertTrue(error(TOOLS, "screenshot", "{}").startsWith("Screenshot konnte nicht"));
    }

    @Test
    public void shareCardSharesThePngWithTheUrl() throws Exception {
        // The card is written to cache/b24-share/textkarte.png and shared through the provider's
        // 'share' root, with the URL as text.
        data(TOOLS, "shareCard", "{png: '" + base64Png(300, 200) + "', url: 'https://lokalnews.example/a'}");
        Intent card = shared();
        assertEquals("https://lokalnews.example/a", card.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://tv.fennerio.preview.fileprovider/share/textkarte.png", card.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertTrue(new File(context.getCacheDir(), "b24-share/textkarte.png").length() > 0);
        // The base64 limit here is lower than saveImage's: 2,500,001 characters already fail, and
        // so does an image 2401 pixels high.
        assertEquals("Bilddatei zu groß.", error(TOOLS, "shareCard", "{png: '" + "A".repeat(2_500_001) + "'}"));
        assertTrue(error(TOOLS, "shareCard", "{png: '" + base64Png(1, 2401) + "'}").startsWith("Textkarte konnte nicht"));
    }

    @Test
    public void videoPlaysOnlyRegionalNewsUrls() throws Exception {
        // Only the regional news host is accepted, and news.example is refused.
        assertEquals("Unzulässige Videoquelle.", error(TOOLS, "video", "{url: 'https://news.example/v.mp4'}"));
        data(TOOLS, "video", "{url: 'https://regional-news.example/v.mp4'}");
        // The player is built from the intent the plugin started, so it reads the same 'url'
        // extra.
        B24VideoActivity player = Robolectric.buildActivity(B24VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The player's VideoView is the only child of the content frame.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://regional-news.example/v.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void shakeFiresAtMostEvery15SecondsWhileEnabled() throws Exception {
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        String shakes = listen(TOOLS, "shake");
        // The plugin itself is the registered sensor listener, which hasListener checks below.
        B24AppToolsPlugin plugin = (B24AppToolsPlugin) activity.getBridge().getPlugin(TOOLS).getInstance();
        data(TOOLS, "shake", "{enabled: true}");
        // The clock moves 16 seconds first, so the first shake falls outside the 15-second window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        // A spike of 40 on one axis counts as a shake; two such events in a row yield only one
        // event on the page.
        SensorEventBuilder strong = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{40f, 0f, 0f});
        sensors.sendSensorEventToListeners(strong.build());
        sensors.sendSensorEventToListeners(strong.build());
        assertEquals(1, events(shakes).size());
        // Pausing removes the listener, and resuming has to add it back, because the later shake
        // is still delivered.
        controller.pause();
        assertFalse(sensors.hasListener(plugin));
        controller.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        // A reading of 9 on every axis (magnitude about 15.6) raises no event, so the second event
        // comes from the strong reading after it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{9f, 9f, 9f}).build());
        sensors.sendSensorEventToListeners(strong.build());
        assertEquals(2, events(shakes).size());
        // Switching shake detection off unregisters the listener.
        data(TOOLS, "shake", "{enabled: false}");
        assertFalse(sensors.hasListener(plugin));
    }
}
