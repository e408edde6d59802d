package tv.fennerio.preview;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;

/**
 * The app's start: Firebase set up, then Capacitor's WebView bridge with the app's own plugins registered.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseApp.initializeApp(this);
        registerPlugin(B24AdventPlugin.class);
        registerPlugin(B24AppToolsPlugin.class);
        registerPlugin(B24PushTopicsPlugin.class);
        registerPlugin(B24ReaderToolsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
