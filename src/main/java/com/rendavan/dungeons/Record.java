/*
 * Serializes a flags int whose low byte is a type tag, followed by an int and a float only for
 * tags other than 0 and 2. read and write must agree on that layout.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class Record extends Piece {
int extra;
float extraFloat;
int flags;

Record() {
}

void read(DataInputStream in) throws IOException {
	flags = in.readInt();
	// The low byte holds the type; types 0 and 2 carry no extra data.
	int tag = flags & 0xff;
	if (tag != 0x2 && tag != 0x0) {
		extra = in.readInt();
		extraFloat = in.readFloat();
	}
}

void setType(int value) {
	// Only the low byte is cleared, so a value above 0xff also sets higher bits of flags.
	flags = (flags & ~0xff) | value;
}

void write(DataOutputStream out) throws IOException {
	out.writeInt(flags);
	int tag = flags & 0xff;
	if (tag != 0x2 && tag != 0x0) {
		out.writeInt(extra);
		out.writeFloat(extraFloat);
	}
}

Record(int flags) {
this.flags = flags;
}
}
