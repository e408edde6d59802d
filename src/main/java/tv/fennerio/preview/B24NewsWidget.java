/*
 * Keeps a home-screen widget showing up to three cached news headlines, and refreshes them from a
 * web page in the background. Updates, size changes and the refresh button all lead to render,
 * which rebuilds a widget from the "b24_widget" preferences. refresh downloads and parses the page
 * on a worker thread, stores the headlines and the update time in those preferences, and then
 * repaints every widget. A process-wide flag and a stored attempt time stop fetches from
 * overlapping or from starting less than 15 seconds apart. Taps open MainActivity, with article
 * extras for a headline and none for the brand.
 */
package tv.fennerio.preview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class B24NewsWidget extends AppWidgetProvider {
    /**
     * Custom broadcast action used by the refresh button's PendingIntent and matched in onReceive.
     */
    static final String REFRESH = "tv.fennerio.preview.WIDGET_REFRESH";
    /**
     * Set while a fetch is in flight so that a second trigger returns at once. It is cleared on
     * the throttle path and in the worker's finally block.
     */
    private static final AtomicBoolean UPDATING = new AtomicBoolean(false);

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Paints the cached headlines right away so the widget is not blank while the network
        // fetch runs.
        renderAll(context, false);
        refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        if (REFRESH.equals(intent.getAction())) refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // A resize only changes how many stories fit, so it re-renders from cache without
        // fetching.
        render(context, manager, id, false);
    }

    private void refresh(Context context) {
        if (!UPDATING.compareAndSet(false, true)) return;
        SharedPreferences prefs = context.getSharedPreferences("b24_widget", Context.MODE_PRIVATE);
        // Throttle: a tap at 10 s after the last attempt returns here, while one at 16 s goes on.
        // The flag must be released because it was already claimed above.
        if (System.currentTimeMillis() - prefs.getLong("attempt", 0) < 15_000) {
            UPDATING.set(false);
            return;
        }
        // The attempt is stamped before fetching, so failed fetches also count toward the
        // 15-second throttle.
        prefs.edit().putLong("attempt", System.currentTimeMillis()).apply();

        // goAsync keeps the receiver alive past onReceive until pending.finish() runs on the
        // worker thread. The application context outlives the receiver's context.
        BroadcastReceiver.PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection conn = null;
            boolean failed = false;
            try {
                conn = (HttpURLConnection) new URL("https://news.example/?category=News").openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Fennerio-Android-Widget/2.1");
                conn.setRequestProperty("Accept", "text/html");
                if (conn.getResponseCode() != 200) throw new IOException("Feed unavailable");
                // Whole-body deadline of 6 s, separate from the 2.5 s per-read timeout. It is only
                // checked after each read returns.
                long deadline = System.currentTimeMillis() + 6_000;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read, total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        if (System.currentTimeMillis() > deadline) throw new IOException("Feed timeout");
                        if ((total += read) > 2_000_000) throw new IOException("Feed too large");
                        body.write(buffer, 0, read);
                    }
                }
                JSONArray headlines = parse(body.toString("UTF-8"));
                // An empty parse counts as a failure, so the headlines stored earlier are kept
                // rather than replaced with nothing.
                if (headlines.length() == 0) throw new IOException("No headlines");
                prefs.edit()
                        .putString("headlines", headlines.toString())
                        .putLong("updated", System.currentTimeMillis())
                        .apply();
            } catch (Exception ignored) {
                failed = true;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Runs on success and on failure alike, so every widget repaints with the offline
                // marker when needed. The flag is cleared before finish so the next trigger can
                // fetch.
                renderAll(app, failed);
                UPDATING.set(false);
                pending.finish();
            }
        }, "B24WidgetRefresh").start();
    }

    /**
     * Turns the parser's headlines into JSON objects with id, title and category. This is the
     * array format that render later reads back from preferences.
     */
    static JSONArray parse(String html) throws Exception {
        JSONArray result = new JSONArray();
        for (B24HeadlineParser.Headline story : B24HeadlineParser.parse(html))
            result.put(new JSONObject()
                    .put("id",story.id)
                    .put("title",story.title)
                    .put("category", story.category));
        return result;
    }

    private static void renderAll(Context context, boolean error) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(
                new ComponentName(context, B24NewsWidget.class))) render(context, manager, id, error);
    }

    /**
     * The action string includes the request code because PendingIntent matching ignores extras.
     * Without a unique action, FLAG_UPDATE_CURRENT would make intents that share a request code
     * overwrite each other's article extras. A null articleId just opens the activity.
     */
    private static PendingIntent open(Context context, int requestCode, String articleId, String title) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("tv.fennerio.preview.widget."+requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (articleId != null) intent.putExtra("b24_article_id", articleId)
                .putExtra("b24_title", title)
                .putExtra("b24_action","open");
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void render(Context context, AppWidgetManager manager, int widgetId, boolean error) {
        SharedPreferences prefs = context.getSharedPreferences("b24_widget", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.b24_news_widget);
        // Request codes are spaced by widget: widget 7 uses 70 for the brand and 71 to 73 for the
        // stories, so they do not collide across widgets.
        views.setOnClickPendingIntent(R.id.widget_brand, open(context, widgetId * 10, null, "Fennerio"));
        Intent refresh = new Intent(context, B24NewsWidget.class).setAction(REFRESH);
        // A single broadcast, with request code 0, is shared by all widgets, and a refresh from
        // any of them repaints all of them.
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 0,
                refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        int[] ids = {R.id.widget_story1, R.id.widget_story2, R.id.widget_story3};
        Bundle options = manager.getAppWidgetOptions(widgetId);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 160);
        // Minimum height in dp picks the story count: the default of 160 gives 1, 250 gives 2, and
        // 300 or more gives 3.
        int stories = height >= 300 ? 3 : height >= 220 ? 2 : 1;
        views.setInt(R.id.widget_story1, "setMaxLines", stories == 1 ? 2 : 3);
        JSONArray headlines;
        try {
            // Unreadable stored JSON falls back to an empty list, so the empty message is shown
            // instead of a crash.
            headlines = new JSONArray(prefs.getString("headlines", "[]"));
        } catch (Exception ignored) {
            headlines = new JSONArray();
        }
        for (int i = 0; i < ids.length; i++) {
            JSONObject story = headlines.optJSONObject(i);
            // Slots beyond the story count are hidden but still get text and a click target, so
            // growing the widget later only changes visibility.
            views.setViewVisibility(ids[i], i < stories && story != null ? View.VISIBLE : View.GONE);
            if (story != null) {
                views.setTextViewText(ids[i], story.optString("title"));
                views.setOnClickPendingIntent(ids[i], open(context,
                        widgetId*10+i+1,
                        story.optString("id"),
                        story.optString("title")));
            }
        }
        // The message shows only when nothing is cached; with an error it asks the user to tap
        // refresh, otherwise it says headlines are loading.
        views.setViewVisibility(R.id.widget_empty, headlines.length() == 0 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_empty, error
                ? "Keine Verbindung. Tippe auf Aktualisieren."
                : "Schlagzeilen laden …");
        long updated = prefs.getLong("updated", 0);
        // An update time of 0 means no fetch has succeeded yet, so a region tagline is shown
        // instead of a German-formatted time.
        String stamp = updated == 0 ? "Nachrichten aus deiner Region" :
                "Stand " + new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(new Date(updated));
        views.setTextViewText(R.id.widget_updated, stamp + (error ? " · offline" : ""));
        manager.updateAppWidget(widgetId, views);
    }
}
