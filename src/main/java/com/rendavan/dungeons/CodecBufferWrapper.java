/*
 * Video decoder that gets its input and output buffers by index, through MediaCodec's per-index
 * getInputBuffer and getOutputBuffer calls on the codec object held by the superclass.
 */
package com.rendavan.dungeons;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

class CodecBufferWrapper extends VideoDecoder {

    //--------------------------------------------------------------------------
    // Construct from a MediaFormat.
    //--------------------------------------------------------------------------
    CodecBufferWrapper(MediaFormat format) throws IOException { super(format); }

    //--------------------------------------------------------------------------
    // Buffer accessors — use the per-index buffer methods of the codec object.
    //--------------------------------------------------------------------------
    @Override
    ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    @Override
    ByteBuffer getOutputBuffer(int index, MediaCodec.BufferInfo info) {
        // The BufferInfo argument is not used here, because the index alone picks the buffer.
        return codec.getOutputBuffer(index);
    }
}
