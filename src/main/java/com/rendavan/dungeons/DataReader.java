/*
 * Abstract source of primitive reads: strings, ints, bytes, floats, shorts, variable-length ints
 * and lengths, each able to throw IOException.
 */
package com.rendavan.dungeons;

import java.io.IOException;

abstract class DataReader
{
	abstract String readString() throws IOException;
	abstract void skip() throws IOException;
	abstract int readInt() throws IOException;
	abstract byte readByte() throws IOException;
	abstract float readFloat() throws IOException;
	abstract int readVarInt() throws IOException;
	abstract short readShort() throws IOException;
	abstract int readUnsignedShort() throws IOException;
	abstract int readLength() throws IOException;
}
