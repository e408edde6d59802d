package tv.fennerio.preview;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's WebView bridge with the app's own plugins registered.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(B24AdventPlugin.class);
        registerPlugin(B24AppToolsPlugin.class);
        registerPlugin(B24PushTopicsPlugin.class);
        registerPlugin(B24ReaderToolsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
