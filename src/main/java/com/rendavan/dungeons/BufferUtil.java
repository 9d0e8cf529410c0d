/*
 * Static helpers for sprite geometry: direct native-order buffers, a shared quad index buffer,
 * vertex arrays sized per sprite, and packing of colour bytes into float bit patterns.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class BufferUtil {

	//
	// VERTEX BUFFER HELPERS
	//=======================================================================

	private static ByteBuffer allocateNative(int capacity) {
		ByteBuffer bb = ByteBuffer.allocateDirect(capacity);
		bb.order(ByteOrder.nativeOrder());
		bb.position(0);
		return bb;
	}
	
	static ByteBuffer createIndexBuffer(int sprites)
	{
		ByteBuffer bb = allocateNative(sprites*12); // 6 indices * 2 bytes per sprite
		
		bb.position(0);
		// Each sprite's four vertices j..m form two triangles, (j,k,l) and (j,l,m), which share
		// the j-l diagonal; e.g. sprite 1 gets indices 4,5,6,4,6,7.
		short j = 0, k = 1, l = 2, m = 3;
		for (int i = 0; i < sprites; i++) {
			bb.putShort(j);
			bb.putShort(k);
			bb.putShort(l);
			bb.putShort(j);
			bb.putShort(l);
			bb.putShort(m);
			j += 4;
			k += 4;
			l += 4;
			m += 4;
		}
		return bb;
	}
	
	static NativeFloatArray createVertexArray(int size, int vdSize)
	{
		// Four vertices per sprite, each taking vdSize floats.
		return new NativeFloatArray(size*4*vdSize);
	}
	
	//
	// UTILITY METHODS
	//=======================================================================
	

	static float byteToFloat(byte b) {
		// Puts the byte in the top eight bits of the bit pattern, with the lower 24 bits zero.
		return Float.intBitsToFloat((b & 255) << 24);
	}
	
	static float bytesToFloat(byte b1, byte b2, byte b3, byte b4) {
		// b1 becomes the lowest byte and b4 the highest; the bits are reused as they are, not
		// converted numerically.
		return Float.intBitsToFloat((b1 & 255) | ((b2 & 255) << 8) | ((b3 & 255) << 16) | ((b4 & 255) << 24));
	}
	
	static int unsignedByte(byte b) {
		return b & 255;
	}

}
