/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google Play services cannot be
 * had here): a Service with the two hooks that the messaging system calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
