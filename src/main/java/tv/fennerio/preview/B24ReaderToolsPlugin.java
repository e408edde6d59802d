/*
 * Capacitor plugin with two independent jobs: reading article text aloud through the Android
 * German text-to-speech voice, and storing articles with their images on the device for offline
 * reading. Playback state is changed on the UI thread, and every new utterance gets a fresh id in
 * active so that callbacks from stopped or replaced utterances are ignored. Long text is spoken in
 * chunks of up to 3000 characters, and each finished chunk starts the next one. Offline saves,
 * listing and deletion all run on one background thread. A save is staged in work-<id> and renamed
 * into place only when complete, with the previous copy kept as old-<id> until the swap succeeds.
 */
package tv.fennerio.preview;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Lokales Vorlesen und offline gespeicherte Artikel. */
@CapacitorPlugin(name = "B24ReaderTools")
public class B24ReaderToolsPlugin extends Plugin {
  private TextToSpeech tts; private AudioManager audio; private AudioFocusRequest focus;
  private volatile boolean ready = false, paused = false;
  /**
   * offset is where the current chunk starts in text, chunkEnd is where it ends, and position is
   * the last spoken character index, which is where pause, seek and rate changes resume. serial
   * only grows, so every id written to active is new.
   */
  private String text = ""; private volatile String active = ""; private volatile int offset = 0, position = 0, chunkEnd = 0; private int serial = 0;
  private long lastProgress = 0; private float speechRate = 1f;
  /**
   * Posted on the main looper, so the sleep timer pauses on the same thread as the plugin methods.
   */
  private final Handler sleepHandler = new Handler(Looper.getMainLooper()); private final Runnable sleepAction = this::pauseSpeech;
  /**
   * cancelled is written by cancelOffline on the calling thread and read during downloads on the
   * files thread. The single-thread executor runs saves and deletions one at a time.
   */
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet(); private final ExecutorService files = Executors.newSingleThreadExecutor();

  @Override public void load() { getActivity().runOnUiThread(() -> {
    audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // ready stays false if the engine fails to start or has no German voice data, and speak and
    // resume reject until it is true.
    tts = new TextToSpeech(getContext(), status -> { if (status == TextToSpeech.SUCCESS) { int voice = tts.setLanguage(Locale.GERMANY); ready = voice != TextToSpeech.LANG_MISSING_DATA && voice != TextToSpeech.LANG_NOT_SUPPORTED; } });
    tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) { if (id.equals(active)) emit("playing"); }
      // onDone arrives on a TTS thread, so the check and the next chunk run on the UI thread. A
      // paused or replaced utterance no longer matches active, so it does not advance.
      @Override public void onDone(String id) { getActivity().runOnUiThread(() -> { if (id.equals(active) && !paused) { position = chunkEnd; if (position < text.length()) speakFrom(position); else { emit("ended"); releaseFocus(); } } }); }
      @Override public void onError(String id) { if (id.equals(active)) { emit("error"); releaseFocus(); } }
      // start is relative to the current chunk, so offset is added: a word at 40 in a chunk
      // beginning at 3000 gives position 3040. Progress events go out at most once every 200 ms.
      @Override public void onRangeStart(String id, int start, int end, int frame) { if (id.equals(active)) { position = offset + start; if (SystemClock.elapsedRealtime() - lastProgress > 200) { lastProgress = SystemClock.elapsedRealtime(); emit("progress"); } } }
    });
  }); }

  private void emit(String state) { JSObject data = new JSObject(); data.put("state", state); data.put("position", position); data.put("total", text.length()); notifyListeners("playback", data); }

  /**
   * Returns true without a request when load has not yet set audio. Any earlier request is
   * abandoned first, so at most one request is held. A negative focus change means focus was lost,
   * and playback then pauses.
   */
  private boolean acquireFocus() {
    if (audio == null) return true;
    releaseFocus();
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change -> { if (change < 0) getActivity().runOnUiThread(this::pauseSpeech); }).build();
    return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }
  private void releaseFocus() { if (audio != null && focus != null) { audio.abandonAudioFocusRequest(focus); focus = null; } }

  private void speakFrom(int start) {
    // The start is clamped into the text. For a 10000-character text spoken from 0, chunkEnd is
    // first 3000.
    offset = Math.max(0, Math.min(start, text.length())); chunkEnd = Math.min(text.length(), offset + 3000);
    // If the last ". " before 3000 is at 2850, which lies beyond offset + 1000, the chunk ends at
    // 2852, after the space. With no such break, the hard cut at 3000 stays.
    if (chunkEnd < text.length()) { int sentence = text.lastIndexOf(". ", chunkEnd); if (sentence > offset + 1000) chunkEnd = sentence + 2; }
    tts.setSpeechRate(speechRate); active = "b24-read-" + (++serial);
    // When the start is already at the end of the text, nothing is spoken and playback counts as
    // ended.
    if (offset >= chunkEnd) { emit("ended"); releaseFocus(); return; }
    if (tts.speak(text.substring(offset, chunkEnd), TextToSpeech.QUEUE_FLUSH, new Bundle(), active) == TextToSpeech.ERROR) { emit("error"); releaseFocus(); }
  }

  private void pauseSpeech() {
    // active is changed before stop so the stopped utterance's callbacks are ignored. position
    // keeps the last reported word, so resume continues from there.
    if (text.isEmpty() || paused) return; paused = true; active = "paused-" + (++serial); tts.stop(); releaseFocus(); emit("paused");
  }

  @PluginMethod public void voiceState(PluginCall call) { JSObject data = new JSObject(); data.put("ready", ready); call.resolve(data); }
  @PluginMethod public void speak(PluginCall call) { getActivity().runOnUiThread(() -> {
    if (!ready) { call.reject("Die deutsche Android-Sprachausgabe ist noch nicht bereit. Prüfe die Spracheinstellungen und versuche es erneut."); return; }
    String value = call.getString("text", ""); if (value.trim().isEmpty() || value.length() > 120_000) { call.reject("Dieser Artikel kann nicht vorgelesen werden."); return; }
    if (!acquireFocus()) { call.reject("Die Audioausgabe ist gerade belegt."); return; }
    // The old utterance's id is retired before stopping it, so its onDone cannot start a chunk
    // from the new text.
    active = "replacing-" + (++serial); tts.stop(); text = value; position = 0; paused = false; speakFrom(0); call.resolve();
  }); }
  @PluginMethod public void pause(PluginCall call) { getActivity().runOnUiThread(() -> { pauseSpeech(); call.resolve(); }); }
  @PluginMethod public void resume(PluginCall call) { getActivity().runOnUiThread(() -> { if (!ready || text.isEmpty()) { call.reject("Keine Wiedergabe zum Fortsetzen."); return; } if (!acquireFocus()) { call.reject("Die Audioausgabe ist gerade belegt."); return; } paused = false; speakFrom(position); call.resolve(); }); }
  @PluginMethod public void stop(PluginCall call) { getActivity().runOnUiThread(() -> { active = "stopped-" + (++serial); if (tts != null) tts.stop(); releaseFocus(); text = ""; position = 0; paused = false; emit("stopped"); call.resolve(); }); }
  /**
   * The rate is clamped to 0.7–1.6. Running speech is restarted from position because the new rate
   * is only applied in speakFrom.
   */
  @PluginMethod public void speechSettings(PluginCall call) { getActivity().runOnUiThread(() -> { speechRate = Math.max(0.7f, Math.min(1.6f, call.getFloat("rate", 1f))); if (!paused && !text.isEmpty()) { active = "rate-" + (++serial); tts.stop(); speakFrom(position); } call.resolve(); }); }
  @PluginMethod public void seekSpeech(PluginCall call) { getActivity().runOnUiThread(() -> {
    if (text.isEmpty()) { call.reject("Keine Wiedergabe aktiv."); return; }
    // With position 500, seconds 10 and rate 1, the target is 500 + 190 = 690, clamped to the last
    // character, then moved back to the preceding whitespace.
    int seconds = Math.max(-15, Math.min(15, call.getInt("seconds", 0)));
    // Etwa 19 Zeichen pro Sekunde bei normaler Geschwindigkeit, dann zurück bis zum Wortanfang.
    int index = Math.max(0, Math.min(text.length() - 1, position + Math.round(seconds * 19f * speechRate)));
    while (index > 0 && index < text.length() - 1 && !Character.isWhitespace(text.charAt(index))) index--;
    // While paused only position moves, and resume later starts there. The progress event reports
    // the new spot in both cases.
    position = index; active = "seek-" + (++serial); tts.stop(); if (!paused) speakFrom(position); emit("progress"); call.resolve();
  }); }
  /**
   * Each call replaces the earlier timer. A value of 0 only cancels it, and values are capped at
   * 120 minutes.
   */
  @PluginMethod public void sleepTimer(PluginCall call) { getActivity().runOnUiThread(() -> { sleepHandler.removeCallbacks(sleepAction); int minutes = Math.max(0, Math.min(120, call.getInt("minutes", 0))); if (minutes > 0) sleepHandler.postDelayed(sleepAction, minutes * 60_000L); call.resolve(); }); }
  /**
   * Marks the id so a running or queued save aborts at its next check. Calling saveOffline for
   * that id again clears the mark.
   */
  @PluginMethod public void cancelOffline(PluginCall call) { try { cancelled.add(id(call)); call.resolve(); } catch (Exception e) { call.reject("Ungültiger Artikel."); } }

  /**
   * Created on first use. An exception is thrown when the folder cannot be made.
   */
  private File root() { File root = new File(getContext().getFilesDir(), "b24-offline"); if (!root.exists() && !root.mkdirs()) throw new IllegalStateException("Offline-Speicher nicht verfügbar."); return root; }
  static boolean safeImageUrl(String value) {
    // Only https URLs on one fixed host, with no user info and only the default or 443 port, pass.
    // Anything that fails to parse returns false.
    try { URI uri = new URI(value); return "https".equals(uri.getScheme()) && "regional-news.example".equalsIgnoreCase(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443); }
    catch (Exception e) { return false; }
  }
  /**
   * Accepts 1 to 18 digits with no leading zero, so an id can only name a folder directly under
   * root and never a path.
   */
  private String id(PluginCall call) { String value = call.getString("id", ""); if (!value.matches("[1-9][0-9]{0,17}")) throw new IllegalArgumentException("Ungültiger Artikel."); return value; }
  /**
   * Deletes depth-first, because a directory must be empty before delete succeeds. A file that
   * does not exist is skipped.
   */
  private void remove(File file) throws IOException { if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) remove(child); } if (file.exists() && !file.delete()) throw new IOException("Datei konnte nicht entfernt werden."); }

  @PluginMethod public void saveOffline(PluginCall call) { cancelled.remove(call.getString("id", "")); files.execute(() -> {
    try {
      // Only finished, all-digit folders count toward the limit, and re-saving an article that
      // already exists is always allowed.
      String key = id(call); boolean wifiOnly = call.getBoolean("wifiOnly", false); File store = root(); File folder = new File(store, key); File[] current = store.listFiles(file -> file.isDirectory() && file.getName().matches("[1-9][0-9]*"));
      if (!folder.exists() && current != null && current.length >= 30) throw new IOException("Bis zu 30 Offline-Artikel sind möglich. Entferne zuerst einen älteren Beitrag.");
      JSObject article = call.getObject("article", new JSObject()); byte[] articleBytes = article.toString().getBytes(StandardCharsets.UTF_8); if (articleBytes.length > 1_048_576) throw new IOException("Der Artikel ist zu groß für die Offline-Ablage.");
      JSArray images = call.getArray("images", new JSArray()); if (images.length() > 20) throw new IOException("Dieser Beitrag enthält mehr als 20 Bilder. Öffne ihn bitte online.");
      // A staging folder from an earlier attempt is kept only when its sources.json matches the
      // current image list exactly. Otherwise it is deleted and started again.
      File work = new File(store, "work-" + key); if (work.exists()) { File source = new File(work, "sources.json"); if (!source.isFile() || !new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).equals(images.toString())) remove(work); }
      if (!work.exists() && !work.mkdirs()) throw new IOException("Speicher nicht verfügbar.");
      Files.write(new File(work, "sources.json").toPath(), images.toString().getBytes(StandardCharsets.UTF_8));
      // One 60-second deadline covers all images together, not each image.
      JSONObject names = new JSONObject(); long total = 0; long deadline = SystemClock.elapsedRealtime() + 60_000L;
      for (int index = 0; index < images.length(); index++) {
        // The check handed to the download throws to abort it when the save was cancelled or the
        // allowed network is gone. The staging folder is left in place.
        String url = images.getString(index); String file = B24OfflineTransfer.download(url, work, index, deadline, bytes -> {
          if (cancelled.contains(key)) throw new IOException("Download pausiert.");
          if (!B24AppToolsPlugin.usableNetwork(getContext(), wifiOnly)) throw new IOException(wifiOnly ? "Warte auf WLAN. Bereits geladene Bilder bleiben erhalten." : "Verbindung unterbrochen. Du kannst den Download fortsetzen.");
        }); JSObject progress = new JSObject(); progress.put("id", key); progress.put("done", index + 1); progress.put("total", images.length()); notifyListeners("downloadProgress", progress); total += new File(work, file).length();
        // The 40 MB limit is checked after each image has been written, counting all images so
        // far.
        if (total > 40L * 1024L * 1024L) throw new IOException("Der Beitrag benötigt mehr als 40 MB."); names.put(url, file);
      }
      // Checked again because a cancel can arrive after the last image finishes.
      if (cancelled.contains(key)) throw new IOException("Download pausiert.");
      JSONObject manifest = new JSONObject(); manifest.put("id", key); manifest.put("article", article); manifest.put("files", names); manifest.put("bytes", total); manifest.put("savedAt", System.currentTimeMillis());
      Files.write(new File(work, "manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
      // The previous copy is moved aside rather than deleted, so a failed rename below can put it
      // back.
      File old = new File(store, "old-" + key); if (old.exists()) remove(old); if (folder.exists() && !folder.renameTo(old)) throw new IOException("Vorheriger Stand konnte nicht gesichert werden.");
      // A leftover backup is only cleanup, so a failure to delete it does not fail a save that has
      // already succeeded.
      if (work.renameTo(folder)) { if (old.exists()) try { remove(old); } catch (IOException ignored) {} call.resolve(entry(folder)); }
      else { if (old.exists()) old.renameTo(folder); throw new IOException("Speicherung konnte nicht abgeschlossen werden."); }
    } catch (Exception e) { call.reject(e.getMessage() == null ? "Offline-Speichern fehlgeschlagen." : e.getMessage()); }
  }); }

  private JSObject entry(File folder) throws Exception { JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(folder, "manifest.json").toPath()), StandardCharsets.UTF_8)); JSONObject names = manifest.getJSONObject("files"); JSONObject sources = new JSONObject(); Iterator<String> keys = names.keys(); while (keys.hasNext()) { String url = keys.next(); File image = new File(folder, names.getString(url)); if (!image.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !image.isFile()) throw new IOException("Offline-Bild fehlt."); sources.put(url, Uri.fromFile(image).toString()); } manifest.put("images", sources); manifest.remove("files"); return JSObject.fromJSONObject(manifest); }

  @PluginMethod public void offlineIndex(PluginCall call) { files.execute(() -> {
    // Only all-digit folders are listed, so work- and old- folders are skipped. An entry that
    // cannot be read is left out instead of failing the whole index.
    try { JSArray result = new JSArray(); File[] folders = root().listFiles(file -> file.isDirectory() && file.getName().matches("[1-9][0-9]*")); if (folders != null) for (File folder : folders) { try { result.put(entry(folder)); } catch (Exception ignored) {} } JSObject data = new JSObject(); data.put("entries", result); call.resolve(data); }
    catch (Exception e) { call.reject("Offline-Ablage konnte nicht gelesen werden."); }
  }); }
  /**
   * The staging folder is removed too, so a later save of this id starts with nothing.
   */
  @PluginMethod public void removeOffline(PluginCall call) { files.execute(() -> { try { String key = id(call); remove(new File(root(), key)); remove(new File(root(), "work-" + key)); call.resolve(); } catch (Exception e) { call.reject("Offline-Artikel konnte nicht entfernt werden."); } }); }
  /**
   * Removes everything under root, including unfinished staging folders and backups.
   */
  @PluginMethod public void clearOffline(PluginCall call) { files.execute(() -> { try { File[] children = root().listFiles(); if (children != null) for (File child : children) remove(child); call.resolve(); } catch (Exception e) { call.reject("Nicht alle Offline-Dateien konnten entfernt werden."); } }); }

  /**
   * The executor stops taking new work. The TTS engine is released on the UI thread after active
   * is retired.
   */
  @Override protected void handleOnDestroy() { files.shutdown(); sleepHandler.removeCallbacks(sleepAction); getActivity().runOnUiThread(() -> { active = "destroyed"; releaseFocus(); if (tts != null) { tts.stop(); tts.shutdown(); } }); }
  /**
   * Reading pauses whenever the app goes to the background.
   */
  @Override protected void handleOnPause() { getActivity().runOnUiThread(this::pauseSpeech); }
}
