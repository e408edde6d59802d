/*
 * Tests the B24NewsWidget home-screen widget end to end: it binds a widget id, sends update or
 * refresh broadcasts, and reads the views the shadow AppWidgetManager recorded. A local server
 * stands in for the news feed and counts fetches, so tests can show when the 15-second throttle
 * skips a fetch. Cached headlines in the "b24_widget" preferences fill in when a fetch fails. The
 * last test feeds B24HeadlineParser directly to check which article links it keeps.
 */
package tv.fennerio.preview;

import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WidgetTest extends PageTest {
    private static final int ID = 7;
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * Counts feed requests, so throttled updates can be told apart from ones that fetched.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    /**
     * The visible title is "Titel" plus the part of the href after the last "=". For article(3)
     * that gives "Titel 3".
     */
    private static String card(String href, String extra) {
        return "<div class='news-card'><h2><a href='" + href + "'>Titel " + href.replaceAll(".*=", "") + "</a></h2>" + extra + "</div>";
    }

    private static String article(int id) {
        return "https://lokalnews.example/?page=article&id=" + id;
    }

    private void feed(int status, String html) throws Exception {
        serve(exchange -> {
            fetches.incrementAndGet();
            assertEquals("/?category=News", exchange.getRequestURI().toString());
            respond(exchange, status, "text/html", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The minimum height decides how many stories fit: 300 shows three, 220 two and 160 one.
     * Cached headlines are written before the update broadcast so the widget can fall back on
     * them.
     */
    private View place(int height, String cached) throws InterruptedException {
        shadowOf(widgets).bindAppWidgetId(ID, new ComponentName(context, B24NewsWidget.class));
        Bundle options = new Bundle();
        options.putInt(OPTION_APPWIDGET_MIN_HEIGHT, height);
        widgets.updateAppWidgetOptions(ID, options);
        if (cached != null) context.getSharedPreferences("b24_widget", 0).edit().putString("headlines", cached).commit();
        return send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID}));
    }

    /**
     * The update runs in the background while the static UPDATING flag is set. The loop waits up
     * to 2000 × 5 ms = 10 s for it to finish. The looper is then idled again so the posted view
     * update is applied before reading.
     */
    private View send(Intent broadcast) throws InterruptedException {
        context.sendBroadcast(broadcast.setComponent(new ComponentName(context, B24NewsWidget.class)));
        shadowMainLooper().idle();
        AtomicBoolean updating = ReflectionHelpers.getStaticField(B24NewsWidget.class, "UPDATING");
        for (int i = 0; i < 2000 && updating.get(); i++) Thread.sleep(5);
        shadowMainLooper().idle();
        return shadowOf(widgets).getViewFor(ID);
    }

    /**
     * Collects the texts of the visible views among the three story slots, the empty message and
     * the status line, in that order.
     */
    private static List<String> shown(View widget) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.widget_story1, R.id.widget_story2, R.id.widget_story3, R.id.widget_empty, R.id.widget_updated}) {
            TextView view = widget.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return texts;
    }

    @Test
    public void updateFetchesAndShowsThreeTappableStories() throws Exception {
        feed(200, card(article(1), "") + card(article(2), "") + card(article(3), "") + card(article(4), ""));
        List<String> texts = shown(place(300, null));
        assertEquals(List.of("Titel 1", "Titel 2", "Titel 3"), texts.subList(0, 3));
        // The status line shows the fetch time as "Stand dd.MM. HH:mm".
        assertTrue(texts.get(3), texts.get(3).matches("Stand \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d"));
        // Each story slot carries its own click intent, which opens MainActivity with the article
        // id, title and the "open" action.
        shadowOf(widgets).getViewFor(ID).findViewById(R.id.widget_story2).performClick();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(List.of("2", "Titel 2", "open"), List.of(opened.getStringExtra("b24_article_id"), opened.getStringExtra("b24_title"), opened.getStringExtra("b24_action")));
    }

    @Test
    public void failedFetchKeepsTheHeadlinesAndRefreshIsThrottled() throws Exception {
        feed(503, "");
        // With a failed fetch and nothing cached, only the empty message and the offline status
        // are shown.
        assertEquals(List.of("Keine Verbindung. Tippe auf Aktualisieren.", "Nachrichten aus deiner Region · offline"), shown(place(160, null)));
        String cached = "[{\"id\":\"5\",\"title\":\"Alt 5\"},{\"id\":\"6\",\"title\":\"Alt 6\"}]";
        longAgo();
        assertEquals(List.of("Alt 5", "Alt 6", "Nachrichten aus deiner Region · offline"), shown(place(220, cached)));
        // This third update falls within the throttle, so it does not fetch: the fetch count stays
        // at 2 and the status drops the offline marker. At height 160 only one cached story fits.
        assertEquals(List.of("Alt 5", "Nachrichten aus deiner Region"), shown(place(160, cached)));
        assertEquals(2, fetches.get());
        longAgo();
        send(new Intent(B24NewsWidget.REFRESH));
        assertEquals(3, fetches.get());
    }

    /** Moves the last refresh attempt out of the 15 s throttle. */
    private void longAgo() {
        context.getSharedPreferences("b24_widget", 0).edit().putLong("attempt", 0).commit();
    }

    @Test
    public void parserKeepsAtMostThreeSafeArticleLinks() {
        // Of these cards, the parser rejects a foreign host, plain http, an explicit port, a
        // missing id, an id with a leading zero and a repeated id. It accepts a relative link,
        // which takes its category from the card's span; cards without one default to
        // "Nachrichten". Parsing stops after three stories, so article 9 is dropped.
        String html = card(article(1), "") + card("https://evil.example/?page=article&id=2", "")
            + card("http://lokalnews.example/?page=article&id=3", "") + card("https://lokalnews.example:443/?page=article&id=4", "")
            + card("https://lokalnews.example/?page=article", "")
            + card("https://lokalnews.example/?page=article&id=06", "")
            + card(article(1), "") + card("/?page=article&id=7", "<span class='category'>Sport</span>")
            + card(article(8), "") + card(article(9), "");
        List<String> found = new ArrayList<>();
        for (B24HeadlineParser.Headline story : B24HeadlineParser.parse(html)) found.add(story.id + " " + story.title + " " + story.category);
        assertEquals(List.of("1 Titel 1 Nachrichten", "7 Titel 7 Sport", "8 Titel 8 Nachrichten"), found);
    }
}
