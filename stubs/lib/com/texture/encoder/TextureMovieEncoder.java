// Stand-in for the texture-encoder library's TextureMovieEncoder, written for this project.
package com.texture.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input Surface, muxed into an MP4 file. Frames are drawn into
 * {@link #getInputSurface()} (e.g. through a WindowSurface); {@link #drainEncoder} moves the
 * encoded output into the file. Not thread-safe: drain and release from one thread.
 */
public class TextureMovieEncoder {
    private static final String TAG = "TextureMovieEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10_000;
    /** Try-again-laters in a row after which an end-of-stream drain gives up (about 2 s). */
    private static final int MAX_EOS_WAITS = 200;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private int trackIndex = -1;
    private boolean muxerStarted;

    public TextureMovieEncoder(int width, int height, int bitRate, File output) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = encoder.createInputSurface();
            encoder.start();
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    /** The Surface to draw frames into; the caller owns it and releases it. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Writes all output the encoder has ready to the muxer. Without endOfStream it returns as soon
     * as the encoder has nothing more. With endOfStream it first signals the end of input, then
     * keeps draining until the end-of-stream buffer arrives, giving up after MAX_EOS_WAITS empty
     * polls in a row.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        int waits = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (++waits >= MAX_EOS_WAITS) {
                    Log.w(TAG, "no end of stream from encoder, giving up");
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("encoder output format changed twice");
                }
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                waits = 0;
                ByteBuffer data = encoder.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config (SPS/PPS) already reached the muxer through the output format.
                if (!config && info.size > 0 && data != null) {
                    if (muxerStarted) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, data, info);
                    } else {
                        Log.w(TAG, "dropping encoded data that came before the output format");
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
            // Anything else (the deprecated INFO_OUTPUT_BUFFERS_CHANGED) needs no action.
        }
    }

    /** Stops and releases the encoder and the muxer. Safe to call more than once. */
    public void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "encoder stop failed", e);
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                // e.g. no samples were written; the muxer is released all the same
                Log.w(TAG, "muxer stop failed", e);
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }
}
