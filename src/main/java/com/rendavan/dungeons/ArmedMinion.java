/*
 * Combat entity with energy and limit fixed at 300 that may hold up to four Entity2 children. The
 * 0x0400 bit from getFlagBits tells readStats that a child block follows the base stats.
 * writeStats writes that block as a count byte followed by each child.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ArmedMinion extends CombatEntity {

	Entity2[] children;
	
	ArmedMinion() {
		this.children = null;
		this.energy = 300;
	}
	
	@Override
	int getFlagBits() {
		if (this.children != null) {
			return 0x0400;
		}
		return 0;
	}
	
	@Override
	protected int computeLimit(int level) {
		return 300;
	}
	
	@Override
	void readStats(DataInputStream input, int flags) throws IOException {
		super.readStats(input, flags);
		if ((flags & 0x0400) != 0) {
			this.children = new Entity2[4];
			int count = input.read();
			int i;
			for (i = 0; i < count; i++) {
				this.children[i] = Entity2.readFrom(input);
			}
			while (i < 4) {
				this.children[i] = null;
				i++;
			}
		}
	}
	
	@Override
	void writeStats(DataOutputStream output) throws IOException {
		super.writeStats(output);
		if (this.children != null) {
			int count = 0;
			// Children are packed from index 0, so counting stops at the first null; e.g. two
			// children then nulls writes count 2.
			while (count < 4 && this.children[count] != null) {
				count++;
			}
			output.write(count);
			for (int i = 0; i < count; i++) {
				this.children[i].writeToStream(output);
			}
		}
	}
}
