/*
 * A Capacitor plugin with two calls: saveImage and shareText. saveImage checks a Base64 image and
 * its file name, then decodes it on the bridge's background executor. On Android 10 and later it
 * writes a JPEG into the shared Pictures collection through MediaStore; on older versions it
 * writes to the app cache and opens a share chooser for a FileProvider URI. shareText checks a
 * greeting and opens a text share chooser on the UI thread. Each path ends by resolving or
 * rejecting its call.
 */
package tv.fennerio.preview;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Speichert Weihnachtsbilder (ab Android 10 direkt im MediaStore, davor über einen
 * Teilen-Dialog mit FileProvider-URI) und teilt Weihnachtsgrüße als Text.
 */
@CapacitorPlugin(name = "B24Advent")
public class B24AdventPlugin extends Plugin {

    private static final int MAX_ENCODED_IMAGE_LENGTH = 7000000;

    @PluginMethod
    public void saveImage(final PluginCall call) {
        final String data = call.getString("data", "");
        // The length of the encoded string is checked before decoding, so oversized payloads are
        // rejected without allocating the decoded bytes.
        if (data.length() > MAX_ENCODED_IMAGE_LENGTH) {
            call.reject("Bilddatei zu groß.");
            return;
        }
        // The default name is used when the caller passes none. For example, "Gruß Nr1.jpg"
        // becomes "Gru__Nr1.jpg", because ß and the space are not in the allowed set.
        String requestedName = call.getString("name", "Nordlicht-Weihnachten.jpg");
        // Sanitize
        final String safeName = requestedName.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Any name not ending exactly in ".jpg" (for example ".JPG" or ".jpeg") falls back to the
        // default.
        final String fileName = safeName.endsWith(".jpg") ? safeName : "Nordlicht-Weihnachten.jpg";

        // The decoding and file work run off the calling thread, and the call is answered from
        // inside this task.
        getBridge().execute(() -> {
            Bitmap bitmap = null;
            // Both variables are declared outside the try so that the catch can delete a partly
            // written entry and the finally can free the bitmap.
            Uri savedUri = null;
            try {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Only the header is read here. An undecodable or empty payload leaves the bounds
                // at -1, and an image such as 3000x2000 is over the 2400 limit; both end in the
                // generic rejection.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2400 || bounds.outHeight > 2400) {
                    throw new IOException();
                }
                // The full decode happens only after the size check passes, and it returns null
                // for data it cannot decode.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore-Eintrag unter Pictures/, bis zum Abschluss als "pending" markiert.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Nordlicht");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    // If the insert returns null, savedUri stays null, so the catch has no entry
                    // to delete.
                    savedUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (savedUri == null) throw new IOException();
                    OutputStream stream = null;
                    try {
                        stream = getContext().getContentResolver().openOutputStream(savedUri);
                        // Quality 94 is on the JPEG scale of 0 to 100, and compress returns false
                        // when it fails.
                        if (stream == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 94, stream)) {
                            throw new IOException();
                        }
                    } finally {
                        // The stream is closed before the pending flag is cleared, and before the
                        // catch deletes the entry on failure.
                        if (stream != null) stream.close();
                    }
                    ContentValues release = new ContentValues();
                    release.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // Clearing the pending flag makes the finished image visible to other apps.
                    getContext().getContentResolver().update(savedUri, release, null, null);
                    JSObject result = new JSObject();
                    result.put("saved", true);
                    call.resolve(result);
                    // This return skips the older-device path, and the finally still frees the
                    // bitmap.
                    return;
                }

                // Vor Android 10: App-eigener Cache -> content://-Share-Sheet.
                File dir = new File(getContext().getCacheDir(), "b24-share");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                // A file with the same name from an earlier call is overwritten.
                final File file = new File(dir, fileName);
                try (OutputStream stream = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, stream)) throw new IOException();
                }
                final Uri shared = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                // The chooser must start on the UI thread, so on this path the call is resolved or
                // rejected there and not in the background task.
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, shared)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(Intent.createChooser(share, "Weihnachtsbild speichern oder teilen"));
                        call.resolve();
                    } catch (Exception exception) {
                        call.reject("Keine passende App zum Speichern gefunden.");
                    }
                });
            } catch (Exception exception) {
                if (savedUri != null) getContext().getContentResolver().delete(savedUri, null, null);
                call.reject("Weihnachtsbild konnte nicht gespeichert werden.");
            } finally {
                // The share path needs only the written file, so the bitmap can be freed before
                // the chooser runs.
                if (bitmap != null) bitmap.recycle();
            }
        });
    }

    @PluginMethod
    public void shareText(final PluginCall call) {
        final String text = call.getString("text", "");
        // Blank text, such as only spaces, and text over 2000 characters are rejected before
        // anything is shown.
        if (text.trim().isEmpty() || text.length() > 2000) {
            call.reject("Ungültiger Gruß.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
                getActivity().startActivity(Intent.createChooser(share, "Weihnachtsgruß teilen"));
                call.resolve();
            } catch (Exception exception) {
                // This covers a chooser that cannot be started.
                call.reject("Teilen ist nicht verfügbar.");
            }
        });
    }
}
