/*
 * Extends the parent's stream serialization by writing savedCount after the parent's data, so
 * readFrom must read it back in the same order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class SaveRecord extends RetryPolicy {
	int savedCount;
	int spareA;
	int spareB;
	int spareC;
	int spareD;

	@Override
	void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		savedCount = in.readInt();
	}

	@Override
	void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		out.writeInt(savedCount);
	}
}
