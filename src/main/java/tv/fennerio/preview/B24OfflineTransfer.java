/*
 * Downloads one image into a directory as image-<index>.<ext>, and resumes an interrupted transfer
 * from a .part file guarded by a stored ETag. An image already saved under any supported extension
 * is returned without any network call. Each request follows up to four redirects, checking each
 * target with B24ReaderToolsPlugin.safeImageUrl, and honours an elapsedRealtime deadline and a
 * caller callback that can abort. Two outer attempts let a stale partial be discarded and the
 * download restarted from zero.
 */
package tv.fennerio.preview;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class B24OfflineTransfer {
    /**
     * Called with the number of bytes held so far; throwing an IOException aborts the download.
     */
    interface Check { void run(long written) throws IOException; }
    /**
     * Returns only the saved file's name, not its path, within the given directory.
     */
    static String download(
            String imageUrl,
            File directory,
            int index,
            long deadline,
            Check check) throws IOException {
        if (!B24ReaderToolsPlugin.safeImageUrl(imageUrl)) {
            throw new IOException("Unzulässige Bildquelle.");
        }
        String base = "image-" + index;
        for (String extension : new String[]{"jpg", "png", "webp", "gif"}) {
            File cached = new File(directory, base + "." + extension);
            if (cached.isFile() && cached.length() > 0) return cached.getName();
        }
        File partial = new File(directory, base + ".part");
        File validator = new File(directory, base + ".etag");
        for (int attempts = 0; attempts < 2; attempts++) {
            URL requested = new URL(imageUrl);
            HttpURLConnection connection = null;
            try {
                // A resume happens only when both the partial file and its ETag exist; otherwise
                // the download starts at byte 0.
                long resume = partial.isFile() && validator.isFile() ? partial.length() : 0;
                String existingTag = resume > 0
                        ? new String(Files.readAllBytes(validator.toPath()), StandardCharsets.UTF_8)
                        : "";
                for (int redirects = 0; redirects < 4; redirects++) {
                    // Gives the caller a chance to cancel before every request, including each
                    // redirect hop.
                    check.run(resume);
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Download pausiert. Tippe auf Fortsetzen.");
                    connection = (HttpURLConnection) requested.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(6_000);
                    connection.setReadTimeout(10_000);
                    connection.setRequestProperty("User-Agent", "Fennerio-App/2.3.0");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (resume > 0) {
                        // If-Range makes the server send the full file with 200 instead of 206
                        // when its ETag no longer matches the stored one.
                        connection.setRequestProperty("Range", "bytes=" + resume + "-");
                        connection.setRequestProperty("If-Range", existingTag);
                    }
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null) throw new IOException("Bildweiterleitung fehlt.");
                        // Relative Location values are resolved against the current URL before the
                        // safety check.
                        requested = new URL(requested, location);
                        if (!B24ReaderToolsPlugin.safeImageUrl(requested.toString())) {
                            throw new IOException("Unzulässige Weiterleitung.");
                        }
                        continue;
                    }
                    // Stale partial download: discard it and start the next attempt from scratch
                    if (status == 416) {
                        Files.deleteIfExists(partial.toPath());
                        Files.deleteIfExists(validator.toPath());
                        break;
                    }
                    // A 206 counts as a resume only when Content-Range starts at the local length.
                    // For example, with 1000 bytes on disk, "bytes 1000-1999/5000" is accepted.
                    boolean resumed = status == 206 && resume > 0 && validRange(
                            connection.getHeaderField("Content-Range"), resume);
                    // A changed ETag on a partial response means the bytes on disk belong to
                    // another version, so both files are dropped and the outer loop retries from
                    // scratch.
                    if (resumed && !existingTag.equals(connection.getHeaderField("ETag"))) {
                        Files.deleteIfExists(partial.toPath());
                        Files.deleteIfExists(validator.toPath());
                        break;
                    }
                    if (status != 200 && !resumed) throw new IOException("Bild konnte nicht fortgesetzt werden.");
                    // A 200 response restarts from zero, and the output stream below then
                    // truncates the partial file instead of appending to it.
                    if (!resumed) resume = 0;
                    String type = Objects.toString(
                            connection.getContentType(), "").split(";")[0].toLowerCase(Locale.ROOT);
                    String extension = type.equals("image/jpeg") ? "jpg"
                            : type.equals("image/png") ? "png"
                            : type.equals("image/webp") ? "webp"
                            : type.equals("image/gif") ? "gif" : null;
                    if (extension == null) throw new IOException("Nicht unterstütztes Bildformat.");
                    String responseTag = connection.getHeaderField("ETag");
                    // Weak, missing or very long ETags are not stored because a weak validator
                    // cannot be used with If-Range. Without a stored tag, the next attempt cannot
                    // resume.
                    if (responseTag == null || responseTag.startsWith("W/") || responseTag.length() >= 500) {
                        Files.deleteIfExists(validator.toPath());
                    } else Files.write(validator.toPath(), responseTag.getBytes(StandardCharsets.UTF_8));
                    long received = resume;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(partial, resumed)) {
                        byte[] buffer = new byte[16_384];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            received += read;
                            // The 8 MiB cap counts the bytes resumed from disk as well as the new
                            // ones.
                            if (received > 8_388_608) throw new IOException("Ein Bild ist größer als 8 MB.");
                            if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Download pausiert. Tippe auf Fortsetzen.");
                            check.run(received);
                            output.write(buffer, 0, read);
                        }
                    }
                    if (received == 0) throw new IOException("Leere Bilddatei.");
                    long expected = connection.getContentLengthLong();
                    // Content-Length covers only this response, so it is compared with the new
                    // bytes. After resuming from 1000 with a length of 1000, received must reach
                    // 2000. A value of -1 means the length is unknown and skips the check.
                    if (expected >= 0 && received - resume != expected) {
                        throw new IOException("Bildübertragung unterbrochen.");
                    }
                    File image = new File(directory, base + "." + extension);
                    if (!partial.renameTo(image)) throw new IOException("Bild konnte nicht gespeichert werden.");
                    // After a successful rename the ETag is no longer needed, because the cache
                    // check at the top will find the finished image.
                    Files.deleteIfExists(validator.toPath());
                    return image.getName();
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached after both attempts end without returning, either because redirects ran past
        // four or because a partial was discarded twice.
        throw new IOException("Zu viele Weiterleitungen. Download erneut starten.");
    }

    static boolean validRange(String header, long resumeFrom) {
        if (header == null) return false;
        Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)").matcher(header);
        if (!match.matches()) return false;
        try {
            long start = Long.parseLong(match.group(1));
            long end = Long.parseLong(match.group(2));
            return start == resumeFrom && end >= start && (match.group(3).equals("*")
                    || Long.parseLong(match.group(3)) > end);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
