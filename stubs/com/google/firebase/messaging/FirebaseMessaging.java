/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google Play services and Google's
 * servers cannot be had here): only the members the app calls. Topic subscriptions are kept on
 * this device; like the real service, a change fails while the device has no usable network.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging(Context context) { this.context = context; }

    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseMessaging(context);
        return instance;
    }

    /** On a device this lets the SDK fetch a token at start; this stand-in keeps no token. */
    public void setAutoInitEnabled(boolean enabled) {}

    public Task<Void> subscribeToTopic(String topic) { return change(topic, true); }

    public Task<Void> unsubscribeFromTopic(String topic) { return change(topic, false); }

    public synchronized Task<Void> deleteToken() {
        topics.clear();
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to. */
    public synchronized Set<String> getTopics() { return new TreeSet<>(topics); }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (network == null || !network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        if (subscribe) topics.add(topic); else topics.remove(topic);
        return Tasks.forResult(null);
    }
}
