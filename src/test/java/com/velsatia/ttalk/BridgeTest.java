/*
 * Robolectric tests that call MainActivity.Bridge directly, as the page would, and then read the
 * shared file back through the ContentResolver. The share test follows one file from base64
 * through the chooser intent to getType, query and openInputStream. Another test checks that
 * anything other than a visible plain file directly in the share folder yields neither a cursor
 * nor a stream. The translate tests check the JSON answer off and on the main thread.
 */
package com.velsatia.ttalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the web app asks of the ttalk bridge, and the share provider that answers the receiving app. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A fully set-up activity gives the bridge's outer instance the context it needs for
     * ShareProvider.dir and startActivity.
     */
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Bridge is an inner class, so it has to be created through an activity instance.
     */
    final MainActivity.Bridge bridge = a.new Bridge();
    final ContentResolver cr = a.getContentResolver();

    // The WebView calls the bridge on a thread of its own.
    String translate(String text) { return CompletableFuture.supplyAsync(() -> bridge.translate(text)).join(); }

    @Test public void sharedFileIsServedReadOnlyWithNameSizeAndType() throws Exception {
        // "%PDF-1" is six UTF-8 bytes, which is the size the cursor must report below.
        bridge.share("보고서.pdf", Base64.encodeToString("%PDF-1".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The Hangul file name appears percent-encoded by Uri.encode, while the cursor gives it
        // back decoded.
        assertEquals("content://com.velsatia.ttalk.share/%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/pdf", send.getType());
        assertEquals("application/pdf", cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // With a null projection, column 0 is the display name and column 1 the size.
            assertEquals("보고서.pdf", c.getString(0));
            assertEquals(6, c.getLong(1));
        }
        try (InputStream in = cr.openInputStream(uri)) { assertEquals("%PDF-1", new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    @Test public void subPathsHiddenAndMissingFilesAreRefused() throws Exception {
        File dir = ShareProvider.dir(a);
        new File(dir, "sub").mkdirs();
        assertTrue(new File(dir, "sub/a.txt").createNewFile() && new File(dir, ".hidden").createNewFile());
        // The five cases are: "sub%2Fa.txt", a real file one folder down; "..%2F…", the same file
        // reached by going up and back in; a dot file; a name that does not exist; and a
        // directory. Every one must give a null cursor and a FileNotFoundException.
        for (String name : new String[] {"sub%2Fa.txt", "..%2Fshare%2Fsub%2Fa.txt", ".hidden", "missing.txt", "sub"}) {
            Uri uri = Uri.parse("content://" + ShareProvider.AUTH + "/" + name);
            assertNull(name, cr.query(uri, null, null, null, null));
            // If the stream does open, the AssertionError is not a FileNotFoundException, so it
            // escapes the catch and fails the test.
            try { cr.openInputStream(uri).close(); throw new AssertionError(name + " was opened"); } catch (FileNotFoundException expected) {}
        }
    }

    @Test public void translatesEnglishLineByLine() {
        // Expected: only English lines change. Blank lines, lines of digits and Hangul, "A1 b2"
        // and the trailing newline all come back as they were, wrapped in a text key.
        assertEquals("{\"text\":\"안녕하세요 세상!\\n\\n123 안녕\\nA1 b2\\n좋은 아침\\n\"}", translate("Hello world!\n\n123 안녕\nA1 b2\nGood morning\n"));
    }

    @Test public void translateOnTheMainThreadAnswersAnError() {
        // Called on the test thread, which is the main looper thread here. The answer is expected
        // to be an error object instead of a translation.
        assertTrue(bridge.translate("Hello").startsWith("{\"error\":\"번역 실패: "));
    }
}
