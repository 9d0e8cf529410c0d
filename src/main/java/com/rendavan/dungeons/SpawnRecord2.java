/*
 * Fixed-layout record of an id, a 16-bit flag field and a three-float position. It reads from a
 * DataReader or a DataInputStream and writes to a DataOutputStream in one order: int, unsigned
 * short, then three floats. The static factories build a blank record and fill it from the source.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SpawnRecord2 {

	int id;
	int flags;
	float posX;
	float posY;
	float posZ;
	
	SpawnRecord2() {
	}
	
	static SpawnRecord2 fromReader(DataReader reader) throws IOException {
		SpawnRecord2 record = new SpawnRecord2();
		record.loadFrom(reader);
		return record;
	}
	
	static SpawnRecord2 fromStream(DataInputStream input) throws IOException {
		SpawnRecord2 record = new SpawnRecord2();
		record.readFromStream(input);
		return record;
	}
	
	void loadFrom(DataReader reader) throws IOException {
		this.id = reader.readInt();
		// Read as unsigned so values 0 to 65535 survive a round trip through writeShort, which
		// keeps only the low 16 bits.
		this.flags = reader.readUnsignedShort();
		this.posX = reader.readFloat();
		this.posY = reader.readFloat();
		this.posZ = reader.readFloat();
	}
	
	void readFromStream(DataInputStream input) throws IOException {
		this.id = input.readInt();
		this.flags = input.readUnsignedShort();
		this.posX = input.readFloat();
		this.posY = input.readFloat();
		this.posZ = input.readFloat();
	}
	
	void writeToStream(DataOutputStream output) throws IOException {
		output.writeInt(this.id);
		output.writeShort(this.flags);
		output.writeFloat(this.posX);
		output.writeFloat(this.posY);
		output.writeFloat(this.posZ);
	}
	
	/**
	 * Copies a Stats3 record: damage and range become id and flags, the three floats the position.
	 */
	SpawnRecord2(Stats3 record) {
		this.id = record.damage;
		this.flags = record.range;
		this.posX = record.speed;
		this.posY = record.accuracy;
		this.posZ = record.critical;
	}
}
