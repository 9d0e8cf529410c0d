/*
 * Binary record for a placed map object. read takes a 16-bit type and create picks a subclass from
 * its low byte. readFields then reads the subclass body, a header whose length depends on the high
 * byte, the extra block and a fixed trailer of floats and ints. write emits the same sequence in
 * the same order, so the two must change together. create returns null for a low byte it does not
 * list.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class MapObject
{
	int type;
	int variant; //uint8
	int index; //uint8
	int param; //int32
	ExtraBlock extra;
	float weight;
	int flags;
	float posX;
	float posY;
	float posZ;
	float rotation;
	float scale;

	MapObject() {
		extra = new ExtraBlock();
	}

	static MapObject read(DataInputStream in) throws IOException
	{
		int type = in.readUnsignedShort();
		MapObject ret = create(type);
		ret.readFields(in);
		return ret;
	}

	private void readFields(DataInputStream in) throws IOException
	{
		// The high byte picks the header layout: 0 has none, 256 has only variant, and every other
		// value, 768 included, has variant, index and param.
		int v2 = type & 0xff00;
		// Subclass fields come before the header, matching the order in write.
		readSubclass(in);

		switch(v2) {
		default:
			variant = in.read();
			index = in.read();
			param = in.readInt();
			break;
		case 256:
			variant = in.read();
			break;
		case 0:
			break;
		case 768:
			variant = in.read();
			index = in.read();
			param = in.readInt();
			break;
		}

		extra.readExtra(in);
		weight = in.readFloat();
		flags = in.readInt();
		posX = in.readFloat();
		posY = in.readFloat();
		posZ = in.readFloat();
		rotation = in.readFloat();
		scale = in.readFloat();
	}

	private static MapObject create(int type)
	{
		MapObject ret;
		// Only the low byte picks the class, but the full type is stored on the object, so
		// readFields and write still see the layout bits.
		switch(type & 0xff) {
		default:
			ret = null;
			break;
		case 129:
		case 130:
			ret = new RecordSerializer();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			ret = new TimedEffect();
			break;
		case 128:
			ret = new PayloadEnvelope();
			break;
		}
		
		if (ret != null)
			ret.type = type;
		
		return ret;
	}

	void write(DataOutputStream out) throws IOException
	{
		int v2 = type & 0xff00;
		// writeShort keeps the low 16 bits, the counterpart of readUnsignedShort.
		out.writeShort(type);
		writeSubclass(out);
		
		switch(v2) {
		default:
			// write keeps only the low eight bits of variant and index, matching the single bytes
			// that in.read consumes.
			out.write(variant);
			out.write(index);
			out.writeInt(param);
			break;
		case 256:
			out.write(variant);
			break;
		case 0:
			break;
		case 768:
			out.write(variant);
			out.write(index);
			out.writeInt(param);
			break;
		}
		
		extra.writeExtra(out);
		out.writeFloat(weight);
		out.writeInt(flags);
		out.writeFloat(posX);
		out.writeFloat(posY);
		out.writeFloat(posZ);
		out.writeFloat(rotation);
		out.writeFloat(scale);
	}

	abstract void readSubclass(DataInputStream in) throws IOException;
	abstract void writeSubclass(DataOutputStream out) throws IOException;

	/**
	 * Only groupId -1 carries more data, and nested flags decide which parts follow; e.g. groupId
	 * -1, linkType 0, tagCount 2 reads 4+1+2+4 = 11 bytes.
	 */
	class ExtraBlock {
		int groupId;
		int linkType;
		int linkA;
		int linkB;
		int hasRange;
		int rangeMin;
		int rangeMax;
		int tagCount;
		int tagValue;

		void readExtra(DataInputStream in) throws IOException
		{
			groupId = in.readInt();
			
			if ( groupId == -1) {
				linkType = in.read();
				if (linkType > 0) {
					linkA = in.readInt(); linkB = in.readInt();
					hasRange = in.read();
					if (hasRange > 0) {
						rangeMin = in.readInt(); rangeMax = in.readInt();
					}
				} 
				// A single tagValue is read whatever tagCount is.
				tagCount = in.readUnsignedShort();
				if (tagCount > 0) {
					tagValue = in.readInt();
				}
			}
		}
	
		void writeExtra(DataOutputStream out) throws IOException
		{
			out.writeInt(groupId);
			
			if ( groupId == -1) {
				out.write(linkType);
				if (linkType > 0) {
					out.writeInt(linkA); out.writeInt(linkB);
					out.write(hasRange);
					if (hasRange > 0) {
						out.writeInt(rangeMin); out.writeInt(rangeMax);
					}
				} 
				out.writeShort(tagCount);
				if (tagCount > 0) {
					out.writeInt(tagValue);
				}
			}
		}
	}
}
