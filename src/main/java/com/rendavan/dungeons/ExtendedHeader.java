/*
 * Reads the TileRecord fields first, then primary and secondary as ints, in stream order.
 */
package com.rendavan.dungeons;

import java.io.IOException;

class ExtendedHeader extends TileRecord {
	int primary;
	int secondary;

	@Override
	void read(DataReader input) throws IOException {
		super.read(input);
		primary = input.readInt();
		secondary = input.readInt();
	}
}
