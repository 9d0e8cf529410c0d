/*
 * Adds a value and a timer to a scripted slot, saved after the parent's fields; read and write
 * must keep this order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ScriptedSlotValued
	extends ScriptedSlot {
	int value;
	int timer;

	ScriptedSlotValued() {
	}

	@Override
	void read(DataInputStream dataInputStream)
		throws IOException {
		super.read(dataInputStream);
		// read() yields one unsigned byte (0 to 255) or -1 at end of stream, and write keeps only
		// the low 8 bits.
		this.value = dataInputStream.read();
		this.timer = dataInputStream.readInt();
	}

	@Override
	void write(DataOutputStream dataOutputStream)
		throws IOException {
		super.write(dataOutputStream);
		dataOutputStream.write(this.value);
		dataOutputStream.writeInt(this.timer);
	}

	ScriptedSlotValued(int n, int n2, int n3) {
		super(n, n2);
		this.value = n3;
		this.timer = 0;
	}

	ScriptedSlotValued(ColorValue colorValue) {
		super(colorValue);
		this.value = colorValue.getRgbBits();
		this.timer = 0;
	}
}
