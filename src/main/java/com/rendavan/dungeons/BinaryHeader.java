/*
 * Serializes a fixed 12-byte record: two shorts, then offsetX and offsetY as ints. write keeps
 * read's order, so a written header reads back unchanged.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BinaryHeader extends BinaryRecord {
	short typeCode;
	short flags;
	int offsetX;
	int offsetY;

	@Override
	void read(DataInputStream in) throws IOException {
		typeCode = in.readShort();
		flags = in.readShort();
		offsetX = in.readInt();
		offsetY = in.readInt();
	}

	@Override
	void write(DataOutputStream out) throws IOException {
		out.writeShort(typeCode);
		out.writeShort(flags);
		out.writeInt(offsetX);
		out.writeInt(offsetY);
	}
}
