/*
 * Stand-in for Firebase's FirebaseApp (Google Play services and Google's servers cannot be had
 * here): only the members the app calls. MainActivity runs initializeApp at start; until it has run
 * for this application, getApps is empty.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (getApps(context).isEmpty()) instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        boolean configured = instance != null && instance.context == context.getApplicationContext();
        return configured ? Collections.singletonList(instance) : Collections.emptyList();
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized.");
        return instance;
    }

    public Context getApplicationContext() { return context; }
}
