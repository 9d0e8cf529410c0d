/*
 * Reads the TileRecord fields, then an int id and an int length followed by that many bytes; a
 * negative length throws.
 */
package com.rendavan.dungeons;

import java.io.IOException;

class PayloadRecord extends TileRecord {
	int id;
	byte[] payload;

	@Override
	void read(DataReader input) throws IOException {
		super.read(input);
		id = input.readInt();
		int size = input.readInt();
		payload = new byte[size];
		for (int i = 0; i < size; i++) {
			payload[i] = input.readByte();
		}
	}
}
