/*
 * Connects a web layer to Android notification settings and to Firebase topic messaging. The news
 * channel is created when the plugin loads, and status and testNotification call
 * B24NotificationChannels.ensure again before they read the channel's importance, sound or
 * vibration. A single "enabled" flag in private preferences defaults to true and is shared by
 * status, testNotification and setEnabled; setEnabled writes it only after the topic sync
 * succeeds. Tapped notifications arrive as intents, whose extras consumeAction reads once and then
 * removes. Resume and new-intent events tell listeners to query again.
 */
package tv.fennerio.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "B24PushTopics")
public class B24PushTopicsPlugin extends Plugin {
  private static final String TOPIC = "fennerio-news-rich";

  @Override
  public void load() {
    B24NotificationChannels.ensure(getContext());
  }
  /**
   * Fires on every resume with an empty payload, because the user may have changed permissions or
   * channel settings outside the app; listeners must call status to read the new values.
   */
  @Override protected void handleOnResume() { notifyListeners("settingsChanged", new JSObject()); }

  @PluginMethod
  public void ensureChannel(PluginCall call) {
    B24NotificationChannels.ensure(getContext());
    call.resolve();
  }

  @PluginMethod
  public void openChannelSettings(PluginCall call) {
    // The activity is started on the UI thread, and the call is resolved or rejected inside the
    // runnable, not before.
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
          .putExtra(Settings.EXTRA_CHANNEL_ID, B24NotificationChannels.NEWS);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("Öffne Android-Einstellungen → Apps → Fennerio → Benachrichtigungen.");
      }
    });
  }

  @PluginMethod
  public void testNotification(PluginCall call) {
    // A missing preference counts as enabled, which matches what status reports.
    if (!preferences().getBoolean("enabled", true)) { call.reject("Aktiviere Push zuerst, um Ton und Vibration zu testen."); return; }
    NotificationChannel channel = B24NotificationChannels.ensure(getContext());
    // Both the app-wide switch and the channel's own importance are checked, because a channel set
    // to NONE stays silent even when the app is allowed to post.
    if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled() || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
      call.reject("Erlaube zuerst Benachrichtigungen in Android.");
      return;
    }

    Intent intent = new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Newer Android versions require PendingIntents to state their mutability. UPDATE_CURRENT
    // refreshes any earlier PendingIntent that has the same request code.
    PendingIntent tap = PendingIntent.getActivity(getContext(), 2301, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new NotificationCompat.Builder(getContext(), B24NotificationChannels.NEWS)
      .setSmallIcon(R.drawable.ic_stat_b24)
      .setContentTitle("Fennerio · Ton & Vibration testen")
      .setContentText("Diese Testnachricht erscheint nur auf deinem Gerät.")
      .setContentIntent(tap)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build();
    try {
      // The fixed tag and id mean a repeated test replaces the previous test notification instead
      // of stacking a new one.
      getContext().getSystemService(NotificationManager.class).notify("b24-local-sound-test", 2301, notification);
      call.resolve();
    } catch (SecurityException error) {
      call.reject("Android erlaubt derzeit keine Benachrichtigungen.");
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // Replacing the activity's intent is what lets consumeAction see the extras of the newest tap.
    getActivity().setIntent(intent);
    notifyListeners("notificationAction", new JSObject());
  }

  @PluginMethod
  public void consumeAction(PluginCall call) {
    Intent intent = getActivity().getIntent();
    JSObject result = new JSObject();
    if (intent != null) {
      String id = intent.getStringExtra("b24_article_id");
      // Accepts 1 to 18 digits with no leading zero, so the id always fits in a signed long; for
      // example "42" passes, while "042" and "" fail.
      if (id != null && id.matches("[1-9][0-9]{0,17}")) {
        result.put("article_id", id);
        result.put("title", intent.getStringExtra("b24_title"));
        result.put("action", intent.getStringExtra("b24_action"));
      }
      // Extras are removed even when the id was rejected, so each action is delivered at most once
      // and a second call resolves an empty object.
      intent.removeExtra("b24_article_id");
      intent.removeExtra("b24_title");
      intent.removeExtra("b24_action");
    }
    call.resolve(result);
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences("b24_push", Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject state = new JSObject();
    // Counts as configured when at least one FirebaseApp has been initialized for this context.
    state.put("configured", !FirebaseApp.getApps(getContext()).isEmpty());
    state.put("enabled", preferences().getBoolean("enabled", true));
    NotificationChannel channel = B24NotificationChannels.ensure(getContext());
    state.put("permitted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled() && channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    // Sound and vibration only count at DEFAULT importance or higher; a LOW channel that has a
    // sound set still reports false.
    state.put("sound", channel.getSound() != null && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    state.put("vibration", channel.shouldVibrate() && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    call.resolve(state);
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    if (FirebaseApp.getApps(getContext()).isEmpty()) {
      call.reject("Push ist noch nicht eingerichtet.");
      return;
    }
    // A missing argument is treated as a request to disable.
    boolean enabled = call.getBoolean("enabled", false);
    // The runtime notification permission exists only from API 33 (TIRAMISU), so older versions
    // skip this check.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      call.reject("Bitte Benachrichtigungen in Android erlauben.");
      return;
    }

    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    if (enabled) messaging.setAutoInitEnabled(true);
    // Topics are chained: subscribe "fennerio-news" then TOPIC, unsubscribe in reverse. A failed
    // step skips the next one.
    Task<Void> operation = enabled ?
      messaging.subscribeToTopic("fennerio-news").continueWithTask(task -> {
        if (!task.isSuccessful()) throw task.getException();
        return messaging.subscribeToTopic(TOPIC);
      }) :
      messaging.unsubscribeFromTopic(TOPIC).continueWithTask(task -> {
        if (!task.isSuccessful()) throw task.getException();
        return messaging.unsubscribeFromTopic("fennerio-news");
      });
    operation.addOnCompleteListener(task -> {
        if (!task.isSuccessful()) {
          call.reject("Push-Einstellung konnte nicht synchronisiert werden. Bitte Verbindung prüfen.");
          return;
        }
        // The flag is saved only after the whole chain succeeds, so a failed sync leaves the
        // stored state unchanged.
        preferences().edit().putBoolean("enabled", enabled).apply();
        if (!enabled) {
          messaging.setAutoInitEnabled(false);
          // Auto-init is turned off before the token is deleted, and the deletion's own result is
          // not awaited before the call resolves.
          messaging.deleteToken();
        }
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
      });
  }
}
