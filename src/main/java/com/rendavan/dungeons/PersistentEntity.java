/*
 * Appends one int to the inherited stat stream only when statusEffect is 2. Both read and write
 * check this after the superclass call, so the two streams stay aligned.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class PersistentEntity extends CombatEntity {
	int extraValue;

	@Override
	void readStats(final DataInputStream dataInputStream, final int version) throws IOException {
		super.readStats(dataInputStream, version);
		if (this.statusEffect == 2) {
			this.extraValue = dataInputStream.readInt();
		}
	}

	@Override
	void writeStats(final DataOutputStream dataOutputStream) throws IOException {
		super.writeStats(dataOutputStream);
		if (this.statusEffect == 2) {
			dataOutputStream.writeInt(this.extraValue);
		}
	}
}
