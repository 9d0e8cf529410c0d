package com.rendavan.dungeons;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Thin wrapper around an android.media.MediaCodec decoder.
 *
 * Manages the codec lifecycle (start/stop/release), index-based buffer
 * accessors, and output release; subclasses supply buffer access.
 */
abstract class VideoDecoder {

    protected MediaCodec codec;

    abstract ByteBuffer getInputBuffer(int index);

    abstract ByteBuffer getOutputBuffer(int index, MediaCodec.BufferInfo out);

    /**
     * Creates and configures a MediaCodec decoder for the given MediaFormat.
     *
     * @param format MediaFormat extracted from MediaExtractor (must include
     *               MediaFormat.KEY_MIME)
     * @throws IOException if no decoder can be created for the MIME type
     */
    VideoDecoder(MediaFormat format) throws IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        this.codec = MediaCodec.createDecoderByType(mime);
        // A null surface makes decoded frames come back in output buffers; flags 0 configures a
        // decoder, not an encoder.
        this.codec.configure(format, null, null, 0);
    }

    // ---- Factory --------------------------------------------------------

    /**
     * Creates the VideoDecoder implementation for the given format.
     *
     * @param format MediaFormat describing the input video track
     */
    static VideoDecoder create(MediaFormat format) throws IOException {
        // start() must still be called before any buffer is dequeued.
        return new CodecBufferWrapper(format);
    }

    // ---- Configuration --------------------------------------------------

    /**
     * Called when the codec reports INFO_OUTPUT_BUFFERS_CHANGED. Default no-op: the per-index
     * buffer getters always return the current buffers.
     */
    void refreshOutputBuffers() {
    }

    // ---- Buffer index accessors -----------------------------------------

    /** Dequeues an empty input buffer, returns its index or -1 on timeout.
     * @param timeoutUs microseconds to wait (0 = non-blocking). */
    int dequeueInput(int timeoutUs) {
        // A negative timeout waits indefinitely.
        return this.codec.dequeueInputBuffer(timeoutUs);
    }

    /** Dequeues a decoded output buffer, returns its index or -1 on timeout.
     * @param out       receives the buffer metadata.
     * @param timeoutUs microseconds to wait (0 = non-blocking). */
    int dequeueOutput(MediaCodec.BufferInfo out, int timeoutUs) {
        // Other negative results, such as INFO_OUTPUT_FORMAT_CHANGED, can also arrive; only a
        // non-negative result is a buffer index.
        return this.codec.dequeueOutputBuffer(out, timeoutUs);
    }

    // ---- Buffer I/O (index-based) ---------------------------------------

    /** Submits a filled input buffer. */
    void queueInput(int index, int offset, int size,
                                     long ptsUs, int flags) {
        // index must come from dequeueInput; BUFFER_FLAG_END_OF_STREAM in flags marks the last
        // input.
        this.codec.queueInputBuffer(index, offset, size, ptsUs, flags);
    }

    /** Releases a decoded output buffer back to the codec without rendering it. */
    void releaseOutput(int index) {
        // Each dequeued output index must be released exactly once, or the codec runs out of
        // output buffers.
        this.codec.releaseOutputBuffer(index, false);
    }

    // ---- Lifecycle ------------------------------------------------------

    void flush() {
        // Every index dequeued before the flush becomes invalid afterwards.
        this.codec.flush();
    }

    void start() {
        this.codec.start();
    }

    void stop() {
        // After stop, the codec must be configured again before another start.
        this.codec.stop();
    }

    /** Releases the codec. */
    void release() {
        // No method may be called after release.
        this.codec.release();
    }

    // ---- Output info ----------------------------------------------------

    /** Returns the decoder's current output MediaFormat. */
    MediaFormat getOutputFormat() {
        // Reflects the new format once dequeueOutput has reported INFO_OUTPUT_FORMAT_CHANGED.
        return this.codec.getOutputFormat();
    }
}
