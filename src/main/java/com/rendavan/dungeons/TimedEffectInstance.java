/*
 * Adds an int timer to ScriptedSlot, where -1 means no timer. Bit 16 of options, or hasTimer,
 * picks 0 instead. read and write handle the timer after the base data only when it is
 * non-negative, so the reading instance must be built with the same options: options 0x10000 reads
 * four extra bytes.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TimedEffectInstance extends ScriptedSlot
{
	TimedEffectInstance(int options)
	{
		if ((options & (1 << 16)) != 0)
			timer = 0;
		else timer = -1;
	}
	
	TimedEffectInstance(int index, int id, boolean hasTimer)
	{
		super(index,id);
		if (hasTimer)
			timer = 0;
		else timer = -1;
	}
	
	TimedEffectInstance(ColorValue value)
	{
		super(value);
		timer = -1;
	}
	
	TimedEffectInstance(ColorValue value, int options)
	{
		super(value);
		if ((options & (1 << 16)) != 0)
			timer = 0;
		else timer = -1;
	}

	@Override
	void read(DataInputStream s) throws IOException
	{
		super.read(s);
		// read timer
		if (timer >= 0)
			timer = s.readInt();
	}

	@Override
	void write(DataOutputStream s) throws IOException
	{
		super.write(s);
		// write timer
		if (timer >= 0)
			s.writeInt(timer);
	}

	int timer;
}
