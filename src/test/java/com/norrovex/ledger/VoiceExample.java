package com.norrovex.ledger;

import android.content.Context;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app code that calls Voice: sets the model up, listens once and deletes the model. The
 * microphone is fed from the WAV named by -Dvoice.clip, the committed clip by default.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("before setup: ready=" + Voice.ready(ctx) + " isReady=" + Voice.isReady());
        Voice.prepare(ctx, (percent, status) -> System.out.println(percent + "% " + status));
        System.out.println("after setup: ready=" + Voice.ready(ctx) + " isReady=" + Voice.isReady()
                + " diskUsage=" + Voice.diskUsage(ctx));

        VoiceTest.feedMicrophone(new FileInputStream(System.getProperty("voice.clip", "src/test/resources/clip.wav")));
        System.out.println("listen: \"" + Voice.listen(Arrays.asList("one", "two", "three", "four", "five")) + "\"");

        Voice.deleteModel(ctx);
        System.out.println("after deleteModel: ready=" + Voice.ready(ctx) + " isReady=" + Voice.isReady()
                + " diskUsage=" + Voice.diskUsage(ctx));
    }
}
