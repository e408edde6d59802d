/*
 * Exercises the B24ReaderTools plugin through the PageTest helpers, which call a plugin method and
 * return its data or error message, and which record the events a page listener receives. The
 * read-aloud tests drive the Robolectric text-to-speech shadow by hand, firing its init and
 * progress callbacks and checking what was spoken. The offline tests run against a local HTTP
 * server whose handler decides each response. The last test calls B24OfflineTransfer.download
 * directly on a temporary folder to cover every way a partial download can resume or restart.
 */
package tv.fennerio.preview;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class ReaderTest extends PageTest {
    private static final String READER = "B24ReaderTools";
    private static final String IMAGE = "https://regional-news.example/bild.png";

    /**
     * Launches the activity and idles the main looper so the plugin can create its engine. The
     * engine is returned before any init callback, so the voice still reports not ready.
     */
    private TextToSpeech engine() throws Exception {
        launch();
        shadowMainLooper().idle();
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * German must be available and init must report success before speech is accepted; until then
     * speak fails with the German-voice message.
     */
    private static void german(TextToSpeech tts) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Flattens each playback event to "state position" so a whole event sequence can be compared
     * as one list.
     */
    private List<String> states(String playback) throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject event : events(playback)) states.add(event.getString("state") + " " + event.getInt("position"));
        return states;
    }

    @Test
    public void readAloudSpeaksInChunksAndResumesFromTheLastWord() throws Exception {
        TextToSpeech tts = engine();
        assertFalse(data(READER, "voiceState", "{}").getBoolean("ready"));
        german(tts);
        assertTrue(data(READER, "voiceState", "{}").getBoolean("ready"));
        String playback = listen(READER, "playback");
        // The text is 1202 characters up to and including the sentence break, then 2000 characters
        // of words, for 3202 in total. The split asserted next falls right after ". ".
        String text = "a".repeat(1200) + ". " + "wort ".repeat(400);
        data(READER, "speak", new JSONObject().put("text", text).toString());
        assertEquals(List.of(text.substring(0, 1202), text.substring(1202)), shadowOf(tts).getSpokenTextList());
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        // The plugin's "active" field holds the current utterance id, which lets the callback be
        // matched to it. A range starting at 100 in the second chunk maps to absolute position
        // 1202 + 100 = 1302.
        progress.onRangeStart(ReflectionHelpers.getField(activity.getBridge().getPlugin(READER).getInstance(), "active"), 100, 104, 0);
        // Pausing keeps the last reported word position, 1302, and resume speaks again from there.
        // That is why the last spoken text starts at index 1302.
        data(READER, "pause", "{}");
        data(READER, "resume", "{}");
        assertEquals(text.substring(1302), shadowOf(tts).getLastSpokenText());
        assertEquals(List.of("playing 0", "playing 1202", "ended 3202", "progress 1302", "paused 1302", "playing 1302", "ended 3202"), states(playback));
    }

    @Test
    public void readAloudControlsAndRejections() throws Exception {
        TextToSpeech tts = engine();
        assertTrue(error(READER, "speak", "{text: 'Hallo'}").startsWith("Die deutsche Android-Sprachausgabe"));
        german(tts);
        // A text of 120001 characters is rejected, so the plugin enforces a length limit below
        // that.
        assertTrue(error(READER, "speak", "{text: '" + "x".repeat(120_001) + "'}").startsWith("Dieser Artikel kann"));
        assertEquals("Keine Wiedergabe zum Fortsetzen.", error(READER, "resume", "{}"));
        assertEquals("Keine Wiedergabe aktiv.", error(READER, "seekSpeech", "{seconds: 5}"));
        // 200 words of five characters each make a text of 1000 characters. The sleep-timer pause
        // below reports 1000.
        String text = "wort ".repeat(200);
        data(READER, "speak", "{text: '" + text + "'}");
        data(READER, "speechSettings", "{rate: 3}");
        data(READER, "seekSpeech", "{seconds: -20}");
        // 15 s at the clamped rate 1.6: 456 characters back, at the space before a word.
        assertEquals(text.substring(544), shadowOf(tts).getLastSpokenText());
        String playback = listen(READER, "playback");
        // Setting the timer to 0 minutes cancels the one-minute timer, so the two idle minutes
        // that follow produce no event. The second timer does fire and pauses playback. Only its
        // pause and the stop show up in the recorded states.
        data(READER, "sleepTimer", "{minutes: 1}");
        data(READER, "sleepTimer", "{minutes: 0}");
        shadowMainLooper().idleFor(Duration.ofMinutes(2));
        data(READER, "sleepTimer", "{minutes: 1}");
        shadowMainLooper().idleFor(Duration.ofMinutes(2));
        data(READER, "stop", "{}");
        assertEquals(List.of("paused 1000", "stopped 0"), states(playback));
    }

    /**
     * Builds the saveOffline request with unquoted keys and single quotes. The request is parsed
     * leniently, so it need not be strict JSON.
     */
    private static String save(String id, String images, boolean wifiOnly) {
        return "{id: '" + id + "', article: {title: 'Artikel " + id + "'}, images: " + images + ", wifiOnly: " + wifiOnly + "}";
    }

    @Test
    public void offlineArticlesAreSavedListedAndRemoved() throws Exception {
        launch();
        network(TRANSPORT_WIFI);
        byte[] image = png(6, 6);
        serve(exchange -> respond(exchange, 200, "image/png", image));
        String progress = listen(READER, "downloadProgress");
        // Two image URLs that differ only by query are stored as separate files, numbered by their
        // position in the list. The second one therefore becomes image-1.png.
        JSONObject entry = data(READER, "saveOffline", save("12", "['" + IMAGE + "', '" + IMAGE + "?2']", true));
        assertEquals("Artikel 12", entry.getJSONObject("article").getString("title"));
        File stored = new File(context.getFilesDir(), "b24-offline/12/image-1.png");
        assertEquals("file://" + stored.getPath(), entry.getJSONObject("images").getString(IMAGE + "?2"));
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
        // The entry's byte count sums both downloaded files, and one downloadProgress event
        // arrives per image.
        assertEquals(2 * image.length, entry.getLong("bytes"));
        assertEquals(2, events(progress).size());
        assertEquals("12", data(READER, "offlineIndex", "{}").getJSONArray("entries").getJSONObject(0).getString("id"));
        data(READER, "removeOffline", "{id: '12'}");
        assertEquals(0, data(READER, "offlineIndex", "{}").getJSONArray("entries").length());
    }

    @Test
    public void saveOfflineRules() throws Exception {
        launch();
        // On a cellular network, a save that asks for Wi-Fi only is refused with the waiting
        // message instead of downloading.
        network(TRANSPORT_CELLULAR);
        // The "/langsam" handler declares 40000 bytes but sends only half before it signals
        // "started". It then blocks until the test has cancelled, so cancellation is guaranteed to
        // happen mid-download.
        CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/weiter")) exchange.getResponseHeaders().set("Location", "https://news.example/bild.png");
            if (path.equals("/langsam")) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, 40_000);
                exchange.getResponseBody().write(new byte[20_000]);
                exchange.getResponseBody().flush();
                started.countDown();
                try { cancelled.await(); } catch (InterruptedException ignored) {}
                exchange.getResponseBody().write(new byte[20_000]);
                exchange.close();
                return;
            }
            respond(exchange, path.equals("/weiter") ? 302 : 200, path.equals("/seite") ? "text/html" : "image/png", png(2, 2));
        });
        // Each rejection below isolates one rule: an id with a leading zero, an image host other
        // than regional-news.example, a non-image content type, and a redirect to another host.
        assertEquals("Ungültiger Artikel.", error(READER, "saveOffline", save("012", "[]", false)));
        assertEquals("Unzulässige Bildquelle.", error(READER, "saveOffline", save("1", "['https://news.example/a.png']", false)));
        assertEquals("Nicht unterstütztes Bildformat.", error(READER, "saveOffline", save("2", "['https://regional-news.example/seite']", false)));
        assertEquals("Unzulässige Weiterleitung.", error(READER, "saveOffline", save("3", "['https://regional-news.example/weiter']", false)));
        assertTrue(error(READER, "saveOffline", save("4", "['" + IMAGE + "']", true)).startsWith("Warte auf WLAN. Bereits"));
        // Twenty-one images exceed the per-article limit.
        assertTrue(error(READER, "saveOffline", save("5", "['" + (IMAGE + "','").repeat(20) + IMAGE + "']", false)).startsWith("Dieser Beitrag enthält"));
        // send starts the call without waiting. await then collects its result after the cancel,
        // which turns the interrupted download into "Download pausiert.".
        String running = send(READER, "saveOffline", new JSONObject(save("6", "['https://regional-news.example/langsam']", false)));
        started.await();
        data(READER, "cancelOffline", "{id: '6'}");
        cancelled.countDown();
        assertEquals("Download pausiert.", error(await(running)));
        // Thirty existing folders fill the offline limit, so a new id 31 is refused. Id 30, whose
        // folder already exists, is still accepted.
        for (int id = 1; id <= 30; id++) new File(context.getFilesDir(), "b24-offline/" + id).mkdirs();
        assertTrue(error(READER, "saveOffline", save("31", "[]", false)).startsWith("Bis zu 30 Offline-Artikel"));
        data(READER, "saveOffline", save("30", "[]", false));
        data(READER, "clearOffline", "{}");
        assertEquals(0, new File(context.getFilesDir(), "b24-offline").list().length);
    }

    @Test
    public void partialDownloadResumesWhenItsTagStillMatches() throws Exception {
        byte[] image = png(30, 30);
        int half = image.length / 2;
        String[] answer = new String[1];
        serve(exchange -> {
            Headers request = exchange.getRequestHeaders(), response = exchange.getResponseHeaders();
            // The handler treats a request as a resume only when it asks for the second half and
            // sends If-Range with "v1", the tag stored beside the part file.
            boolean resume = ("bytes=" + half + "-").equals(request.getFirst("Range")) && "\"v1\"".equals(request.getFirst("If-Range"));
            response.set("ETag", answer[0].endsWith("v2") ? "\"v2\"" : "\"v1\"");
            response.set("Content-Range", "bytes " + half + "-" + (image.length - 1) + "/" + image.length);
            // In each mode the download must end with the complete image. "206 v1" appends the
            // second half to a correct first half. "200" ignores the range. "416" refuses the
            // range. "206 v2" reports a changed tag.
            boolean partial = resume && answer[0].startsWith("206");
            if (resume && answer[0].equals("416")) respond(exchange, 416, "image/png", new byte[0]);
            else respond(exchange, partial ? 206 : 200, "image/png", partial ? Arrays.copyOfRange(image, half, image.length) : image);
        });
        File folder = Files.createTempDirectory("offline").toFile();
        for (String mode : new String[]{"206 v1", "200", "416", "206 v2"}) {
            answer[0] = mode;
            // Only the "206 v1" mode writes the real first half into the part file; the other
            // modes write zeros. A correct result in those modes therefore shows that the stale
            // part was discarded and the whole image was fetched again.
            Files.write(new File(folder, "image-0.part").toPath(), Arrays.copyOf(mode.equals("206 v1") ? image : new byte[image.length], half));
            Files.write(new File(folder, "image-0.etag").toPath(), "\"v1\"".getBytes());
            assertEquals("image-0.png", B24OfflineTransfer.download(IMAGE, folder, 0, Long.MAX_VALUE, written -> {}));
            assertArrayEquals(mode, image, Files.readAllBytes(new File(folder, "image-0.png").toPath()));
            // Deleting the finished file makes each mode start from its part file alone.
            new File(folder, "image-0.png").delete();
        }
    }
}
