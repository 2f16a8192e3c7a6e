/*
 * Runs one merge of real files end to end under Robolectric, playing the device and the Flutter
 * engine around the plugin. Each input file is registered with ShadowMediaExtractor as one track
 * holding all its bytes, which must happen before the merge call reads it. The plugin is then
 * attached to the stub engine and given an activity, and its two methods are dispatched on the
 * channel through call and await, which print each answer and the output size.
 * VideoAudioMergePluginTest reuses the format, argument and call helpers.
 */
package com.example.video_audio_merge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The start: does the Flutter engine's part, and no more, for one merge.
 * mvn -B test -Dtest=MergeExample -Dvideo=FILE -Daudio=FILE -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class MergeExample {
    /**
     * dispatch looks the handler up by this name, so it must equal the plugin's channel name; any
     * other name answers NOT_IMPLEMENTED.
     */
    static final String CHANNEL = "video_audio_merge";
    /** The answer that stands for notImplemented(). */
    static final Object NOT_IMPLEMENTED = new Object();

    @Test
    public void merge() throws Exception {
        // A missing video or audio property is null here, and new File(null) below then throws
        // NullPointerException before the plugin runs.
        String video = System.getProperty("video");
        String audio = System.getProperty("audio");
        String out = System.getProperty("out");
        // As the device's media extractor: each file is one track of its own bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), audioFormat(), Files.readAllBytes(new File(audio).toPath()));
        // The format is fixed, not read from the file: 1280x720 at 30 fps for 10 s, whatever the
        // file holds.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), videoFormat(30), Files.readAllBytes(new File(video).toPath()));

        // As the engine: attach the plugin, hand it an activity, then call it over its channel.
        FlutterEngine engine = new FlutterEngine();
        VideoAudioMergePlugin plugin = new VideoAudioMergePlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda serves as the ActivityPluginBinding, returning the activity built just above.
        plugin.onAttachedToActivity(() -> activity);

        System.out.println("getPlatformVersion: " + call(engine.getDartExecutor(), "getPlatformVersion", null));
        System.out.println("mergeVideoAudio: " + call(engine.getDartExecutor(), "mergeVideoAudio", mergeArguments(video, audio, out)));
        // The expected output name is derived, not returned: video /a/clip.mp4 with out /o gives
        // /o/Audio_clip.mp4, and length() prints 0 if no such file was written.
        File output = new File(out, "Audio_" + new File(video).getName());
        System.out.println("output: " + output.getPath() + " (" + output.length() + " bytes)");
    }

    static MediaFormat audioFormat() {
        return MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
    }

    /** A 10 s video track at the given frame rate. */
    static MediaFormat videoFormat(int frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // KEY_DURATION is in microseconds, so 10_000_000 is 10 s.
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        return format;
    }

    /**
     * These keys are the names the merge call's arguments are looked up by; a misspelt key reaches
     * the plugin as null.
     */
    static Map<String, Object> mergeArguments(String videoPath, String audioPath, String outputPath) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("videoPath", videoPath);
        arguments.put("audioPath", audioPath);
        arguments.put("outputPath", outputPath);
        return arguments;
    }

    /** Delivers a call on the plugin's channel, as the engine does, and waits for its answer. */
    static Object call(DartExecutor executor, String method, Map<String, Object> arguments) throws InterruptedException {
        // In the stub executor, dispatch runs the plugin's handler on this thread before await
        // starts waiting.
        return await(result -> executor.dispatch(CHANNEL, new MethodCall(method, arguments), result));
    }

    /** Runs the call, then idles the main looper, where the plugin answers, until the answer comes (10 s at most). */
    static Object await(Consumer<MethodChannel.Result> call) throws InterruptedException {
        // One-element arrays let the anonymous Result write back, since it can capture only
        // effectively final locals.
        final Object[] answer = new Object[1];
        final boolean[] answered = new boolean[1];
        // The answer may already arrive inside accept, in which case the loop below never runs.
        call.accept(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered[0] = true;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
                answered[0] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (!answered[0]) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no answer within 10 s");
            }
            // Robolectric runs tasks posted to the main looper only when it is idled, so an answer
            // posted there from another thread arrives on the next idle; the sleep gives such a
            // thread time to post it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }
}
