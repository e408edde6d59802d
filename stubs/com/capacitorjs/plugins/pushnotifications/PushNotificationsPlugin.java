/*
 * Stand-in for @capacitor/push-notifications' PushNotificationsPlugin, whose real source compiles
 * only against the Firebase SDK's internal classes: a Capacitor plugin "PushNotifications" that
 * hands a new push token to the page as its "registration" event {value: token}.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    private static PushNotificationsPlugin instance;

    @Override
    public void load() { instance = this; }

    public static void onNewToken(String token) {
        PushNotificationsPlugin plugin = instance;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("value", token);
        // Kept until the page listens, as a token can arrive before the page has started.
        plugin.notifyListeners("registration", data, true);
    }
}
