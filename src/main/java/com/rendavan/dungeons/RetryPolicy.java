/*
 * Holds a code and an int value, and draws random delays chosen by a type code's high byte.
 * readFrom reads only the value while writeTo writes the code as a short first, so the code must
 * already be set, as TypedRecord's constructor does. The tier table holds four ranges, two of them
 * built from identical numbers.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class RetryPolicy
{
	static final SpawnRange shortRetry;
	static final SpawnRange mediumRetry;
	static final SpawnRange longRetry;
	static final SpawnRange quickRetry;
	static final SpawnRange[] retryTiers;
	static final GridPoint2 defaultRange;
	static final SpawnRange longestRetry;
	int code;
	int value;

	static
	{
		shortRetry = new SpawnRange(4000, 6000, 1000, 1500, 1, 2);
		mediumRetry = new SpawnRange(60000, 120000, 1000, 1500, 1, 4);
		longRetry = new SpawnRange(60000, 120000, 1000, 1500, 1, 4);
		quickRetry = new SpawnRange(1500, 2000, 500, 1000, 1, 3);
		SpawnRange[] tiers = new SpawnRange[] { shortRetry, mediumRetry, longRetry, quickRetry };
		retryTiers = tiers;
		defaultRange = new GridPoint2(5000, 10000);
		longestRetry = new SpawnRange(300000, 600000, 1000, 1500, 1, 2);
	}

	void onAttach(GameState lane) { }

	void onUpdate(GameState lane, long time) { }

	static final int maskType(int typeCode)
	{
		return typeCode & '\uff00';
	}

	// High byte selects the range source, low byte indexes the tier table
	static final int delayFor(int typeCode)
	{
		// High byte 256 picks a tier from the low byte, which must be 0 to 3. 512 uses the default
		// range and 1024 the longest; any other high byte gives 0.
		int type = maskType(typeCode);
		if (type == 256)
		{
			// Example: code 259 (0x0103) has high byte 256 and low byte 3, so it draws from
			// quickRetry, the fourth tier.
			GridPoint2 tier = retryTiers[typeCode & 255];
			return MathUtil.randomIntInRange(tier.x, tier.y);
		}
		else if (type == 512)
		{
			GridPoint2 range = defaultRange;
			return MathUtil.randomIntInRange(range.x, range.y);
		}
		else if (type == 1024)
		{
			GridPoint2 longest = longestRetry;
			return MathUtil.randomIntInRange(longest.x, longest.y);
		}
		else
		{
			return 0;
		}
	}

	final int typeMask()
	{
		return code & '\uff00';
	}

	void readFrom(DataInputStream stream) throws IOException
	{
		value = stream.readInt();
	}

	void writeTo(DataOutputStream stream) throws IOException
	{
		stream.writeShort(code);
		stream.writeInt(value);
	}
}
