package tv.fennerio.preview;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the web page: starts MainActivity, calls plugin methods through its bridge as the page's
 * JavaScript does and reads the replies and events; serves the app's fixed https hosts here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.RecordingWebView.class, PageTest.NoServiceWorkers.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PageTest {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    private static int callbacks;
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private HttpsServer server;

    /** Records every script the bridge runs, and gives the WebView the frame its layout sets. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @RealObject private WebView webView;

        @ForType(View.class)
        interface Frame { @Direct boolean setFrame(int left, int top, int right, int bottom); }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(Frame.class, webView).setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider to give a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected MainActivity launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        SCRIPTS.clear();
        // FileProvider keeps its roots across tests, each of which has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity launch() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    protected String send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Calls a plugin method and waits for its reply: {success, data} or {success: false, error}. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, new JSONObject(options)));
    }

    protected JSONObject await(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowMainLooper().idle();
            List<JSONObject> replies = replies(id);
            if (!replies.isEmpty()) return replies.get(0);
        }
        throw new AssertionError("No reply to call " + id);
    }

    protected JSONObject data(String plugin, String method, String options) throws Exception {
        return data(call(plugin, method, options));
    }

    protected static JSONObject data(JSONObject reply) throws Exception {
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    protected String error(String plugin, String method, String options) throws Exception {
        return error(call(plugin, method, options));
    }

    protected static String error(JSONObject reply) throws Exception {
        if (reply.getBoolean("success")) throw new AssertionError("Resolved: " + reply);
        return reply.getJSONObject("error").getString("message");
    }

    /** Adds a listener as the page does; its events come back under the returned callback id. */
    protected String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", new JSONObject().put("eventName", event));
        shadowMainLooper().idle();
        return id;
    }

    protected List<JSONObject> events(String id) throws Exception {
        shadowMainLooper().idle();
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject reply : replies(id)) events.add(reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data"));
        return events;
    }

    private static List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : SCRIPTS) {
            if (!script.startsWith(REPLY)) continue;
            JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
            if (id.equals(reply.optString("callbackId"))) replies.add(reply);
        }
        return replies;
    }

    /** The intent that the last chooser started offers to share. */
    protected Intent shared() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Makes the active network reach the internet over the given transports. */
    protected void network(int... transports) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int transport : transports) shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves news.example, lokalnews.example and regional-news.example over TLS on 127.0.0.1:443. */
    protected void serve(HttpHandler handler) throws Exception {
        char[] password = "b24test".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = PageTest.class.getResourceAsStream("/tls.p12")) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        // Made here, after Robolectric has installed its security provider.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    protected static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }
}
