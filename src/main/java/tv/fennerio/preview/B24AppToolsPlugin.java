/*
 * Gives the web layer native helpers: launcher shortcuts, network status, a biometric or
 * device-credential lock, navigation bar and launcher-icon switching, screenshots, sharing, a
 * video screen and shake detection. Settings live in the private b24-tools preferences, which the
 * lock, icon and shake methods read and write. A shortcut id from an intent, at load or in
 * handleOnNewIntent, is sent as a shortcut event and also held until takeShortcut collects it, so
 * a page that was not yet listening still gets it once. Accelerometer listening is re-armed on
 * resume and on each shake call, and released on pause and destroy.
 */
package tv.fennerio.preview;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "B24AppTools")
public class B24AppToolsPlugin extends Plugin implements SensorEventListener {
    private SensorManager sensors;
    /**
     * Elapsed-realtime milliseconds of the last reported shake; it starts at 0, so the first shake
     * counts once the device has been up for more than 15 seconds.
     */
    private long lastShake;
    private String pendingShortcut = "";
    private SharedPreferences prefs() { return getContext().getSharedPreferences("b24-tools", Context.MODE_PRIVATE); }

    @Override public void load() {
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        shortcuts(); readShortcut(getActivity().getIntent());
    }

    /**
     * Replaces the app's dynamic shortcuts with three entries, each opening MainActivity with a
     * shortcut extra that readShortcut accepts. Any RuntimeException, such as a missing service,
     * is dropped so that loading continues.
     */
    private void shortcuts() {
        try {
            ShortcutManager m = getContext().getSystemService(ShortcutManager.class);
            List<ShortcutInfo> list = new ArrayList<>();
            String[] ids = {"search", "downloads", "saved"}, labels = {"Suchen", "Downloads", "Merkliste"};
            for (int i = 0; i < ids.length; i++) {
                Intent intent = new Intent(getContext(), MainActivity.class).setAction("tv.fennerio.SHORTCUT").putExtra("shortcut", ids[i]);
                list.add(new ShortcutInfo.Builder(getContext(), ids[i]).setShortLabel(labels[i]).setIcon(Icon.createWithResource(getContext(), R.drawable.ic_stat_b24)).setIntent(intent).build());
            }
            m.setDynamicShortcuts(list);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Only the three known ids pass, and a missing or other extra leaves pendingShortcut
     * unchanged. The extra is removed afterwards, so reading the same intent again does not fire a
     * second event.
     */
    private void readShortcut(Intent intent) {
        if (intent == null) return;
        String v = intent.getStringExtra("shortcut");
        if (Arrays.asList("search", "downloads", "saved").contains(v)) {
            pendingShortcut = v;
            JSObject r = new JSObject(); r.put("action", v); notifyListeners("shortcut", r);
            intent.removeExtra("shortcut");
        }
    }

    @Override protected void handleOnNewIntent(Intent intent) { readShortcut(intent); }
    /**
     * Hands out the held id once and clears it, so a second call resolves with an empty action.
     */
    @PluginMethod public void takeShortcut(PluginCall call) { JSObject o = new JSObject(); o.put("action", pendingShortcut); pendingShortcut = ""; call.resolve(o); }

    /**
     * True only when the active network reports internet capability, and with wifiOnly it must
     * also run over Wi-Fi or Ethernet. Null capabilities give false; for example, mobile data
     * alone gives connected true and wifi false.
     */
    static boolean usableNetwork(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities n = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return n != null && n.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && (!wifiOnly || n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || n.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
    @PluginMethod public void network(PluginCall call) { JSObject o = new JSObject(); o.put("connected", usableNetwork(getContext(), false)); o.put("wifi", usableNetwork(getContext(), true)); call.resolve(o); }

    /**
     * Accepts a weak biometric or the device PIN, pattern or password, and runs success only after
     * a successful check. It runs on the UI thread because the prompt must be shown from the main
     * thread. If nothing is set up, the call is rejected at once; a cancel or error also rejects
     * it.
     */
    private void authenticate(PluginCall call, Runnable success) {
        getActivity().runOnUiThread(() -> {
            int allowed = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            if (BiometricManager.from(getContext()).canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) {
                call.reject("Richte zuerst eine Displaysperre, einen Fingerabdruck oder eine Gesichtserkennung in Android ein.");
                return;
            }
            BiometricPrompt prompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { success.run(); }
                @Override public void onAuthenticationError(int code, CharSequence message) { call.reject("Freigabe abgebrochen: " + message); }
            });
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle("Lokalnews freigeben").setSubtitle("Geschützte Web-Angebote öffnen").setAllowedAuthenticators(allowed).build());
        });
    }
    @PluginMethod public void lockState(PluginCall call) { JSObject o = new JSObject(); o.put("enabled", prefs().getBoolean("accountLock", false)); o.put("icon", prefs().getString("icon", "christmas")); call.resolve(o); }
    /**
     * Turning the lock both on and off needs a successful prompt. The flag is stored only inside
     * the success callback, so a cancelled prompt leaves it as it was.
     */
    @PluginMethod public void setAccountLock(PluginCall call) { boolean enabled = call.getBoolean("enabled", false); authenticate(call, () -> { prefs().edit().putBoolean("accountLock", enabled).apply(); JSObject o = new JSObject(); o.put("enabled", enabled); call.resolve(o); }); }
    @PluginMethod public void accountGate(PluginCall call) { if (!prefs().getBoolean("accountLock", false)) call.resolve(); else authenticate(call, call::resolve); }

    @PluginMethod public void appearance(PluginCall call) {
        String value = call.getString("theme", "dark");
        getActivity().runOnUiThread(() -> {
            boolean light = "light".equals(value);
            getActivity().getWindow().setNavigationBarColor(Color.rgb(light ? 248 : 17, light ? 249 : 18, light ? 252 : 23));
            // The value replaces every other system UI visibility flag, and 0 clears them all.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(light ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
            call.resolve();
        });
    }
    /**
     * Switches the icon by enabling the component named package + "." + the mapped name and
     * disabling the other two; for example, "light" enables LightLauncher and disables
     * DarkLauncher and ChristmasLauncher. The chosen one is enabled before the others are
     * disabled, and the choice is saved only after every setting call returns. DONT_KILL_APP keeps
     * the running process alive.
     */
    @PluginMethod public void launcherIcon(PluginCall call) {
        String value = call.getString("icon", "christmas");
        Map<String, String> icons = new HashMap<>();
        icons.put("dark", "DarkLauncher"); icons.put("light", "LightLauncher"); icons.put("christmas", "ChristmasLauncher");
        // Unknown names are rejected before any component is touched.
        if (!icons.containsKey(value)) { call.reject("Unbekanntes App-Symbol."); return; }
        try {
            PackageManager pm = getContext().getPackageManager(); String pkg = getContext().getPackageName();
            pm.setComponentEnabledSetting(new ComponentName(pkg, pkg + "." + icons.get(value)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (String name : icons.values()) if (!name.equals(icons.get(value))) pm.setComponentEnabledSetting(new ComponentName(pkg, pkg + "." + name), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            prefs().edit().putString("icon", value).apply(); call.resolve();
        } catch (RuntimeException e) { call.reject("App-Symbol konnte nicht geändert werden."); }
    }

    /**
     * Draws the WebView's current content into a bitmap of its size and writes it as PNG to
     * b24-report/screenshot.png in the cache, replacing any earlier file, then resolves with its
     * file URI. A view with zero width or height is turned into an IOException so that it takes
     * the same rejection path.
     */
    @PluginMethod public void screenshot(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                WebView w = getBridge().getWebView(); if (w.getWidth() <= 0 || w.getHeight() <= 0) throw new IOException();
                Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888); w.draw(new Canvas(b));
                File dir = new File(getContext().getCacheDir(), "b24-report"); if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                File f = new File(dir, "screenshot.png");
                try (OutputStream s = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, s); }
                b.recycle(); JSObject o = new JSObject(); o.put("path", Uri.fromFile(f).toString()); call.resolve(o);
            } catch (Exception e) { call.reject("Screenshot konnte nicht erstellt werden."); }
        });
    }
    /**
     * Texts of 10 to 12000 characters are accepted, so a 9-character text is rejected. When
     * screenshot is true and the file from screenshot exists, it is attached through the
     * FileProvider with read permission and the type becomes image/png; otherwise plain text is
     * sent.
     */
    @PluginMethod public void shareReport(PluginCall call) {
        String text = call.getString("text", ""); if (text.length() < 10 || text.length() > 12000) { call.reject("Bitte beschreibe das Problem kurz."); return; }
        getActivity().runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{"info@lokalnews.example"})
                    .putExtra(Intent.EXTRA_SUBJECT, "Lokalnews Android – Fehlerbericht")
                    .putExtra(Intent.EXTRA_TEXT, text);
                if (call.getBoolean("screenshot", false)) {
                    File f = new File(getContext().getCacheDir(), "b24-report/screenshot.png");
                    if (f.isFile()) { i.setType("image/png"); i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f)); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                }
                getActivity().startActivity(Intent.createChooser(i, "Fehlerbericht senden mit …")); call.resolve();
            } catch (ActivityNotFoundException e) { call.reject("Keine passende App zum Teilen gefunden."); }
        });
    }

    /**
     * The Base64 text is capped at 2,500,000 characters before decoding, which is at most about
     * 1,875,000 bytes. Decoding, the size check and the PNG write run on the calling thread; only
     * the chooser is started on the UI thread.
     */
    @PluginMethod public void shareCard(PluginCall call) {
        String encoded = call.getString("png", ""); if (encoded.length() > 2_500_000) { call.reject("Bilddatei zu groß."); return; }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A null bitmap means the bytes were not a decodable image; throwing here reuses the
            // single rejection below.
            if (bitmap == null || bitmap.getWidth() > 2400 || bitmap.getHeight() > 2400) throw new IOException();
            File dir = new File(getContext().getCacheDir(), "b24-share"); if (!dir.exists() && !dir.mkdirs()) throw new IOException();
            File f = new File(dir, "textkarte.png"); try (OutputStream s = new FileOutputStream(f)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, s); }
            bitmap.recycle(); Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            getActivity().runOnUiThread(() -> {
                try { Intent i = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, call.getString("url", "")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); getActivity().startActivity(Intent.createChooser(i, "Textkarte teilen")); call.resolve(); }
                catch (ActivityNotFoundException e) { call.reject("Keine passende App zum Teilen gefunden."); }
            });
        } catch (Exception e) { call.reject("Textkarte konnte nicht geteilt werden."); }
    }

    /**
     * Reuses the image-URL check from B24ReaderToolsPlugin for video sources, so a rejected url
     * never reaches B24VideoActivity.
     */
    @PluginMethod public void video(PluginCall call) {
        String url = call.getString("url", ""); if (!B24ReaderToolsPlugin.safeImageUrl(url)) { call.reject("Unzulässige Videoquelle."); return; }
        getActivity().runOnUiThread(() -> { getActivity().startActivity(new Intent(getContext(), B24VideoActivity.class).putExtra("url", url)); call.resolve(); });
    }

    @PluginMethod public void shake(PluginCall call) { prefs().edit().putBoolean("shake", call.getBoolean("enabled", false)).apply(); registerShake(); call.resolve(); }
    /**
     * Unregisters first, so repeated calls such as one on each resume never add this listener
     * twice. It then registers only when the setting is on and an accelerometer exists.
     */
    private void registerShake() {
        if (sensors == null) return; sensors.unregisterListener(this);
        if (prefs().getBoolean("shake", false)) { Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); if (s != null) sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_UI); }
    }
    /**
     * Each axis is expressed in multiples of g, and the squared magnitude must exceed 10, a total
     * above about 3.16 g. For example, (20, 20, 15) m/s² gives about 4.16 + 4.16 + 2.34 = 10.66,
     * which is a shake, while a device at rest gives about 1. Further shakes are ignored for 15
     * seconds.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        float x = e.values[0] / SensorManager.GRAVITY_EARTH, y = e.values[1] / SensorManager.GRAVITY_EARTH, z = e.values[2] / SensorManager.GRAVITY_EARTH;
        if (x * x + y * y + z * z > 10f && SystemClock.elapsedRealtime() - lastShake > 15000) { lastShake = SystemClock.elapsedRealtime(); notifyListeners("shake", new JSObject()); }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    /**
     * Resume re-arms listening from the stored setting, and pause and destroy stop it.
     */
    @Override protected void handleOnResume() { registerShake(); }
    @Override protected void handleOnPause() { if (sensors != null) sensors.unregisterListener(this); }
    @Override protected void handleOnDestroy() { if (sensors != null) sensors.unregisterListener(this); }
}
