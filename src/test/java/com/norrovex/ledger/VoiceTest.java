/*
 * Exercises Voice's model lifecycle under Robolectric: each test serves archives from a local
 * ModelServer, points the system property voice.model.url at it, then checks setup, listening and
 * deletion. Voice's loaded state is checked through static calls, so it is shared between tests;
 * the @After method must undo each test's model and microphone source. The property also persists,
 * so every test that downloads sets it first.
 */
package com.norrovex.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static final File MODEL_ZIP = new File("target/model.zip");
    private static final List<String> NUMBERS = Arrays.asList("one", "two", "three", "four", "five");

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    /**
     * Records each report as "percent status" so the first test can recover the percent by
     * splitting on the first space.
     */
    private final Voice.Progress progress = (percent, status) -> reports.add(percent + " " + status);

    @After
    public void deleteModel() {
        // Removes the model from memory and disk so the next test starts with nothing loaded.
        Voice.deleteModel(ctx);
        ShadowAudioRecord.clearSource();
    }

    /** Serves folder on a free port and points Voice's download at name there. */
    private static HttpServer serve(File folder, String name) throws IOException {
        HttpServer server = ModelServer.start(folder, 0);
        // Port 0 asks ModelServer for any free port, so the real port is read back from the bound
        // address.
        System.setProperty("voice.model.url", "http://localhost:" + server.getAddress().getPort() + "/" + name);
        return server;
    }

    /** Feeds the microphone stand-in with a WAV's samples; reads return 0 once they run out. */
    static void feedMicrophone(InputStream wav) throws IOException {
        // Skips the 44-byte canonical WAV header so only sample bytes reach the recorder.
        wav.skip(44);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // read gives -1 at end of stream; clamping to 0 turns that into an empty read
                    // instead of a negative count.
                    return Math.max(0, wav.read(audioData, offsetInBytes, sizeInBytes));
                } catch (IOException e) {
                    return 0;
                }
            }
        });
    }

    @Test
    public void firstSetupDownloadsUnpacksAndLoadsTheModel() throws Exception {
        HttpServer server = serve(MODEL_ZIP.getParentFile(), MODEL_ZIP.getName());
        try {
            Voice.prepare(ctx, progress);
        } finally {
            server.stop(0);
        }
        // Starts below 0 so any first percent passes, then each report must be at least the one
        // before, e.g. 5, 40, 97, 100.
        int last = -1;
        for (String report : reports) {
            int percent = Integer.parseInt(report.split(" ")[0]);
            assertTrue(reports.toString(), percent >= last);
            last = percent;
        }
        assertEquals("100 جاهز", reports.get(reports.size() - 1));
        // The downloaded archive must be gone once unpacked, leaving only the model folder.
        assertFalse(new File(ctx.getFilesDir(), "vosk/model.zip").exists());
        assertTrue(Voice.ready(ctx));
        assertTrue(Voice.isReady());
        assertTrue(Voice.diskUsage(ctx) > 0);

        reports.clear();
        // With the server stopped, seeing only the final report proves the loaded model was reused
        // without another download.
        Voice.prepare(ctx, progress); // the server is stopped: a download would fail
        assertEquals(Arrays.asList("100 جاهز"), reports);
    }

    @Test
    public void setupLoadsAModelAlreadyOnDisk() throws Exception {
        assertFalse(Voice.ready(ctx));
        assertFalse(Voice.isReady());
        assertEquals(0, Voice.diskUsage(ctx));

        unzip(MODEL_ZIP, new File(ctx.getFilesDir(), "vosk"));
        // Port 1 has nothing listening, so any download attempt would fail; success shows the
        // unpacked model was loaded from disk.
        System.setProperty("voice.model.url", "http://localhost:1/none.zip");
        Voice.prepare(ctx, progress);
        assertEquals(Arrays.asList("97 بحمّل النموذج", "100 جاهز"), reports);
        assertTrue(Voice.isReady());
    }

    @Test
    public void deleteModelRemovesItFromMemoryAndDisk() throws Exception {
        unzip(MODEL_ZIP, new File(ctx.getFilesDir(), "vosk"));
        Voice.prepare(ctx, null);

        Voice.deleteModel(ctx);
        assertFalse(Voice.ready(ctx));
        assertFalse(Voice.isReady());
        assertEquals(0, Voice.diskUsage(ctx));
    }

    @Test
    public void setupFailsOnAMissingArchiveAModelLessArchiveAndAnEntryOutsideVosk() throws Exception {
        File folder = Files.createTempDirectory("archives").toFile();
        zip(new File(folder, "empty.zip"), "model/README");
        zip(new File(folder, "escape.zip"), "../x");
        HttpServer server = ModelServer.start(folder, 0);
        String address = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            // Each case pairs an archive name with the expected message prefix: an absent file
            // gives a 404, an archive without a usable model fails unpacking, and an entry
            // climbing out with ../ is refused.
            String[][] cases = {{"missing.zip", "HTTP 404"}, {"empty.zip", "unpack failed"},
                    {"escape.zip", "bad zip entry"}};
            for (String[] c : cases) {
                System.setProperty("voice.model.url", address + c[0]);
                try {
                    Voice.prepare(ctx, null);
                    fail(c[0]);
                } catch (IOException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
                }
                assertFalse(Voice.isReady());
            }
        } finally {
            server.stop(0);
        }
        // An entry "../x" unpacked under vosk would land at filesDir/x, so its absence shows
        // nothing escaped.
        assertFalse(new File(ctx.getFilesDir(), "x").exists());
    }

    @Test
    public void listenHearsTheClipOnlyWhileAModelIsLoaded() throws Exception {
        // No model is loaded yet, so listen returns an empty string rather than failing.
        assertEquals("", Voice.listen(NUMBERS));

        HttpServer server = serve(MODEL_ZIP.getParentFile(), MODEL_ZIP.getName());
        try {
            Voice.prepare(ctx, null);
        } finally {
            server.stop(0);
        }
        feedMicrophone(new FileInputStream("src/test/resources/clip.wav"));
        assertEquals("one two three", Voice.listen(NUMBERS));

        // deleteModel runs while listen is still reading the words, before its recognizer is built
        List<String> words = new ArrayList<String>(NUMBERS) {
            @Override
            public String get(int index) {
                // Deleting inside get simulates deleteModel racing listen while it reads the word
                // list; listen must still return "" and later calls stay empty.
                Voice.deleteModel(ctx);
                return super.get(index);
            }
        };
        assertEquals("", Voice.listen(words));
        assertEquals("", Voice.listen(NUMBERS));
    }

    @Test
    public void extractTextTakesTheTrimmedTextField() {
        // The text field's value is trimmed; null input and JSON without a text field both give
        // "".
        assertEquals("one two", Voice.extractText("{\n  \"text\" : \" one two \"\n}"));
        assertEquals("", Voice.extractText(null));
        assertEquals("", Voice.extractText("{\"partial\" : \"one\"}"));
    }

    /**
     * Writes a single-entry archive whose entry holds one byte, enough for Voice to see the name.
     */
    private static void zip(File file, String entry) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(1);
        }
    }

    private static void unzip(File file, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names are used as given, which is fine only for the trusted model archive.
                File target = new File(folder, e.getName());
                target.getParentFile().mkdirs();
                // Files.copy refuses an existing target, so this expects an empty destination
                // folder.
                if (!e.isDirectory()) Files.copy(in, target.toPath());
            }
        }
    }
}
