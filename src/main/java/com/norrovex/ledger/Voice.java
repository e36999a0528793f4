/*
 * Downloads, unpacks and loads an on-device Vosk speech model, then records short microphone clips
 * and turns them into text limited to a given word list. prepare drives setup: it looks for an
 * unpacked model folder under the app's files directory, or else downloads the archive, extracts
 * it and deletes it, and then builds the shared Model. The static model field, guarded by LOCK, is
 * the state all methods share, and listen returns an empty string until prepare has succeeded.
 * deleteModel closes that model and wipes the folder, so prepare must run again before dictation
 * works.
 */
package com.norrovex.ledger;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * قارئ الكلام العربي بالكامل على الجهاز عبر Vosk (بلا سحابة، بلا مفاتيح).
 * - يُنزَّل نموذج alphacephei العربي (MGB2) عند أول إعداد ثم يُفكّ
 * - يُحمَّل مرَّة واحدة ثم يبقى في الذاكرة للإملاء
 */
public class Voice {

    /** Callback التقدم */
    public interface Progress { void onProgress(int percent, String status); }

    // رابط نموذج alphacephei العربي — مضغوط ~333MB
    private static final String MODEL_URL =
            "https://alphacephei.com/vosk/models/vosk-model-ar-mgb2-0.4.zip";
    /**
     * Expected archive size in bytes. prepare treats a smaller existing zip as incomplete,
     * download uses it as the total when the server sends no length, and unpack scales its
     * progress by it.
     */
    private static final long MODEL_ZIP_BYTES = 333_241_610L;

    /**
     * The one loaded model shared by all callers. It is null until prepare finishes and null again
     * after deleteModel, and it is read and written only under LOCK.
     */
    private static Model model;
    private static final Object LOCK = new Object();

    /**
     * True only once the model is loaded in memory, unlike ready, which only checks the disk.
     */
    public static boolean isReady() { synchronized (LOCK) { return model != null; } }

    private static File baseDir(Context ctx) { return new File(ctx.getFilesDir(), "vosk"); }

    // يبحث عن مجلد النموذج (الذي يحوي am/final.mdl) داخل vosk
    private static File modelDir(Context ctx) {
        File base = baseDir(ctx);
        File[] kids = base.listFiles();
        if (kids == null) return null;
        for (File k : kids) {
            // A folder counts as the model only if it holds am/final.mdl. The first such direct
            // child wins, and a missing base folder yields null.
            if (k.isDirectory() && new File(k, "am/final.mdl").exists()) return k;
        }
        return null;
    }

    /** هل النموذج مفكوك على القرص؟ */
    public static boolean ready(Context ctx) { return modelDir(ctx) != null; }

    /** يحمّل/يفك النموذج ويبنيه. آمن للاستدعاء المتكرر. */
    public static void prepare(Context ctx, Progress p) throws IOException {
        synchronized (LOCK) {
            // Repeat calls return at once with 100 percent, so callers can invoke prepare before
            // each use.
            if (model != null) { if (p != null) p.onProgress(100, "جاهز"); return; }
            File dir = modelDir(ctx);
            if (dir == null) {
                File base = baseDir(ctx);
                base.mkdirs();
                File zip = new File(base, "model.zip");
                // A zip shorter than the expected size is treated as absent and fetched again.
                if (!zip.exists() || zip.length() < MODEL_ZIP_BYTES) {
                    download(zip, p);
                }
                unpack(zip, base, p);
                // The archive is removed to free space. If no folder with am/final.mdl appeared,
                // setup fails here rather than building a Model from a wrong path.
                zip.delete();
                dir = modelDir(ctx);
                if (dir == null) throw new IOException("unpack failed");
            }
            if (p != null) p.onProgress(97, "بحمّل النموذج");
            // Progress runs from 0 to 95 while downloading and from 95 to 97 while unpacking, then
            // reports 97 and 100 around this load.
            model = new Model(dir.getAbsolutePath());
            if (p != null) p.onProgress(100, "جاهز");
        }
    }

    // حذف المجلد المطلوب بالكامل
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    // تنزيل النموذج إلى ملف .part ثم إعادة تسميته
    private static void download(File dest, Progress p) throws IOException {
        // Bytes go to a separate .part file, so dest only appears once the whole body has arrived.
        File partFile = new File(dest.getAbsolutePath() + ".part");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("voice.model.url", MODEL_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            long total = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown or does not fit an int. In
            // that case the known archive size is used so the percentage still advances.
            if (total <= 0) total = MODEL_ZIP_BYTES;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buf = new byte[65536];
                int n; long done = 0; int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Download maps to 0..95 percent. For example, 166,620,805 of 333,241,610 bytes
                    // gives 47. A report is sent only when the integer value changes.
                    int pct = (int) Math.min(95, done * 95 / total);
                    if (p != null && pct != lastPct) { p.onProgress(pct, "بنزّل نموذج العربي (٣١٨ ميجا)"); lastPct = pct; }
                }
            }
            if (!partFile.renameTo(dest)) throw new IOException("rename failed");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void unpack(File zip, File outDir, Progress p) throws IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        ZipEntry ze; byte[] buf = new byte[65536]; long extracted = 0; int lastPct = -1;
        // The trailing separator makes the prefix check exact, so a sibling folder such as vosk2
        // does not pass as being inside vosk.
        String basePath = outDir.getCanonicalPath() + File.separator;
        try {
            while ((ze = zin.getNextEntry()) != null) {
                File target = new File(outDir, ze.getName());
                // Each entry's resolved path must lie under outDir. Any entry that would land
                // elsewhere stops the whole extraction with an IOException.
                if (!(target.getCanonicalPath() + File.separator).startsWith(basePath)) {
                    zin.close();
                    throw new IOException("bad zip entry: " + ze.getName());
                }
                if (ze.isDirectory()) { target.mkdirs(); continue; }
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        extracted += n;
                        // Unpacking moves the bar only from 95 to 97, because extracted bytes are compared
                        // with the compressed archive size. For example, 166,620,805 bytes gives 96, and
                        // the value is capped at 97.
                        int pct = 95 + (int) Math.min(2, extracted * 2 / MODEL_ZIP_BYTES);
                        if (p != null && pct != lastPct) { p.onProgress(pct, "بفكّ النموذج"); lastPct = pct; }
                    }
                }
                zin.closeEntry();
            }
        } finally {
            zin.close();
        }
    }

    /** حجم المجلد (ملفات النموذج) بالبايت - 0 إن لم يوجد */
    public static long diskUsage(Context ctx) { return size(baseDir(ctx)); }
    /**
     * Sums file lengths recursively, and a missing path counts as 0.
     */
    private static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += size(k);
        return s;
    }

    /** حذف النموذج من القرص (والذاكرة) — يُعاد تنزيله عند الحاجة */
    public static void deleteModel(Context ctx) {
        synchronized (LOCK) {
            // The Model is closed before its files are deleted. Close errors are ignored so the
            // folder is still removed.
            if (model != null) { try { model.close(); } catch (Exception ignored) {} model = null; }
            deleteTree(baseDir(ctx));
        }
    }

    /**
     * يسمع الميكروفون (نحو 6 ثوانٍ، يتوقف مبكراً بعد سكوت) ويرجّع النص. تقييد المفردات بالكلمات المعطاة لدقة أعلى.
     * لازم يُنادى من ثريد خلفي.
     */
    public static String listen(List<String> grammarWords) throws Exception {
        // The recognizer is built under LOCK, so deleteModel cannot close the model before the
        // recognizer holds it, and the recording then runs outside the lock that prepare and
        // deleteModel wait on.
        synchronized (LOCK) { if (model == null) return ""; }

        // Builds a JSON array of allowed words for the recognizer, stripping double quotes and
        // trimming each word. For example, the words one and " two" become ["one","two"].
        StringBuilder g = new StringBuilder("[");
        for (int i = 0; i < grammarWords.size(); i++) {
            if (i > 0) g.append(',');
            g.append('"').append(grammarWords.get(i).replace("\"", "").trim()).append('"');
        }
        g.append(']');
        int sr = 16000;
        Recognizer rec; synchronized (LOCK) { if (model == null) return ""; rec = new Recognizer(model, sr, g.toString()); }

        // The buffer is at least 16000 bytes, which is half a second of 16-bit mono audio, and the
        // recorder is given twice that size.
        int bufSize = Math.max(AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sr);
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sr, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
        // If the recorder did not initialize, both native objects are released and an empty result
        // is returned.
        if (ar.getState() != AudioRecord.STATE_INITIALIZED) { ar.release(); rec.close(); return ""; }
        ar.startRecording();

        // 3200 bytes is 1600 samples at 16 kHz.
        byte[] buf = new byte[3200]; // ~100ms
        long start = System.currentTimeMillis(), lastVoice = 0; boolean spoke = false;
        try {
            while (true) {
                int n = ar.read(buf, 0, buf.length);
                if (n <= 0) break;
                rec.acceptWaveForm(buf, n);
                double rms = rms(buf, n);
                long now = System.currentTimeMillis();
                // A chunk whose RMS is above 700 counts as speech. Listening ends 700 ms after the
                // last speech chunk, after 4 s if nothing was said, or after 6 s in any case. An
                // empty or failed read also ends it.
                if (rms > 700) { spoke = true; lastVoice = now; }
                if (spoke && now - lastVoice > 700) break;       // توقف 0.7ث بعد كلام
                if (!spoke && now - start > 4000) break;        // لا أحد تكلّم
                if (now - start > 6000) break;                   // حدّ أقصى 6ث
            }
        } catch (Exception e) {
            rec.close();
            throw e;
        } finally {
            // The recorder is stopped and released even when recognition throws, and the
            // recognizer is closed just above in that case.
            try { ar.stop(); } catch (Exception ignored) {}
            ar.release();
        }
        // getFinalResult returns JSON, and only its text field is passed back.
        String json = rec.getFinalResult();
        rec.close();
        return extractText(json);
    }

    // جذر متوسط مربعات عينات PCM 16-bit little-endian
    private static double rms(byte[] b, int n) {
        long sum = 0; int cnt = n / 2;
        for (int i = 0; i + 1 < n; i += 2) {
            // Each sample is a little-endian byte pair: the low byte is masked to unsigned and the
            // high byte is shifted with its sign kept. For example, bytes 0x00 and 0xFF give -256.
            short s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            sum += (long) s * s;
        }
        // Math.max avoids division by zero when fewer than two bytes were read.
        return Math.sqrt((double) sum / Math.max(1, cnt));
    }

    /** يستخرج قيمة "text" من ناتج Vosk JSON */
    static String extractText(String json) {
        if (json == null) return "";
        // Scans by hand rather than parsing JSON. It takes the characters between the first double
        // quote after the colon and the next quote, so {"text" : "hello"} gives hello. Any missing
        // marker gives an empty string.
        int k = json.indexOf("\"text\"");
        if (k < 0) return "";
        int colon = json.indexOf(':', k);
        int q1 = json.indexOf('"', colon);
        if (q1 < 0) return "";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "";
        return json.substring(q1 + 1, q2).trim();
    }
}
