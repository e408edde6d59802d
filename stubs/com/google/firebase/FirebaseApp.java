/*
 * Stand-in for Firebase's FirebaseApp (Google Play services and Google's servers cannot be had
 * here): only the members the app calls. initializeApp is the configuration step that Firebase's
 * own setup performs on a real device; until it has run, getApps is empty.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (APPS.isEmpty()) APPS.add(new FirebaseApp(context.getApplicationContext()));
        return APPS.get(0);
    }

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized.");
        return APPS.get(0);
    }

    public Context getApplicationContext() { return context; }
}
