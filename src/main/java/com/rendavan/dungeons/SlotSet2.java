package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fixed-size array of optional Entity2 slots. It is saved as a version int, a 16-bit occupancy
 * mask, then each present entity in slot order. readFrom reads the same layout back, filling only
 * the slots whose mask bit is set.
 */
class SlotSet2 {
	Entity2[] slots;
	int version;

	SlotSet2(int count) {
		int i = 0;
		slots = new Entity2[count];

		while (i < count) {
			slots[i] = null;
			++i;
		}
	}

	void readFrom(DataInputStream stream) throws IOException {
		int count = slots.length;
		version = stream.readInt();

		// One bit per slot, the first slot in the highest bit
		int bit = LeverMachine.halfPower(count);
		int flags = stream.readShort();

		// Slots whose bit is clear are left as they were, not set to null.
		for (int index = 0; index < count; ++index, bit >>= 1) {
			if ((flags & bit) != 0) {
				slots[index] = Entity2.readFrom(stream);
			}
		}
	}

	void writeTo(DataOutputStream stream) throws IOException {
		int count = slots.length;
		stream.writeInt(version);

		int occupancy = 0;

		for (int index = 0; index < count; ++index) {
			// Shifting before the OR puts slot 0 in the highest used bit: with 3 slots and only
			// slot 0 filled, the mask is 0b100 = 4.
			occupancy <<= 1;

			if (slots[index] != null) {
				occupancy |= 1;
			}
		}

		// writeShort keeps only the low 16 bits of the mask.
		stream.writeShort(occupancy);

		for (int index = 0; index < count; ++index) {
			Entity2 entity = slots[index];

			if (entity != null) {
				entity.writeToStream(stream);
			}
		}
	}
}
