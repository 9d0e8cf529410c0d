/*
 * Adds a byte and an int to CombatEntity's stats, present only when statusEffect is 1; readStats
 * and writeStats must keep that condition and order alike.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class ExtendedStateEntity extends CombatEntity {
	int extraFlag;
	int extraValue;

	@Override
	void readStats(DataInputStream in, int version) throws IOException {
		super.readStats(in, version);
		if(this.statusEffect == 1)
		{
			this.extraFlag = in.read();
			this.extraValue = in.readInt();
		}
	}

	@Override
	void writeStats(DataOutputStream out) throws IOException {
		super.writeStats(out);
		if(this.statusEffect == 1)
		{
			// Only the low eight bits are written, so extraFlag reads back as 0 to 255.
			out.write(this.extraFlag);
			out.writeInt(this.extraValue);
		}
	}
}
