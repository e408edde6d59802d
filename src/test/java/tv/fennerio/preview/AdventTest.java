/*
 * Robolectric tests of the B24Advent plugin's saveImage and shareText calls, each sent through the
 * page bridge that PageTest provides. Every test relaunches the app in start() and then holds the
 * shadow content resolver, so it can inspect the media inserts, updates and deletions and the
 * bytes written to one fixed media row.
 */
package tv.fennerio.preview;

import static android.provider.MediaStore.Images.Media.DISPLAY_NAME;
import static android.provider.MediaStore.Images.Media.IS_PENDING;
import static android.provider.MediaStore.Images.Media.RELATIVE_PATH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class AdventTest extends PageTest {
    /**
     * The tests register their output stream for this media row, and a failed save is expected to
     * delete it again.
     */
    private static final Uri SAVED = Uri.parse("content://media/external/images/media/1");
    private ShadowContentResolver media;

    @Before
    public void start() {
        launch();
        media = shadowOf(context.getContentResolver());
    }

    @Test
    public void saveImageStoresTheJpegInPicturesPendingWhileWritten() throws Exception {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        media.registerOutputStream(SAVED, stored);
        // The test expects the non-ASCII letter and the space in the requested name each to become
        // an underscore, while letters, digits and the extension stay.
        assertTrue(data("B24Advent", "saveImage", "{data: '" + base64Png(40, 30) + "', name: 'Gruß 2026.jpg'}").getBoolean("saved"));
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Gru__2026.jpg in Pictures/Nordlicht, pending 1", values.getAsString(DISPLAY_NAME) + " in " + values.getAsString(RELATIVE_PATH) + ", pending " + values.get(IS_PENDING));
        // The first update must clear the pending flag, so the image becomes visible only after
        // its bytes are written.
        assertEquals(0, media.getUpdateStatements().get(0).getContentValues().get(IS_PENDING));
        byte[] jpeg = stored.toByteArray();
        // JPEG data begins with FF D8, so the PNG input was re-encoded, and a width of 40 shows it
        // kept its size.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void saveImageChecksNameDataAndSizeAndDropsAFailedEntry() throws Exception {
        // Every write throws, so this save fails after its media row has been inserted.
        media.registerOutputStream(SAVED, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("full"); }
        });
        assertTrue(error("B24Advent", "saveImage", "{data: '" + base64Png(8, 8) + "', name: 'karte.png'}").startsWith("Weihnachtsbild konnte"));
        // A name ending in .png is not kept, and the entry falls back to the default file name.
        assertEquals("Nordlicht-Weihnachten.jpg", media.getInsertStatements().get(0).getContentValues().getAsString(DISPLAY_NAME));
        assertEquals(SAVED, media.getDeletedUris().get(0));
        // Seven million and one base64 characters exceed the data limit, and a 2401-pixel-wide
        // image fails as well; the insert count below shows that neither call reached the
        // resolver.
        assertEquals("Bilddatei zu groß.", error("B24Advent", "saveImage", "{data: '" + "A".repeat(7_000_001) + "'}"));
        assertTrue(error("B24Advent", "saveImage", "{data: '" + base64Png(2401, 1) + "'}").startsWith("Weihnachtsbild konnte"));
        assertEquals(1, media.getInsertStatements().size());
    }

    @Test
    public void shareTextOpensTheChooserWithTheGreeting() throws Exception {
        data("B24Advent", "shareText", "{text: 'Frohe Weihnachten!'}");
        Intent greeting = shared();
        assertEquals("text/plain", greeting.getType());
        assertEquals("Frohe Weihnachten!", greeting.getStringExtra(Intent.EXTRA_TEXT));
        // A greeting of 2001 characters is refused, and no second chooser is started.
        assertEquals("Ungültiger Gruß.", error("B24Advent", "shareText", "{text: '" + "x".repeat(2001) + "'}"));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
