/*
 * Extends tile map data with an id, a type code, an amount and a value, and moves them through
 * streams and buffers. Stream I/O carries all four fields after the base fields, with type code
 * and amount as 16-bit shorts. The buffer reader and the Extent constructor read only id, type and
 * amount, then derive value from the type code.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class MapObjectRecord extends TileMapData
{
	int id;
	int typeCode;
	int amount;
	int value;

	@Override
	void readFromStream(DataInputStream stream) throws IOException
	{
		super.readFromStream(stream);
        id = stream.readInt();
        typeCode = stream.readShort();
        amount = stream.readShort();
        value = stream.readInt();
	}

	@Override
	void writeToStream(DataOutputStream stream) throws IOException
	{
		super.writeToStream(stream);
		stream.writeInt(id);
		stream.writeShort(typeCode);
		stream.writeShort(amount);
		stream.writeInt(value);
	}

	/**
	 * Maps the type code to a fixed value. For example, 8 gives 8, 2 gives 200, and an unlisted
	 * code such as 3 gives 20.
	 */
	void computeValue()
	{
		int newValue;
		switch (typeCode)
		{
			case 1:
				newValue = 50;
				break;
			case 2:
			case 4:
			case 5:
			case 12:
				newValue = 200;
				break;
			case 6:
				newValue = 40;
				break;
			case 8:
				newValue = 8;
				break;
			default:
				newValue = 20;
				break;
			case 10:
				newValue = 40;
				break;
			case 11:
				newValue = 50;
		}

		value = newValue;
	}

	MapObjectRecord() { }

	void copyFrom(TimedTrigger trigger)
	{
		super.copyFrom(trigger);
		id = trigger.width;
		typeCode = trigger.height;
	}

	void readFromBuffer(DataReader reader) throws IOException
	{
		super.readFromBuffer(reader);
		id = reader.readInt();
		typeCode = reader.readShort();
		amount = reader.readShort();
		computeValue();
	}

	MapObjectRecord(Extent extent)
	{
		super(extent);
		id = extent.width;
		typeCode = extent.height;
		amount = extent.depth;
		computeValue();
	}
}
