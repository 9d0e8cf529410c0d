/*
 * Pairs a float array with a native-order direct byte buffer of the requested byte size. Callers
 * fill the array from getValues, which also rewinds the byte buffer to position 0. uploadValues
 * then copies the first count floats into the buffer through its float view, starting at index 0.
 */
package com.rendavan.dungeons;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class NativeFloatArray {
   private final float[] localCopy;
   private final FloatBuffer streamWriter;
   private final ByteBuffer workBuffer;

   ByteBuffer getByteBuffer() {
      return this.workBuffer;
   }

   float[] getValues() {
      ((Buffer) this.workBuffer).position(0);
      return this.localCopy;
   }

   void uploadValues(int count) {
      ((Buffer) this.streamWriter).position(0);
      this.streamWriter.put(this.localCopy, 0, count);
   }

   NativeFloatArray(int bytesNeeded) {
      // Rounds up to whole floats: 10 bytes gives 3 floats.
      this.localCopy = new float[((bytesNeeded + 4 - 1) / 4)];
      this.workBuffer = ByteBuffer.allocateDirect(bytesNeeded).order(ByteOrder.nativeOrder());
      ((Buffer) this.workBuffer).position(0);
      this.streamWriter = this.workBuffer.asFloatBuffer();
      ((Buffer) this.streamWriter).position(0);
   }
}
