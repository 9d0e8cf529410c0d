/*
 * Entity2 with six optional children whose presence is stored in flag bits 21 down to 16, child 0
 * on the highest bit. writeToStream builds that mask, writes the body with 0x0400 also set, then
 * writes each present child in order. load and loadFrom read the children back in that order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CompositeGroup extends Entity2 {

	Entity2[] children;
	
	CompositeGroup() {
		this.children = new Entity2[] {null, null, null, null, null, null};
	}
	
	@Override
	void load(DataReader reader, int flags) throws IOException {
		super.load(reader, flags);
		int bit = 0x00200000;
		for (int i = 0; i < 6; i++) {
			if ((flags & bit) != 0) {
				this.children[i] = Entity2.read(reader);
			}
			bit >>= 1;
		}
	}
	
	@Override
	void writeToStream(DataOutputStream output) throws IOException {
		int flags = 0;
		for (int i = 0; i < 6; i++) {
			// Shifting before setting puts child 0 at mask bit 5, which the shift by 16 moves to
			// bit 21 to match the readers.
			flags <<= 1;
			if (this.children[i] != null) {
				flags |= 1;
			}
		}
		
		writeBody(output, 0x0400 | (flags << 16));
		
		for (int i = 0; i < 6; i++) {
			if (this.children[i] != null) {
				this.children[i].writeToStream(output);
			}
		}
	}
	
	@Override
	void loadFrom(DataInputStream input, int flags) throws IOException {
		super.loadFrom(input, flags);
		int bit = 0x00200000;
		for (int i = 0; i < 6; i++) {
			if ((flags & bit) != 0) {
				this.children[i] = Entity2.readFrom(input);
			}
			bit >>= 1;
		}
	}
}
