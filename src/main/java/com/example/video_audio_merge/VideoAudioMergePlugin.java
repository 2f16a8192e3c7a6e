/*
 * Merges the audio of one media file with the video of another into a new MP4, on request from
 * Dart over the "video_audio_merge" method channel. onMethodCall reads three paths and hands the
 * work to a background thread running combineTwoVideos. That method adds the tracks to a
 * MediaMuxer, starts it, copies audio samples up to the video's duration and then every video
 * sample, and releases the extractors and muxer. Each outcome reaches Dart as result.success(true)
 * or result.success(false), posted to the main looper. On success both input files are deleted
 * through deleteFile.
 */
package com.example.video_audio_merge;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * VideoAudioMergePlugin
 */
public class VideoAudioMergePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {


    /**
     * Log tag shared by every log call in this class except the one in onAttachedToActivity.
     */
    static String TAG = "VideoAudioMergePlugin";
    /**
     * Size of the reusable sample buffers: 500 * 1024 = 512,000 bytes, used for both the audio and
     * the video copy loops.
     */
    private static final int ALLOCATE_BUFFER = 500 * 1024;
    private Activity activity;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side uses; with the embedding API the
        // channel is built on the engine's Dart executor.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(),
                "video_audio_merge");
        channel.setMethodCallHandler(this);
    }

    /**
     * Registrar-based registration path; it builds a fresh plugin instance whose activity field is
     * never set.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "video_audio_merge");
        channel.setMethodCallHandler(new VideoAudioMergePlugin());
    }


    /**
     * Dispatches on the method name; unknown names get notImplemented so the Dart call fails
     * instead of hanging.
     */
    @Override
    public void onMethodCall(
            final MethodCall call,
            final MethodChannel.Result result) {

        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("mergeVideoAudio")) {
            final String videoPath = call.argument("videoPath");
            final String audioPath = call.argument("audioPath");
            final String outputPath = call.argument("outputPath");
            Log.i(TAG, "videoPath:" + videoPath);
            Log.i(TAG, "audioPath:" + audioPath);
            Log.i(TAG, "outputPath:" + outputPath);
            // The merge runs off the platform thread so copying large files does not block it; the
            // result is posted back later from combineTwoVideos.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // outputPath is treated as a directory, e.g. videoPath "/a/clip.mp4" with
                    // outputPath "/out" gives "/out/Audio_clip.mp4".
                    File outputVideoFile = new File(outputPath, "Audio_" + new File(videoPath).getName());
                    // A start time of 0 copies audio from its beginning and leaves its timestamps
                    // unshifted.
                    combineTwoVideos(audioPath, 0, videoPath, outputVideoFile, result);
                }
            }).start();
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Clearing the handler stops further Dart calls from reaching this instance once the
        // engine detaches.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity");
        activity = activityPluginBinding.getActivity();
       Log.e("xxx", "storagePermissions");
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(
            ActivityPluginBinding activityPluginBinding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }

    public static void combineTwoVideos(String audioPath, long startTimeUs, String videoPath, File finalVideoFile, final MethodChannel.Result result) {
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {

            try {
                // The muxer is created first; a failure to open the output file raises IOException
                // and goes to the inner catch.
                muxer = new MediaMuxer(finalVideoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                int audioTrackIndex = -1;
                int audioMuxerTrackIndex = -1;
                int maxChunkSize = 0;

                audioExtractor.setDataSource(audioPath);
                int numTracks = audioExtractor.getTrackCount();

                // Every track whose MIME starts with "audio/" is added to the muxer, but the index
                // variables keep only the last one matched, and only that track is copied below.
                for (int i = 0; i < numTracks; ++i) {
                    MediaFormat format = audioExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);

                    if (mime.startsWith("audio/")) {
                        audioMuxerTrackIndex = muxer.addTrack(format);
                        audioTrackIndex = i;
                        maxChunkSize = ALLOCATE_BUFFER;
                    }
                }

                /**
                 * Separate MediaExtractor for the video file.
                 */
                videoExtractor.setDataSource(videoPath);
                numTracks = videoExtractor.getTrackCount();
                int videoMuxerTrack = -1;
                long videoDuration = 0;
                int fps = 0;
                int videoTrackIndex = -1;
                for (int i = 0; i < numTracks; ++i) {
                    MediaFormat format = videoExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        videoMuxerTrack = muxer.addTrack(format);
                        fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
                        // KEY_DURATION is in microseconds and later bounds how much audio is
                        // copied.
                        videoDuration = format.getLong(MediaFormat.KEY_DURATION);
                        videoTrackIndex = i;
                        maxChunkSize = ALLOCATE_BUFFER;
                    }
                }

                // MediaMuxer accepts tracks only before start, so both track scans must finish
                // first.
                muxer.start();

                audioExtractor.selectTrack(audioTrackIndex);
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer audioByteBuffer = ByteBuffer.allocate(maxChunkSize);

                while (true) {
                    // Reads the current sample into the buffer from position 0; a negative count
                    // means the track has no more samples.
                    int chunkSize = audioExtractor.readSampleData(audioByteBuffer, 0);
                    if (chunkSize < 0) {
                        audioExtractor.unselectTrack(audioTrackIndex);
                        break;
                    }
                    long presentationTimeUs = audioExtractor.getSampleTime();

                    // Samples before startTimeUs are skipped, not written, so the output audio
                    // begins at the requested offset.
                    if (presentationTimeUs < startTimeUs) {
                        audioExtractor.advance();
                        continue;
                    }

                    // Audio stops at the first sample past the video's end, e.g. with startTimeUs
                    // 0 and a 10,000,000 µs video, a sample at 10,020,000 µs ends the loop.
                    if (presentationTimeUs > startTimeUs + videoDuration) {

                        break;
                    }

                    audioBufferInfo.size = chunkSize;
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    // Shifting by startTimeUs makes the first copied audio sample line up with
                    // time 0 of the video.
                    audioBufferInfo.presentationTimeUs = presentationTimeUs - startTimeUs;
                    muxer.writeSampleData(audioMuxerTrackIndex, audioByteBuffer, audioBufferInfo);
                    // advance moves to the next sample; without it readSampleData would return the
                    // same sample forever.
                    audioExtractor.advance();

                }

                // Video is copied only after the audio loop ends, reusing the same buffer size.
                videoExtractor.selectTrack(videoTrackIndex);
                MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer videoByteBuffer = ByteBuffer.allocate(maxChunkSize);

                while (true) {
                    int chunkSize = videoExtractor.readSampleData(videoByteBuffer, 0);
                    if (chunkSize < 0) {
                        videoExtractor.unselectTrack(videoTrackIndex);
                        break;
                    }

                    videoBufferInfo.size = chunkSize;
                    videoBufferInfo.offset = 0;
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    // Every video sample keeps the presentation time that the extractor reports, so
                    // B-frames and a variable frame rate keep their order and timing.
                    videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    muxer.writeSampleData(videoMuxerTrack, videoByteBuffer, videoBufferInfo);
                    videoExtractor.advance();
                }


            } catch (final IOException e) {
                // Reached when setDataSource or the MediaMuxer constructor cannot open a file.
                Log.e(TAG, "combineTwoVideos: ", e);
                audioExtractor.release();
                videoExtractor.release();
                if (muxer != null)
                    muxer.release();
                // Flutter results must be delivered on the platform's main thread, so the reply is
                // posted there rather than sent from the worker thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        result.success(false);
                    }
                };
                mainHandler.post(myRunnable);
                // Returning here skips the success path, so neither input file is deleted after a
                // failure.
                return;
            }
        } catch (Throwable error) {
            // Any other failure: clean up, log it and report false
            audioExtractor.release();
            videoExtractor.release();
            if (muxer != null)
                muxer.release();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    result.success(false);
                }
            };
            mainHandler.post(myRunnable);
            // The log call comes after the post, so the Dart side may receive false before the
            // error is written to the log.
            Log.e(TAG, "combineTwoVideos: ", error);
            return;
        }

        // Reached only when both copy loops ended without an exception.
        audioExtractor.release();
        videoExtractor.release();
        muxer.release();
        // Inputs are removed only after a successful merge.
        deleteFile(audioPath);
        deleteFile(videoPath);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // true tells Dart the output file named in onMethodCall has been written.
                result.success(true);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Any exception is swallowed and the boolean from delete is ignored, so a file that cannot be
     * removed goes unreported.
     */
    static void deleteFile(String mediaPath) {
        try {
            File file = new File(mediaPath);
            file.delete();
        } catch (Exception e) {
        }
    }

}
