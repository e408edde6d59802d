/*
 * Shared base for the app's Robolectric tests. launch() builds MainActivity, send() posts a call
 * message to the bridge's JavaScript interface, and replies come back as scripts that the shadow
 * WebView records. await(), data() and error() pick out replies by callback id, listen() and
 * events() do the same for events, and serve() runs a local HTTPS server for downloads. The
 * recorded scripts sit in one static list that is cleared on each launch, so a test must launch
 * before it sends anything.
 */
package tv.fennerio.preview;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.*;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Plays the web page, calling plugins through MainActivity's bridge; serves the app's https hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.RecordingWebView.class, PageTest.NoServiceWorkers.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PageTest {
    // Every reply and event the bridge delivers is a script with this prefix, then one JSON object
    // and a closing parenthesis.
    private static final String REPLY = "window.Capacitor.fromNative(";
    // Static so the shadow class can append to it; iterating a copy-on-write list never fails
    // while scripts are being added.
    private static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    // Callback counter that is never reset, so ids stay unique across every test in the same JVM.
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

        /**
         * Calls View.setFrame directly, past the shadow, so the WebView gets real bounds from
         * layout; screenshots depend on that size.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(Frame.class, webView).setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the shadow handles the script, so replies() sees every script the
            // bridge runs.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider for this. */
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

    protected void launch(Intent intent) {
        // Reports an installed WebView package and version name to the shadow before the bridge
        // starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each launch starts with no recorded scripts, so earlier replies cannot match.
        SCRIPTS.clear();
        // FileProvider keeps its roots across tests, each of which has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume until it is visible, so the
        // bridge and its plugins exist on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    protected void launch() {
        // Uses the package manager's launch intent, the same intent a tap on the launcher icon
        // sends.
        launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    protected String send(String plugin, String method, JSONObject options) throws Exception {
        // Pre-increment, so the first id is "1".
        String id = String.valueOf(++callbacks);
        // Posting JSON to the handler registered as androidBridge follows the same path a call
        // from the page takes.
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    protected JSONObject await(String id) throws Exception {
        // Polls every 5 ms for up to 20 seconds, idling the main looper each time so posted
        // replies run; the first reply with the id is returned.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowMainLooper().idle();
            List<JSONObject> replies = replies(id);
            if (!replies.isEmpty()) return replies.get(0);
        }
        throw new AssertionError("No reply to " + id);
    }

    // For calls expected to resolve: send, wait, and fail the test if the reply is a rejection.
    protected JSONObject data(String plugin, String method, String options) throws Exception {
        return data(await(send(plugin, method, new JSONObject(options))));
    }

    protected static JSONObject data(JSONObject reply) throws Exception {
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        // optJSONObject yields null when a resolve carries no data.
        return reply.optJSONObject("data");
    }

    protected String error(String plugin, String method, String options) throws Exception {
        return error(await(send(plugin, method, new JSONObject(options))));
    }

    protected static String error(JSONObject reply) throws Exception {
        // Counterpart for expected rejections, returning the rejection message.
        if (reply.getBoolean("success")) throw new AssertionError("Resolved: " + reply);
        return reply.getJSONObject("error").getString("message");
    }

    /** Events come back under the returned callback id. */
    protected String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", new JSONObject().put("eventName", event));
        // The plugin thread takes calls in order: once this one is answered, the listener is added.
        await(send(plugin, "checkPermissions", new JSONObject()));
        return id;
    }

    protected List<JSONObject> events(String id) throws Exception {
        shadowMainLooper().idle();
        List<JSONObject> events = new ArrayList<>();
        // Events share the listener's callback id, so each matching reply is one event; idling
        // first delivers any that are posted.
        for (JSONObject reply : replies(id)) events.add(reply.optJSONObject("data"));
        return events;
    }

    private static List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : SCRIPTS) {
            if (!script.startsWith(REPLY)) continue;
            // Drops the prefix and the final character, the closing parenthesis, so the rest
            // parses as the JSON object.
            JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
            // optString gives an empty string when the key is missing, and that never equals a
            // counter id.
            if (id.equals(reply.optString("callbackId"))) replies.add(reply);
        }
        return replies;
    }

    protected Intent shared() {
        // Share calls start a chooser, and the intent actually shared is wrapped in its
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    // Gives the active network the internet capability plus each transport passed in.
    protected void network(int... transports) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int transport : transports) shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed to PNG; the tests vary only its width and height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static String base64Png(int width, int height) {
        // NO_WRAP keeps the base64 on one line, so it can sit inside a quoted JSON option.
        return Base64.encodeToString(png(width, height), Base64.NO_WRAP);
    }

    /** Serves news.example, lokalnews.example and regional-news.example over TLS on 127.0.0.1:443. */
    protected void serve(HttpHandler handler) throws Exception {
        char[] password = "b24test".toCharArray();
        // The same store from the tls.p12 resource serves as both key and trust material, so
        // clients using this context accept the server's certificate.
        KeyStore keys = KeyStore.getInstance(new File(PageTest.class.getResource("/tls.p12").toURI()), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        // Made here, after Robolectric has installed its security provider.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Binds loopback port 443, the default https port, so https URLs without a port reach it.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        // Every later HttpsURLConnection in this JVM uses this context, so downloads accept the
        // test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    protected static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @After
    public void stopServer() {
        // Stops with no grace delay, which frees port 443 for the next test.
        if (server != null) server.stop(0);
    }
}
