/*
 * Serializes a part with up to nine child parts. writeToStream packs one presence bit per child
 * into the header flags, then writes each present child in index order. Both load paths read the
 * same bits from dt to rebuild the children in that order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A part with nine child sockets; a set bit in the header marks each present child. */
class ChildBlock extends Entity2 {
	Entity2[] children = {null, null, null, null, null, null, null, null, null};

	@Override
	void writeToStream(DataOutputStream dos) throws IOException {
		int flagBits = 0;
		int j = 0;

		// Child 0 lands in the highest of the nine bits, so if only children 0 and 8 are present
		// the result is 100000001, or 0x101.
		for (int i = 0; i < 9; i++) {
			flagBits <<= 1;
			if (this.children[i] != null) {
				flagBits |= 1;
			}
		}

		// The shift by 16 moves child 0 to bit 24 (0x1000000) and child 8 to bit 16, leaving the
		// low bits free for the 0x200 ORed in next.
		flagBits <<= 16;
		flagBits |= 0x200;
		writeBody(dos, flagBits);

		// Children go out in the same index order the readers expect; absent ones write nothing.
		while (j < 9) {
			if (this.children[j] != null) {
				this.children[j].writeToStream(dos);
			}
			j++;
		}
	}

	@Override
	void load(DataReader c, int dt) throws IOException {
		super.load(c, dt);

		// The mask starts at bit 24, child 0's bit, and moves down one bit per child, matching the
		// write layout.
		int ref = 0x1000000;
		for (int i = 0; i < 9; i++) {
			if ((dt & ref) != 0) {
				this.children[i] = Entity2.read(c);
			}
			ref >>= 1;
		}
	}

	@Override
	void loadFrom(DataInputStream dis, int dt) throws IOException {
		super.loadFrom(dis, dt);

		int ref = 0x1000000;
		for (int i = 0; i < 9; i++) {
			if ((dt & ref) != 0) {
				this.children[i] = Entity2.readFrom(dis);
			}
			ref >>= 1;
		}
	}
}
