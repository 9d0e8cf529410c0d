/*
 * Reads a tile change whose leading mask byte says which fields follow: bit 1 for x, y and z, then
 * bit 4 for tileId, then bit 2 for variant.
 */
package com.rendavan.dungeons;

import java.io.IOException;

class TilePatch
extends Loader {
	Byte mask;
	int x;
	int y;
	int z;
	short tileId;
	short variant;

	@Override
	void read(DataReader dataReader) throws IOException {
		this.mask = dataReader.readByte();
		if ((this.mask & 1) != 0) {
			this.x = dataReader.readInt();
			this.y = dataReader.readInt();
			this.z = dataReader.readInt();
		}
		if ((this.mask & 4) != 0) {
			this.tileId = dataReader.readShort();
		}
		if ((this.mask & 2) != 0) {
			this.variant = dataReader.readShort();
		}
	}
}
