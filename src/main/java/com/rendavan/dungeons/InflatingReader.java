/*
 * Reads little-endian values from a raw deflate stream, since the Inflater is made with nowrap and
 * expects no zlib header, through one 4096-byte buffer. Every read calls ensureBytes first, which
 * refills the buffer when needed and debits available, then takes the value from byteBuffer at its
 * position. Running out of input raises EOFException, except in readVarInt, which returns -1.
 */
package com.rendavan.dungeons;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class InflatingReader extends DataReader
{
	private InflaterInputStream inflaterStream;
	private Inflater inflater;
	private final int bufferSize;
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	/**
	 * Decoded bytes not yet consumed, counted from byteBuffer's position; ensureBytes subtracts a
	 * request before the caller reads it.
	 */
	int available = 0;

	InflatingReader(InputStream in)
	{
		this.inflater = new Inflater(true);
		this.inflaterStream = new InflaterInputStream(in, this.inflater);
		this.bufferSize = 4096;
		this.buffer = new byte[this.bufferSize];
		this.byteBuffer = ByteBuffer.wrap(this.buffer);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	// Moves the unread bytes to the front of the buffer and refills it until count bytes are there
	private void ensureBytes(int count) throws IOException
	{
		if(this.available < count)
		{
			// Unread bytes move to the front: 3 bytes left at position 4094 go to indices 0 to 2,
			// and refilling starts at index 3.
			int pos = this.byteBuffer.position();
			for(int i = 0; i < this.available; i++)
			{
				this.buffer[i] = this.buffer[pos + i];
			}
			int read = 0;
			// One inflate read may return fewer bytes than asked, so reading repeats until count
			// bytes are there.
			while(this.available < count)
			{
				read = this.inflaterStream.read(this.buffer, this.available, this.bufferSize - this.available);
				if(read < 0)
				{
					throw new EOFException();
				}
				this.available += read;
			}
			((Buffer) this.byteBuffer).rewind();
		}
		this.available -= count;
	}

	@Override
	String readString() throws IOException
	{
		// Reads bytes up to a zero, each widened to a char, into 32 slots, so a string holds at
		// most 31 characters before its terminator.
		char[] chars = new char[32];
		int i = 0;
		while((chars[i] = (char) this.readByte()) != 0)
		{
			i++;
		}
		return new String(chars, 0, i);
	}

	@Override
	void skip() throws IOException
	{
		while((char) this.readByte() != 0);
	}

	@Override
	int readVarInt() throws IOException
	{
		// Reports end of input as -1 instead of throwing; otherwise the byte comes back as 0 to
		// 255.
		try
		{
			this.ensureBytes(1);
		}
		catch(EOFException e)
		{
			return -1;
		}
		return this.byteBuffer.get() & 0xFF;
	}

	@Override
	byte readByte() throws IOException
	{
		this.ensureBytes(1);
		return this.byteBuffer.get();
	}

	@Override
	float readFloat() throws IOException
	{
		this.ensureBytes(4);
		return this.byteBuffer.getFloat();
	}

	@Override
	int readInt() throws IOException
	{
		this.ensureBytes(4);
		return this.byteBuffer.getInt();
	}

	@Override
	short readShort() throws IOException
	{
		this.ensureBytes(2);
		return this.byteBuffer.getShort();
	}

	@Override
	int readLength() throws IOException
	{
		this.ensureBytes(1);
		return this.byteBuffer.get() & 0xFF;
	}

	@Override
	int readUnsignedShort() throws IOException
	{
		this.ensureBytes(2);
		return this.byteBuffer.getShort() & 0xFFFF;
	}

	void close()
	{
		// Releases the inflater's native memory and drops the buffers, so no read may follow; the
		// wrapped input stream is not closed here.
		this.inflater.end();
		this.inflater = null;
		this.inflaterStream = null;
		this.buffer = null;
		this.byteBuffer = null;
	}

	void readFully(byte[] b) throws IOException
	{
		// b.length, like n in skipBytes, must fit in the 4096-byte buffer for ensureBytes to
		// gather it.
		this.ensureBytes(b.length);
		this.byteBuffer.get(b);
	}

	void skipBytes(int n) throws IOException
	{
		this.ensureBytes(n);
		((Buffer) this.byteBuffer).position(this.byteBuffer.position() + n);
	}

}
