package tv.fennerio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class AdventTest extends PageTest {
    private static final Uri SAVED = Uri.parse("content://media/external/images/media/1");
    private ShadowContentResolver media;

    @Before
    public void start() {
        launch();
        media = shadowOf(context.getContentResolver());
    }

    private String image(int width, int height) {
        return Base64.encodeToString(png(width, height), Base64.NO_WRAP);
    }

    @Test
    public void saveImageStoresTheJpegInPicturesPendingWhileWritten() throws Exception {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        media.registerOutputStream(SAVED, stored);
        assertEquals(true, data("B24Advent", "saveImage", "{data: '" + image(40, 30) + "', name: 'Gruß 2026.jpg'}").getBoolean("saved"));
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Gru__2026.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/Nordlicht", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        byte[] jpeg = stored.toByteArray();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void saveImageChecksNameDataAndSize() throws Exception {
        media.registerOutputStream(SAVED, new ByteArrayOutputStream());
        data("B24Advent", "saveImage", "{data: '" + image(2, 2) + "', name: 'karte.png'}");
        assertEquals("Nordlicht-Weihnachten.jpg", media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Bilddatei zu groß.", error("B24Advent", "saveImage", "{data: '" + "A".repeat(7_000_001) + "'}"));
        assertEquals("Weihnachtsbild konnte nicht gespeichert werden.", error("B24Advent", "saveImage", "{data: 'bm8gaW1hZ2U='}"));
        assertEquals("Weihnachtsbild konnte nicht gespeichert werden.", error("B24Advent", "saveImage", "{data: '" + image(2401, 1) + "'}"));
        assertEquals(1, media.getInsertStatements().size());
    }

    @Test
    public void saveImageDeletesThePendingEntryWhenWritingFails() throws Exception {
        media.registerOutputStream(SAVED, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("full"); }
        });
        assertEquals("Weihnachtsbild konnte nicht gespeichert werden.", error("B24Advent", "saveImage", "{data: '" + image(8, 8) + "'}"));
        assertEquals(SAVED, media.getDeletedUris().get(0));
    }

    @Test
    public void shareTextOpensTheChooserWithTheGreeting() throws Exception {
        data("B24Advent", "shareText", "{text: 'Frohe Weihnachten!'}");
        Intent greeting = shared();
        assertEquals("text/plain", greeting.getType());
        assertEquals("Frohe Weihnachten!", greeting.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ungültiger Gruß.", error("B24Advent", "shareText", "{text: '   '}"));
        assertEquals("Ungültiger Gruß.", error("B24Advent", "shareText", "{text: '" + "x".repeat(2001) + "'}"));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
