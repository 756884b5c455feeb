/*
 * Exercises the AudioImport plugin through the bridge BridgeHost builds. Each test parks an
 * incoming intent with holdIntent, then calls take and read as the web side would. ShareProvider
 * serves the shared files, and its static type field sets the MIME type the resolver reports, so
 * tests assign it before parking.
 */
package com.calberia.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class AudioImportTest extends BridgeHost {

    private static byte[] song(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the output deterministic, so song(5000) always yields
        // the same bytes and distinct sizes give distinct contents.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static Intent send(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, uri);
    }

    private Call take() throws Exception {
        return invoke("AudioImport", "take", new JSObject());
    }

    private File[] imported() {
        return new File(activity.getCacheDir(), "import").listFiles();
    }

    /** Jobs 6 and 7: a shared song is parked, then taken once as a copy in cache/import. */
    @Test
    public void sharedSongIsParkedThenTakenOnce() throws Exception {
        byte[] bytes = song(5000);
        ShareProvider.type = "audio/mpeg";
        AudioImportPlugin.holdIntent(activity, send(share("walk song.mp3", bytes)));

        JSObject got = take().resolved;
        assertEquals("walk song.mp3", got.getString("name"));
        assertEquals(5000, got.getInt("size"));
        assertEquals(1, imported().length);
        // Only the suffix is pinned: the space in the shared name becomes an underscore and
        // something precedes it.
        assertTrue(imported()[0].getName().endsWith("_walk_song.mp3"));
        assertArrayEquals(bytes, Files.readAllBytes(imported()[0].toPath()));

        // A second take with nothing parked resolves with empty true rather than rejecting, so
        // each parked song is taken once.
        assertTrue(take().resolved.getBool("empty"));
    }

    /** Job 8: read gives the taken file back in chunks of at least 64KB, hasMore false at the end. */
    @Test
    public void readGivesTheTakenSongInChunks() throws Exception {
        // With nothing taken yet, read rejects.
        assertNotNull(invoke("AudioImport", "read", new JSObject()).rejected);

        byte[] bytes = song(150000);
        AudioImportPlugin.holdIntent(activity, send(share("long.m4a", bytes)));
        take();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        JSObject chunk;
        do {
            JSObject at = new JSObject();
            at.put("offset", back.size());
            // len 10 is far below 64 KB, yet the assertion accepts only 65536-byte chunks or the
            // final one, so small requests are raised to that size; 150000 bytes arrive as 65536,
            // 65536 and 18928.
            at.put("len", 10);
            chunk = invoke("AudioImport", "read", at).resolved;
            assertTrue(chunk.getInt("bytes") == 65536 || !chunk.getBool("hasMore"));
            back.write(Base64.decode(chunk.getString("data"), Base64.NO_WRAP));
        } while (chunk.getBool("hasMore"));
        assertArrayEquals(bytes, back.toByteArray());
    }

    @Test
    public void takeRejectsWhatIsNoSong() throws Exception {
        ShareProvider.type = "video/mp4";
        AudioImportPlugin.holdIntent(activity, send(share("clip.mp3", song(5000))));
        assertNotNull(take().rejected);

        ShareProvider.type = null;
        AudioImportPlugin.holdIntent(activity, send(share("notes.txt", song(5000))));
        assertNotNull(take().rejected);

        AudioImportPlugin.holdIntent(activity, send(share("tiny.mp3", song(1024))));
        // 1024 bytes is refused as too small, and the failed take leaves nothing for read.
        assertNotNull(take().rejected);
        assertNotNull(invoke("AudioImport", "read", new JSObject()).rejected);
    }

    @Test
    public void holdIntentTakesViewAndClipDataButNotOtherActions() throws Exception {
        Uri viewed = share("viewed.mp3", song(2000));
        AudioImportPlugin.holdIntent(activity, new Intent(Intent.ACTION_VIEW, viewed));
        // The MAIN intent is ignored, so the earlier VIEW intent is still the parked one.
        AudioImportPlugin.holdIntent(activity, new Intent(Intent.ACTION_MAIN, share("main.mp3", song(2000))));
        assertEquals("viewed.mp3", take().resolved.getString("name"));

        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // SEND_MULTIPLE carries its URI only in ClipData, and take uses the first clip item.
        many.setClipData(ClipData.newRawUri("songs", share("first.wav", song(2000))));
        AudioImportPlugin.holdIntent(activity, many);
        assertEquals("first.wav", take().resolved.getString("name"));
    }

    @Test
    public void oldCopiesAreSweptDownToThree() throws Exception {
        for (int i = 0; i < 5; i++) {
            AudioImportPlugin.holdIntent(activity, send(share("s" + i + ".ogg", song(2000 + i))));
            assertFalse(take().resolved.has("empty"));
        }
        // Five takes leave three copies, so older copies are pruned down to three.
        assertEquals(3, imported().length);
    }
}
