/*
 * Chooses how a video file is recoded. If a simulated 720p transcode of the file with
 * MediaTranscoder succeeds, it returns a recoder backed by that transcoder; otherwise it falls
 * back to the FFmpeg recoder from MediaFileFactory. The Android recoder accepts only H264 video,
 * passthrough audio and MP4 containers at up to 720p, and it throws before any work starts when
 * the options ask for anything else. Its options come from the nested builder, which is itself the
 * options object. The probe runs synchronously on the calling thread against a uniquely named
 * temporary file under the app's files directory, which is deleted afterwards.
 */
package de.brilaro.cewe.applib.core.utils;

import android.app.Application;
import android.content.Context;

import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoRecoder;

import de.brilaro.core.lang.ProgressCallback;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.slf4j.LoggerFactory;

public class AndroidVideoRecoderFactory implements MediaFileFactory.VideoRecoderFactory
{

    /**
     * Holds the Application context, so the factory does not keep an activity alive.
     */
    private Context mContext;

    public AndroidVideoRecoderFactory(Application app)
    {
        mContext = app;
    }

    @Override public VideoRecoder createVideoRecoder(File videoFile)
    {
        // The probe runs on every call, so each request costs one simulated transcode of the file.
        if (isSupportedByAndroid(videoFile))
        {
            return new AndroidVideoRecoder();
        }
        return MediaFileFactory.createFFMpegVideoRecoder();
    }

    private boolean isSupportedByAndroid(File file)
    {
        // A random name keeps concurrent probes from sharing one target file.
        String tmp = "transcodeTest_" + UUID.randomUUID().toString();
        File target = new File(mContext.getFilesDir(), tmp);
        try
        {
            // Simulate mode runs the transcoder's checks with the 720p preset. Only a
            // TranscoderException marks the file as unsupported; any other exception propagates to
            // the caller after the finally block.
            MediaTranscoder.getInstance().transcodeVideoSynchronously(
                    MediaTranscoder.MTMode.Simulate,
                    file, target, MediaFormatStrategyPresets.createAndroid720pStrategy(),
                    null);
        }
        catch (MediaTranscoder.TranscoderException e)
        {
            LoggerFactory.getLogger(getClass()).warn("simulation shows no android support for " + file + " reason: ", e);
            return false;
        }
        finally
        {
            // Runs whether the simulation failed or not; the result of delete is ignored.
            target.delete();
        }
        return true;
    }

    private static class AndroidVideoRecoder implements VideoRecoder
    {

        @Override public Set<MediaContainerFormat> getContainers(Codec videoCodec)
        {
            // The container set is the same whatever codec is passed in.
            return EnumSet.of(MediaContainerFormat.MP4);
        }

        @Override public Set<Codec> getCodecs()
        {
            return EnumSet.of(Codec.PassthroughAudio, Codec.H264);
        }

        @Override public void recodeVideo(String inputFile, String outputFile,
                                          VideoCodecOptions opts,
                                          final ProgressCallback<Float> progressCallback) throws Exception
        {
            // The checks run in the order size, audio, video, container, so the first mismatch
            // names the failing option. An unset codec or container (null) also fails its check.
            if (isGreater720p(opts.getMaxFrameHeight(), opts.getMaxFrameWidth()))
            {
                throw new MediaTranscoder.TranscoderException("currently only 720p transcoding supported");
            }
            if (opts.getAudioCodec() != Codec.PassthroughAudio)
                throw new MediaTranscoder.TranscoderException(
                        "audio not supported: " + opts.getAudioCodec());
            if (opts.getVideoCodec() != Codec.H264)
                throw new MediaTranscoder.TranscoderException(
                        "video not supported: " + opts.getVideoCodec());
            if (opts.getContainer() != MediaContainerFormat.MP4)
                throw new MediaTranscoder.TranscoderException(
                        "container not supported: " + opts.getContainer());
            LoggerFactory.getLogger(getClass()).info("trying to transcode video {} using android hardware acceleration...", inputFile);
            // Blocks until the transcode is done. Transcoder progress goes unchanged to the
            // caller's callback, and the preset is built from the options' average bitrate.
            MediaTranscoder.getInstance()
                    .transcodeVideoSynchronously(
                            MediaTranscoder.MTMode.Transcode,
                            new File(inputFile), new File(outputFile),
                            MediaFormatStrategyPresets.createAndroid720pStrategy(opts.getAverageBitrate()),
                            new MediaTranscoder.Listener()
                            {
                                @Override public void onTranscodeProgress(float v)
                                {
                                    progressCallback.notifyProgress(v);
                                }
                            });
            LoggerFactory.getLogger(getClass()).info("...completed to transcode video {} using android hardware acceleration to {}", inputFile, outputFile);
        }

        @Override public VideoCodecOptionsBuilder createOptionsBuilder()
        {
            return new AndroidVideoRecoderFactory.VideoCodecOptionsBuilder();
        }

        /**
         * True when the height is exactly 720 and the width over 1280, when the height is exactly
         * 1280 and the width over 720, or when the height is over 720 and the width over 1280. For
         * example, 1080 by 1920 gives true through the third test. Both 720 by 1280 and 1080 by
         * 1280 give false, because the width is not over 1280. The builder default of 0 by 0 also
         * passes.
         */
        private boolean isGreater720p(int maxFrameHeight, int maxFrameWidth)
        {
            return (maxFrameHeight == 720 && maxFrameWidth > 1280)
                    || (maxFrameHeight == 1280 && maxFrameWidth > 720)
                    || (maxFrameHeight > 720 && maxFrameWidth > 1280);
        }
    }

    /**
     * Serves as both the builder and the built options. Each setter returns this and build returns
     * the same object, so setter calls made after build change options that were already handed
     * out.
     */
    private static class VideoCodecOptionsBuilder implements VideoRecoder.VideoCodecOptionsBuilder, VideoRecoder.VideoCodecOptions
    {
        private int mMaxWidth;
        private int mMaxHeight;
        private int mFPS;
        private int mBitrate;
        private VideoRecoder.MediaContainerFormat mMediaContainerFormat;
        private VideoRecoder.Codec mCodecVideo;
        private VideoRecoder.Codec mCodecAudio;

        @Override public VideoRecoder.VideoCodecOptionsBuilder setMaxFrameWidth(int maxWidth)
        {
            mMaxWidth = maxWidth;
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setMaxFrameHeight(int maxHeight)
        {
            mMaxHeight = maxHeight;
            return this;
        }

        /**
         * The minimum and maximum setters store nothing; their matching getters below return the
         * average bitrate instead.
         */
        @Override public VideoRecoder.VideoCodecOptionsBuilder setMinimumBitrate(int bitrate)
        {
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setMaximumBitrate(int bitrate)
        {
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setFramesPerSecond(int fps)
        {
            mFPS = fps;
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setAverageBitrate(int bitsPerSecond)
        {
            mBitrate = bitsPerSecond;
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setContainer(VideoRecoder.MediaContainerFormat container)
        {
            mMediaContainerFormat = container;
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setVideoCodec(VideoRecoder.Codec codec)
        {
            mCodecVideo = codec;
            return this;
        }

        @Override public VideoRecoder.VideoCodecOptionsBuilder setAudioCodec(VideoRecoder.Codec codec)
        {
            mCodecAudio = codec;
            return this;
        }

        @Override public int getMaxFrameWidth()
        {
            return mMaxWidth;
        }

        @Override public int getMaxFrameHeight()
        {
            return mMaxHeight;
        }

        @Override public int getFramesPerSecond()
        {
            return mFPS;
        }

        @Override public int getAverageBitrate()
        {
            return mBitrate;
        }

        /**
         * Returns the value set through setAverageBitrate, and so does getMaximumBitrate; 0 if
         * that setter was never called.
         */
        @Override public int getMinimumBitrate()
        {
            return mBitrate;
        }

        @Override public int getMaximumBitrate()
        {
            return mBitrate;
        }

        @Override public VideoRecoder.MediaContainerFormat getContainer()
        {
            return mMediaContainerFormat;
        }

        @Override public VideoRecoder.Codec getVideoCodec()
        {
            return mCodecVideo;
        }

        @Override public VideoRecoder.Codec getAudioCodec()
        {
            return mCodecAudio;
        }

        @Override public VideoRecoder.VideoCodecOptions build()
        {
            return this;
        }
    }
}
