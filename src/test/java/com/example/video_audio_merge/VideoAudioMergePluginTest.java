/*
 * Tests the plugin through the stub engine's channel, with MergeExample.call and await waiting for
 * each answer. Every test builds its inputs in a temporary folder and registers the same bytes as
 * ShadowMediaExtractor tracks, so the expected output can be worked out from those bytes. The
 * cases cover version and unknown-method answers, detaching, the older registrar path, the byte
 * order of a merge, failures, a missing frame rate and a start time. JUnit makes a new instance
 * per test, so each gets its own engine and plugin, attached by attach first.
 */
package com.example.video_audio_merge;

import static com.example.video_audio_merge.MergeExample.NOT_IMPLEMENTED;
import static com.example.video_audio_merge.MergeExample.audioFormat;
import static com.example.video_audio_merge.MergeExample.call;
import static com.example.video_audio_merge.MergeExample.mergeArguments;
import static com.example.video_audio_merge.MergeExample.videoFormat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Build;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoAudioMergePluginTest {
    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so inputs
     * and outputs never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FlutterEngine engine = new FlutterEngine();
    private final VideoAudioMergePlugin plugin = new VideoAudioMergePlugin();
    private DartExecutor executor;

    @Before
    public void attach() {
        // Registers the plugin's handler on this engine's executor before every test; tests that
        // call executor depend on it.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        executor = engine.getDartExecutor();
    }

    @Test
    public void getPlatformVersionAnswersTheAndroidRelease() throws Exception {
        // Build.VERSION.RELEASE is the release of the SDK Robolectric emulates for this run.
        assertEquals("Android " + Build.VERSION.RELEASE, call(executor, "getPlatformVersion", null));
    }

    @Test
    public void unknownMethodIsNotImplementedAndDetachStopsAnswers() throws Exception {
        assertSame(NOT_IMPLEMENTED, call(executor, "rotateVideo", null));
        // A fresh binding on the same engine is enough to detach; afterwards dispatch finds no
        // handler, so even a known method answers NOT_IMPLEMENTED.
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        assertSame(NOT_IMPLEMENTED, call(executor, "getPlatformVersion", null));
    }

    @Test
    public void registerWithAnswersOnTheRegistrarsMessenger() throws Exception {
        // A second engine's executor, never attached, so an answer can only come from the handler
        // registerWith sets.
        DartExecutor messenger = new FlutterEngine().getDartExecutor();
        VideoAudioMergePlugin.registerWith(() -> messenger);
        assertEquals("Android " + Build.VERSION.RELEASE, call(messenger, "getPlatformVersion", null));
    }

    @Test
    public void mergeCopiesTheLastAudioTrackThenTheVideoAndDeletesTheInputs() throws Exception {
        File audio = track("song.m4a", audioFormat(), new byte[] {1, 2});
        // A second track on the same path: the audio file now has {1, 2} then {3, 4, 5}, while its
        // disk content stays {1, 2}.
        addTrack(audio, audioFormat(), new byte[] {3, 4, 5});
        File video = track("clip.mp4", videoFormat(30), new byte[] {6, 7});

        assertEquals(true, call(executor, "mergeVideoAudio", arguments(video, audio, folder.getRoot())));
        // Worked order: the last audio track {3, 4, 5}, then the video {6, 7}, in
        // out/Audio_clip.mp4; the first audio track {1, 2} is absent.
        assertArrayEquals(new byte[] {3, 4, 5, 6, 7}, Files.readAllBytes(new File(folder.getRoot(), "Audio_clip.mp4").toPath()));
        assertFalse(audio.exists());
        assertFalse(video.exists());
    }

    @Test
    public void failedMergesAnswerFalseAndKeepTheInputs() throws Exception {
        File audio = track("song.m4a", audioFormat(), new byte[] {1});
        File video = track("clip.mp4", videoFormat(30), new byte[] {2});

        // The output folder is missing: the muxer cannot open its file (IOException).
        assertEquals(false, call(executor, "mergeVideoAudio", arguments(video, audio, new File(folder.getRoot(), "missing"))));
        // The audio file has no audio track (any other Throwable): false, and nothing is thrown out of the merge.
        assertEquals(false, MergeExample.await(result -> VideoAudioMergePlugin.combineTwoVideos(
                video.getPath(), 0, video.getPath(), new File(folder.getRoot(), "out.mp4"), result)));
        // Neither failure deletes an input, unlike the successful merge above.
        assertTrue(audio.exists() && video.exists());
    }

    @Test
    public void mergeTakesAVideoWithoutAFrameRate() throws Exception {
        File audio = track("song.m4a", audioFormat(), new byte[] {1});
        MediaFormat format = videoFormat(30);
        // The video format now has no frame rate; the merge must still answer true.
        format.removeKey(MediaFormat.KEY_FRAME_RATE);
        File video = track("clip.mp4", format, new byte[] {2});

        assertEquals(true, call(executor, "mergeVideoAudio", arguments(video, audio, folder.getRoot())));
        // With one track each, the output is the audio {1} then the video {2}.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(folder.getRoot(), "Audio_clip.mp4").toPath()));
    }

    @Test
    public void combineTwoVideosSkipsAudioBeforeTheStartTime() throws Exception {
        File audio = track("song.m4a", audioFormat(), new byte[] {1, 2});
        File video = track("clip.mp4", videoFormat(30), new byte[] {6, 7});
        File output = new File(folder.getRoot(), "out.mp4");

        // Every sample time is 0 under Robolectric, so all audio lies before a start of 1 s.
        assertEquals(true, MergeExample.await(result ->
                VideoAudioMergePlugin.combineTwoVideos(audio.getPath(), 1_000_000L, video.getPath(), output, result)));
        // Only the video's {6, 7} remain, since the audio samples at time 0 fall before the 1 s
        // start.
        assertArrayEquals(new byte[] {6, 7}, Files.readAllBytes(output.toPath()));
    }

    /**
     * The bytes are both written to disk and registered as the file's track: the file must exist
     * for the deletion checks, and the registered track supplies what the merge reads.
     */
    private File track(String name, MediaFormat format, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        addTrack(file, format, bytes);
        return file;
    }

    private static void addTrack(File file, MediaFormat format, byte[] bytes) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, bytes);
    }

    private static Map<String, Object> arguments(File video, File audio, File output) {
        // mergeArguments takes video, then audio, then output, matching this method's parameter
        // order.
        return mergeArguments(video.getPath(), audio.getPath(), output.getPath());
    }
}
